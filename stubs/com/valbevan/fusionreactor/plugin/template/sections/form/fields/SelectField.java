/* Stand-in for the host's template library: a drop-down selector (form field or page control). */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

/**
 * A selector. The values map each submitted value (key) to its label; the options are listed
 * sorted by label unless sorting is turned off, then in the map's order. The value is the
 * selected key.
 */
public class SelectField extends Field implements IControl {

    private Map<?, ?> values;
    private boolean sort = true;
    private boolean showLabel = true;
    private String eventFunction;
    private String[] eventArgs = new String[0];
    private String onLoadFunction;
    private String[] onLoadArgs = new String[0];
    private String beforeFunction;
    private String[] beforeArgs = new String[0];
    private Icon icon;
    private String classNames;
    private String confirmation;

    public SelectField(String name, String label) {
        this(name, label, null, null, null);
    }

    public SelectField(String name, String label, Map<?, ?> values) {
        this(name, label, values, null, null);
    }

    public SelectField(String name, String label, Map<?, ?> values, String selected) {
        this(name, label, values, selected, null);
    }

    public SelectField(String name, String label, Map<?, ?> values, String selected, String info) {
        this("select", name, label, values, selected, info);
    }

    protected SelectField(String type, String name, String label, Map<?, ?> values, String selected, String info) {
        super(type, name, label, selected, info);
        this.values = values;
    }

    public void setValues(Map<?, ?> values) {
        this.values = values;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public void setOnLoad(String function, String... args) {
        this.onLoadFunction = function;
        this.onLoadArgs = args == null ? new String[0] : args;
    }

    @Override
    public void setEventFunction(String function, String... args) {
        this.eventFunction = function;
        this.eventArgs = args == null ? new String[0] : args;
    }

    @Override
    public void setBefore(String function, String... args) {
        this.beforeFunction = function;
        this.beforeArgs = args == null ? new String[0] : args;
    }

    @Override
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public void setClassNames(String classNames) {
        this.classNames = classNames;
    }

    @Override
    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        List<Map<String, Object>> options = new ArrayList<Map<String, Object>>();
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                Map<String, Object> option = new LinkedHashMap<String, Object>();
                option.put("value", entry.getKey() == null ? null : String.valueOf(entry.getKey()));
                option.put("label", entry.getValue() == null ? null : String.valueOf(entry.getValue()));
                options.add(option);
            }
        }
        if (sort) {
            Collections.sort(options, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return String.valueOf(a.get("label")).compareToIgnoreCase(String.valueOf(b.get("label")));
                }
            });
        }
        Map<String, Object> json = super.getJsonObject();
        json.put("options", options);
        json.put("sort", sort);
        json.put("showLabel", showLabel);
        json.put("eventFunction", eventFunction);
        json.put("eventArgs", eventArgs);
        json.put("onLoad", onLoadFunction);
        json.put("onLoadArgs", onLoadArgs);
        json.put("before", beforeFunction);
        json.put("beforeArgs", beforeArgs);
        json.put("icon", icon);
        json.put("classNames", classNames);
        json.put("confirmation", confirmation);
        return json;
    }
}
