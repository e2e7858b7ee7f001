/* Stand-in for the host's template library: a form section. */
package com.valbevan.fusionreactor.plugin.template.sections.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;

/**
 * A form: a description and its fields in order (tab headers among them). Its submit button,
 * classes and selected tab are kept as section values (see FormSectionBuilder).
 */
public class FormSection extends Section {

    private final String description;
    private final List<IField> fields = new ArrayList<IField>();

    public FormSection(String id, String title, String description) {
        super(id, title, "form");
        this.description = description;
    }

    public void addField(IField field) {
        fields.add(field);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("description", description);
        json.put("fields", fields);
        return json;
    }
}
