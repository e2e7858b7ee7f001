/* Stand-in for the host's template library: one tab of a tab section. */
package com.valbevan.fusionreactor.plugin.template.sections.tab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A tab: its sections, a heading, and the script and style sources that its sections need (the
 * page takes them over).
 */
public class TabPage implements IJson {

    private final String id;
    private final String title;
    private String heading;
    private final List<Section> sections = new ArrayList<Section>();
    private final List<String> cssSources = new ArrayList<String>();
    private final List<String> jsSources = new ArrayList<String>();

    public TabPage(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void addSection(Section section) {
        sections.add(section);
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public List<String> getCssSources() {
        return cssSources;
    }

    public List<String> getJsSources() {
        return jsSources;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("title", title);
        json.put("heading", heading);
        json.put("sections", sections);
        json.put("cssSources", cssSources);
        json.put("jsSources", jsSources);
        return SerializeJson.serialize(json);
    }
}
