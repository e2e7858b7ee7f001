/* Stand-in for the host's template library: a number field. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A text field for a number of the given kind, with its unit shown after it.
 */
public class NumberField extends TextField {

    public enum NumberFieldType {
        POSITIVE_INTEGER, POSITIVE_NUMBER
    }

    private final NumberFieldType numberType;

    public NumberField(String name, String label, String value, String unit, String info, NumberFieldType numberType) {
        super("number", name, label, value, null, info);
        this.numberType = numberType;
        if (unit != null && !unit.isEmpty()) {
            setSpecial(unit);
        }
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("numberType", numberType);
        return json;
    }
}
