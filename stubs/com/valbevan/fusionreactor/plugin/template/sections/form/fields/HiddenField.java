/* Stand-in for the host's template library: a hidden form value. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

/**
 * A value submitted with the form but not shown.
 */
public class HiddenField extends Field {

    public HiddenField(String name, String value) {
        super("hidden", name, null, value, null);
    }
}
