/* Stand-in for the host's template library: a section drawn by a named client template. */
package com.valbevan.fusionreactor.plugin.template.sections.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A section whose type names the client template (e.g. "code", "trace") and whose values are the
 * template's data (e.g. "content", "class"). The values are written under the key "values", so
 * that a value named like a section key (e.g. "id") keeps both.
 */
public class CustomSection extends Section {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final List<IControl> topControls = new ArrayList<IControl>();

    public CustomSection(String id, String type) {
        this(id, "", type);
    }

    public CustomSection(String id, String title, String type) {
        super(id, title, type);
    }

    @Override
    public void addValue(String key, Object value) {
        values.put(key, value);
    }

    public void addTopControl(IControl control) {
        topControls.add(control);
    }

    public void setIsModalWithStackTrace(boolean modal) {
        addValue("modalWithStackTrace", modal);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("values", values);
        json.put("topControls", topControls);
        return json;
    }
}
