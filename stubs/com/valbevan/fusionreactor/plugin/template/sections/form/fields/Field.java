/* Stand-in for the host's template library: the common base of form fields. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

/**
 * What every field has: its type, the name it is submitted under, label, value, info (help)
 * text, the disabled flag and the checks made before submitting.
 */
public abstract class Field implements IField {

    private final String type;
    private final String name;
    private final String label;
    protected String value;
    private final String info;
    private boolean disabled;
    private final List<IControl.Validation> validations = new ArrayList<IControl.Validation>();

    protected Field(String type, String name, String label, String value, String info) {
        this.type = type;
        this.name = name;
        this.label = label;
        this.value = value;
        this.info = info;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void addKnownValidation(IControl.Validation validation) {
        if (!validations.contains(validation)) {
            validations.add(validation);
        }
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", type);
        json.put("name", name);
        json.put("label", label);
        json.put("value", value);
        json.put("info", info);
        json.put("disabled", disabled);
        json.put("validations", validations);
        return json;
    }

    @Override
    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject());
    }
}
