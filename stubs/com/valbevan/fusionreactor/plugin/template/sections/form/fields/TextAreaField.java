/* Stand-in for the host's template library: a multi-line text field. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A text area with optional placeholder, row count, length limit and CSS classes.
 */
public class TextAreaField extends TextField {

    private final Integer rows;
    private final Integer maxLength;
    private final String css;

    public TextAreaField(String name, String label, String info, String value, String placeholder, Integer rows,
            Integer maxLength, String css) {
        super("textarea", name, label, value, placeholder, info);
        this.rows = rows;
        this.maxLength = maxLength;
        this.css = css;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("rows", rows);
        json.put("maxLength", maxLength);
        json.put("class", css);
        return json;
    }
}
