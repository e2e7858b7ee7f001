/* Stand-in for the host's template library: links to the web UI's pages. */
package com.valbevan.fusionreactor.plugin.template.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * Page links. A page is reached as {@code ?p=<page id>} followed by its own {@code &k=v}
 * parameters.
 */
public final class Link {

    private Link() {
    }

    /**
     * @return {@code ?p=<pageId>}
     */
    public static String reactorCommand(String pageId) {
        return "?p=" + pageId;
    }

    /**
     * @param extra further parameters, e.g. {@code &id=3}; a missing leading '&' is added
     * @return {@code ?p=<pageId><extra>}
     */
    public static String reactorCommand(String pageId, String extra) {
        if (extra == null || extra.isEmpty()) {
            return reactorCommand(pageId);
        }
        return reactorCommand(pageId) + (extra.startsWith("&") ? extra : "&" + extra);
    }

    /**
     * @return a link to the page that also selects the table-of-contents group:
     *         {@code ?p=<pageId>&toc=<group>}
     */
    public static String reactorTocCommand(String pageId, String tocGroup) {
        return reactorCommand(pageId, "&toc=" + Formatter.urlEscape(tocGroup));
    }

    /**
     * @return {@code <a href='?p=<pageId><extra>'>text</a>}
     */
    public static String reactorCommandHref(String pageId, String extra, String text) {
        return reactorCommandHref(pageId, extra, text, null);
    }

    /**
     * @return {@code <a class='css' href='?p=<pageId><extra>'>text</a>}
     */
    public static String reactorCommandHref(String pageId, String extra, String text, String css) {
        String cls = css == null || css.isEmpty() ? "" : "class='" + css + "' ";
        return "<a " + cls + "href='" + reactorCommand(pageId, extra) + "'>" + text + "</a>";
    }

    /**
     * @return the JSON answer that sends the browser to the link: {@code {"redirect":"<link>"}}
     */
    public static String redirectCommand(String link) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("redirect", link);
        return SerializeJson.serialize(json);
    }
}
