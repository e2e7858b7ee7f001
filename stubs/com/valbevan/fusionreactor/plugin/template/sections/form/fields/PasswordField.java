/* Stand-in for the host's template library: a password field. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A text field whose value is not shown.
 */
public class PasswordField extends TextField {

    public PasswordField(String name, String label, String info) {
        super("password", name, label, "", null, info);
    }

    public void setValue(String value) {
        this.value = value;
    }
}
