/* Stand-in for the host's template library: the page that a page builder fills. */
package com.valbevan.fusionreactor.plugin.template.page;

import java.util.List;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

/**
 * A page being built: it takes further script and style sources.
 */
public interface IPage extends IJson {

    String COPYRIGHT_HTML_STRING = "Copyright &copy; Example Corp. All rights reserved.";

    void addCssSources(List<String> sources);

    void addJsSources(List<String> sources);
}
