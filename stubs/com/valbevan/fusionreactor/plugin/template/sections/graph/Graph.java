/* Stand-in for the host's template library: a graph of a graph section. */
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A graph: its panels, x axis label (HTML), labels and size settings and the client tooltip
 * formatter.
 */
public class Graph implements IJson {

    public enum Type {
        normal
    }

    private final String id;
    private final Type type;
    private final List<Panel> panels = new ArrayList<Panel>();
    private String xAxisLabel;
    private boolean showLabels;
    private String toolTipFormatter;
    private String height;
    private String width;

    Graph(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public void addPanel(Panel panel) {
        panels.add(panel);
    }

    /**
     * @return the panel with that id, or null
     */
    public Panel getPanel(String id) {
        for (Panel panel : panels) {
            if (panel.id.equals(id)) {
                return panel;
            }
        }
        return null;
    }

    public void setxAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setToolTipFormatter(String toolTipFormatter) {
        this.toolTipFormatter = toolTipFormatter;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("type", type);
        json.put("xAxisLabel", xAxisLabel);
        json.put("showLabels", showLabels);
        json.put("toolTipFormatter", toolTipFormatter);
        json.put("height", height);
        json.put("width", width);
        json.put("panels", panels);
        return SerializeJson.serialize(json);
    }
}
