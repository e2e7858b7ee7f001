/* Stand-in for the host's template library: a section of HTML text. */
package com.valbevan.fusionreactor.plugin.template.sections.custom;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A section showing HTML text with CSS classes. JSON keys: "html", "class".
 */
public class TextSection extends Section {

    public TextSection(String id, String html, String title, String css) {
        super(id, title, "text");
        addValue("html", html);
        addValue("class", css);
    }
}
