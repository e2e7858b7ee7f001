/* Stand-in for the host's template library: a paragraph of text inside a form. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * HTML text shown in a form; the value is the HTML.
 */
public class DescriptionField extends Field {

    private final String css;

    public DescriptionField(String id, String html, String css) {
        super("description", id, null, html, null);
        this.css = css;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("class", css);
        return json;
    }
}
