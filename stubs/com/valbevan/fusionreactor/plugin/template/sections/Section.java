/* Stand-in for the host's template library: a section of a page (the common base of sections). */
package com.valbevan.fusionreactor.plugin.template.sections;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A section of a page: id, title, type (which template shows it) and whether its header shows.
 * Named values added with {@link #addValue(String, Object)} are written as further keys of the
 * section's JSON; the section builders keep their settings that way too.
 */
public class Section implements IJson {

    private final String id;
    private final String title;
    private final String type;
    private boolean showHeader = true;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Section(String id, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void addValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * @return a new map of this section's JSON keys: id, title, type, showHeader and the added
     *         values
     */
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("title", title);
        json.put("type", type);
        json.put("showHeader", showHeader);
        json.putAll(values);
        return json;
    }

    @Override
    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject());
    }
}
