/* Stand-in for the host's template library: fills a section of tabs. */
package com.valbevan.fusionreactor.plugin.template.builder.section;

import java.util.ArrayList;
import java.util.List;

import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

/**
 * Adds tabs, top controls and the selected tab to a tab section (values "tabs", "topControls",
 * "selected").
 */
public class TabSectionBuilder {

    private final Section section;
    private final List<TabPage> tabs = new ArrayList<TabPage>();
    private final List<IControl> topControls = new ArrayList<IControl>();

    public TabSectionBuilder(Section section) {
        this.section = section;
        section.addValue("tabs", tabs);
        section.addValue("topControls", topControls);
    }

    public void addTabPage(TabPage tabPage) {
        tabs.add(tabPage);
    }

    public TabPageBuilder addTabPage(String id, String title) {
        TabPage tabPage = new TabPage(id, title);
        tabs.add(tabPage);
        return new TabPageBuilder(tabPage);
    }

    public ButtonControl addTopButton(String id, String label, String link) {
        ButtonControl button = new ButtonControl(id, label, link);
        topControls.add(button);
        return button;
    }

    /**
     * @param tabId id of the tab shown first
     */
    public void setSelected(String tabId) {
        section.addValue("selected", tabId);
    }
}
