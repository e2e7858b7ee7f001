/* Stand-in for the host's template library: a dashboard widget drawing a small graph. */
package com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.sections.graph.datastore.DataPoint;

/**
 * A graph of data points; legends and colours are given per series, in series order.
 */
public class GraphWidget extends DashboardWidget {

    private List<DataPoint> dataPoints = new ArrayList<DataPoint>();
    private String[] legend = new String[0];
    private Color[] fillColors = new Color[0];
    private Color[] lineColors = new Color[0];

    public GraphWidget(String id, String title) {
        super(id, title, "graph");
    }

    public void setDataPoints(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public void setLegend(String[] legend) {
        this.legend = legend;
    }

    public void setFillColors(Color[] fillColors) {
        this.fillColors = fillColors;
    }

    public void setLineColors(Color[] lineColors) {
        this.lineColors = lineColors;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("legend", legend);
        json.put("fillColors", fillColors);
        json.put("lineColors", lineColors);
        json.put("dataPoints", dataPoints);
        return json;
    }
}
