/* Stand-in for the host's template library: fills a form section. */
package com.valbevan.fusionreactor.plugin.template.builder.section;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ColorPickerField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.DescriptionField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SliderField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextAreaField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;

/**
 * Adds fields, tab headers and the submit button to a form section. A header starts a tab: it is
 * a field entry {"type":"header","label","description"}. Section values: "class", "selectedTab",
 * "submitButton", "submitPosition", "submitAfter".
 */
public class FormSectionBuilder {

    /**
     * Where the submit button goes.
     */
    public enum Position {
        Bottom
    }

    private final FormSection section;
    private String classes;
    private int descriptions;

    public FormSectionBuilder(FormSection section) {
        this.section = section;
    }

    public FormSection getSection() {
        return section;
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    public void setClass(String className) {
        classes = className;
        section.addValue("class", classes);
    }

    public void addClass(String className) {
        setClass(classes == null ? className : classes + " " + className);
    }

    /**
     * @param tab the header (tab name) that opens when the form shows
     */
    public void setSelectedTab(String tab) {
        section.addValue("selectedTab", tab);
    }

    public void addHeader(String tab) {
        addHeaderWithDescription(tab, null);
    }

    public void addHeaderWithDescription(String tab, String html) {
        section.addField(new Header(tab, html));
    }

    public SelectField addDropDownSelector(String name, String label, String info, Map<?, ?> values, String selected) {
        SelectField field = new SelectField(name, label, values, selected, info);
        section.addField(field);
        return field;
    }

    /**
     * The options are the given values, in that order, each its own label.
     */
    public SelectField addDropDownSelector(String name, String label, String info, String[] values, String selected) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String value : values) {
            map.put(value, value);
        }
        SelectField field = addDropDownSelector(name, label, info, map, selected);
        field.setSort(false);
        return field;
    }

    /**
     * A selector of two options: "true" labelled trueLabel and "false" labelled falseLabel.
     */
    public SelectField addBooleanSelector(String name, String label, String info, String trueLabel,
            String falseLabel, boolean value) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("true", trueLabel);
        map.put("false", falseLabel);
        SelectField field = addDropDownSelector(name, label, info, map, String.valueOf(value));
        field.setSort(false);
        return field;
    }

    public TextField addTextField(String name, String label, String info, String value) {
        TextField field = new TextField(name, label, value, info);
        section.addField(field);
        return field;
    }

    public PasswordField addPasswordTextField(String name, String label, String info) {
        PasswordField field = new PasswordField(name, label, info);
        section.addField(field);
        return field;
    }

    public void addHiddenTextField(String name, String value) {
        section.addField(new HiddenField(name, value));
    }

    public TextAreaField addTextAreaField(String name, String label, String value) {
        return addTextAreaField(name, label, null, value);
    }

    public TextAreaField addTextAreaField(String name, String label, String info, String value) {
        return addTextAreaField(name, label, info, value, null, null, null, null);
    }

    public TextAreaField addTextAreaField(String name, String label, String info, String value, String placeholder,
            Integer rows, Integer maxLength, String css) {
        TextAreaField field = new TextAreaField(name, label, info, value, placeholder, rows, maxLength, css);
        section.addField(field);
        return field;
    }

    /**
     * @param required the field must not be left empty
     */
    public NumberField addNumberField(String name, String label, String info, String value, boolean required,
            NumberField.NumberFieldType type) {
        return addNumberField(name, label, info, value, null, required, type);
    }

    public NumberField addNumberField(String name, String label, String info, String value, String unit,
            boolean required, NumberField.NumberFieldType type) {
        NumberField field = new NumberField(name, label, value, unit, info, type);
        if (required) {
            field.addKnownValidation(IControl.Validation.isRequired);
        }
        section.addField(field);
        return field;
    }

    public SliderField addSliderField(String name, String label, String info, String value, int min, int max,
            int step) {
        SliderField field = new SliderField(name, label, info, value, min, max, step);
        section.addField(field);
        return field;
    }

    public ColorPickerField addColorPicker(String name, String label, String info, Color color) {
        ColorPickerField field = new ColorPickerField(name, label, info, color);
        section.addField(field);
        return field;
    }

    /**
     * @param eventFunction client function the button calls (none when null or "")
     */
    public ButtonField addButtonField(String name, String label, String info, String eventFunction) {
        ButtonField field = new ButtonField(name, label, info, eventFunction);
        section.addField(field);
        return field;
    }

    public void addDescriptionField(String html) {
        addDescriptionField(html, null);
    }

    public void addDescriptionField(String html, String css) {
        section.addField(new DescriptionField("description_" + descriptions++, html, css));
    }

    /**
     * The submit button posts the form to the link through the client function "submitForm".
     */
    public ButtonControl setSubmitButton(String label, String link) {
        return setSubmitButton(label, link, null, null, null, "submitForm");
    }

    public ButtonControl setSubmitButton(String label, String link, Position position) {
        return setSubmitButton(label, link, null, null, position, "submitForm");
    }

    /**
     * @param submitFunction client function that posts the form (with the link as argument)
     */
    public ButtonControl setSubmitButton(String label, String link, Position position, String submitFunction) {
        return setSubmitButton(label, link, null, null, position, submitFunction);
    }

    /**
     * @param beforeFunction client function run before the form is submitted
     */
    public ButtonControl setSubmitButton(String label, String link, String beforeFunction, Position position) {
        return setSubmitButton(label, link, beforeFunction, null, position, "submitForm");
    }

    /**
     * @param afterFunction client function run after the answer comes back
     */
    public ButtonControl setSubmitButton(String label, String link, String beforeFunction, String afterFunction,
            Position position) {
        return setSubmitButton(label, link, beforeFunction, afterFunction, position, "submitForm");
    }

    private ButtonControl setSubmitButton(String label, String link, String beforeFunction, String afterFunction,
            Position position, String submitFunction) {
        ButtonControl button = new ButtonControl("submit", label, link);
        button.setEventFunction(submitFunction, link);
        if (beforeFunction != null) {
            button.setBefore(beforeFunction);
        }
        section.addValue("submitButton", button);
        section.addValue("submitPosition", position);
        section.addValue("submitAfter", afterFunction);
        return button;
    }

    /**
     * A tab header inside the form's fields.
     */
    private static final class Header implements IField {

        private final String label;
        private final String description;

        Header(String label, String description) {
            this.label = label;
            this.description = description;
        }

        @Override
        public String toJSONString() {
            Map<String, Object> json = new LinkedHashMap<String, Object>();
            json.put("type", "header");
            json.put("label", label);
            json.put("description", description);
            return SerializeJson.serialize(json);
        }
    }
}
