/* Stand-in for the host's template library: the common base of buttons and toggles. */
package com.valbevan.fusionreactor.plugin.template.page.controls;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * Holds what every control has: id, label, icon, CSS classes, event and before functions with
 * their arguments, confirmation text, disabled and show-label flags.
 */
public abstract class AbstractControl implements IControl {

    private final String type;
    protected final String id;
    private final String label;
    private String eventFunction;
    private String[] eventArgs = new String[0];
    private String beforeFunction;
    private String[] beforeArgs = new String[0];
    private Icon icon;
    private String classNames;
    private String confirmation;
    private boolean disabled;
    private boolean showLabel = true;

    protected AbstractControl(String type, String id, String label) {
        this.type = type;
        this.id = id;
        this.label = label;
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
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", type);
        json.put("id", id);
        json.put("label", label);
        json.put("showLabel", showLabel);
        json.put("icon", icon);
        json.put("classNames", classNames);
        json.put("eventFunction", eventFunction);
        json.put("eventArgs", eventArgs);
        json.put("before", beforeFunction);
        json.put("beforeArgs", beforeArgs);
        json.put("confirmation", confirmation);
        json.put("disabled", disabled);
        return json;
    }

    @Override
    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject());
    }
}
