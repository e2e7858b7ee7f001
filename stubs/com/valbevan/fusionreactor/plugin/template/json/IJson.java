/* Stand-in for the host's template library: a part of a page that writes itself as JSON. */
package com.valbevan.fusionreactor.plugin.template.json;

import org.json.simple.JSONAware;

/**
 * Anything that writes itself as JSON. It is a json-simple JSONAware, so json-simple embeds it as
 * it is when it meets one inside a map or a list.
 */
public interface IJson extends JSONAware {
    String toJSONString();
}
