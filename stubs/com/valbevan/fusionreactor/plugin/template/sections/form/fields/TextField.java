/* Stand-in for the host's template library: a one-line text field. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A text field, with an optional placeholder and a unit shown after it ("special").
 */
public class TextField extends Field {

    private final String placeholder;
    private String special;

    public TextField(String name, String label, String value) {
        this(name, label, value, null, null);
    }

    public TextField(String name, String label, String value, String info) {
        this(name, label, value, null, info);
    }

    public TextField(String name, String label, String value, String placeholder, String info) {
        this("text", name, label, value, placeholder, info);
    }

    protected TextField(String type, String name, String label, String value, String placeholder, String info) {
        super(type, name, label, value, info);
        this.placeholder = placeholder;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("placeholder", placeholder);
        json.put("special", special);
        return json;
    }
}
