/* Stand-in for the host's template library: a field of a form. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

/**
 * A field of a form section.
 */
public interface IField extends IJson {
}
