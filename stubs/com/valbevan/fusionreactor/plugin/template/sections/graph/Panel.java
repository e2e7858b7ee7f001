/* Stand-in for the host's template library: a panel (set of axes) of a graph. */
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A panel of a graph: its series over an x axis of the given kind.
 */
public class Panel implements IJson {

    public enum PanelType {
        date
    }

    final String id;
    private final PanelType panelType;
    private final List<GraphSeries> series = new ArrayList<GraphSeries>();
    private Integer yAxisTickInterval;
    private String yAxisLabelFormatter;

    public Panel(String id) {
        this(id, null);
    }

    public Panel(String id, PanelType panelType) {
        this.id = id;
        this.panelType = panelType;
    }

    /**
     * Adds the series; a null series is left out.
     */
    public void addSeries(GraphSeries graphSeries) {
        if (graphSeries != null) {
            series.add(graphSeries);
        }
    }

    public void setYAxisTickInterval(int interval) {
        this.yAxisTickInterval = interval;
    }

    /**
     * @param formatter name of the client function that formats the y axis labels
     */
    public void setyAxisLabelFormatter(String formatter) {
        this.yAxisLabelFormatter = formatter;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("panelType", panelType);
        json.put("yAxisTickInterval", yAxisTickInterval);
        json.put("yAxisLabelFormatter", yAxisLabelFormatter);
        json.put("series", series);
        return SerializeJson.serialize(json);
    }
}
