/* Stand-in for the host's template library: what page builders and pop-up builders share. */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Builds a page; toJSONString() is the page's JSON.
 */
public interface IPageBuilder extends IJson {

    IPage getPage();

    void addSection(Section section);
}
