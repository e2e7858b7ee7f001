/* Stand-in for the host's template library: the data of one series sent to a graph. */
package com.valbevan.fusionreactor.plugin.template.sections.graph.datastore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * The (x, y) points of one series for a graph and panel, with the scale bounds (0 until set).
 * JSON: {"id", "name", "graph", "panel", "min", "max", "data": [[x, y], ...]}.
 */
public class GraphDataSeries implements IJson {

    /**
     * One point: x is the time in ms.
     */
    public static class DataPoint {

        private final long x;
        private Number y;

        private DataPoint(long x, Number y) {
            this.x = x;
            this.y = y;
        }

        public long getX() {
            return x;
        }

        public Number getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }
    }

    private String id;
    private final String name;
    private String graph;
    private String panel;
    private double min;
    private double max;
    private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

    public GraphDataSeries(String id) {
        this(id, null);
    }

    public GraphDataSeries(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void addDataPoint(long x, Number y) {
        dataPoints.add(new DataPoint(x, y));
    }

    /**
     * @return the live list of points
     */
    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGraph() {
        return graph;
    }

    public void setGraph(String graph) {
        this.graph = graph;
    }

    public void setPanel(String panel) {
        this.panel = panel;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    @Override
    public String toJSONString() {
        List<Object[]> data = new ArrayList<Object[]>();
        for (DataPoint point : dataPoints) {
            data.add(new Object[] {point.x, point.y});
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("name", name);
        json.put("graph", graph);
        json.put("panel", panel);
        json.put("min", min);
        json.put("max", max);
        json.put("data", data);
        return SerializeJson.serialize(json);
    }
}
