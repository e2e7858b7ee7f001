/* Stand-in for the host's template library: the common base of dashboard widgets. */
package com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A widget of a dashboard: id, title, kind and the link to its settings when it is configurable.
 */
public abstract class DashboardWidget implements IJson {

    private final String id;
    private final String title;
    private final String type;
    private String configurable;

    protected DashboardWidget(String id, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public void setConfigurable(String link) {
        this.configurable = link;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("title", title);
        json.put("type", type);
        json.put("configurable", configurable);
        return json;
    }

    @Override
    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject());
    }
}
