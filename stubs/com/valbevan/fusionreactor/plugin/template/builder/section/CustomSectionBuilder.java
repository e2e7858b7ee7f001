/* Stand-in for the host's template library: fills a custom section. */
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;

/**
 * Adds values to a custom section: CSS classes go to "class", the updatable flag to
 * "updatable" and a chat event to "chatEvent".
 */
public class CustomSectionBuilder {

    private final CustomSection section;
    private String classes;

    public CustomSectionBuilder(CustomSection section) {
        this.section = section;
    }

    public CustomSection getSection() {
        return section;
    }

    public void addValue(String key, Object value) {
        section.addValue(key, value);
    }

    public void addClass(String className) {
        classes = classes == null ? className : classes + " " + className;
        section.addValue("class", classes);
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    public void setAsUpdatable(boolean updatable) {
        section.addValue("updatable", updatable);
    }

    /**
     * @param event the event the support chat is told about when the section shows
     */
    public void setChatEvent(String event) {
        section.addValue("chatEvent", event);
    }
}
