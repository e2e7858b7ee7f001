/* Stand-in for the host's template library: a combo box (pick an option or type a value). */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A selector whose value may also be typed in freely.
 */
public class OptionsField extends SelectField {

    public OptionsField(String name, String label, Map<?, ?> values, String value, String info) {
        super("options", name, label, values, value, info);
    }
}
