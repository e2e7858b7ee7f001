/* Stand-in for the host's template library: fills one tab of a tab section. */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

/**
 * Adds sections to a tab.
 */
public class TabPageBuilder {

    private final TabPage tabPage;

    public TabPageBuilder(TabPage tabPage) {
        this.tabPage = tabPage;
    }

    public void addSection(Section section) {
        tabPage.addSection(section);
    }
}
