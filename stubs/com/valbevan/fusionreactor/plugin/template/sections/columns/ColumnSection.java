/* Stand-in for the host's template library: a section of two columns of sections. */
package com.valbevan.fusionreactor.plugin.template.sections.columns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Two columns of sections side by side; the ratio is the left column's share against the right.
 */
public class ColumnSection extends Section {

    private final List<Section> left = new ArrayList<Section>();
    private final List<Section> right = new ArrayList<Section>();
    private int ratio = 1;

    public ColumnSection(String id, String title) {
        super(id, title, "columns");
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public void addLeftSection(Section section) {
        left.add(section);
    }

    public void addRightSection(Section section) {
        right.add(section);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("ratio", ratio);
        json.put("left", left);
        json.put("right", right);
        return json;
    }
}
