/* Stand-in for the host's template library: a series drawn on a graph panel. */
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A series of a graph: the metric series id that feeds it, legend, description, how it is drawn,
 * scale, colours, the aggregator its data come from, units, stacking and precision. A max of -1
 * means no fixed maximum.
 */
public class GraphSeries implements IJson {

    public enum Type {
        line, column
    }

    public enum StackedType {
        none, regular
    }

    private final String id;
    private String legend;
    private String description;
    private Type type;
    private long min;
    private long max = -1;
    private Color fillColor;
    private Color lineColor;
    private String aggregator;
    private int showInNavigator;
    private String units;
    private StackedType stacked;
    private int precision;

    public GraphSeries(String id) {
        this.id = id;
    }

    public GraphSeries(String id, String legend, String description, Type type, long min, long max, Color fillColor,
            Color lineColor, String aggregator) {
        this(id, legend, description, type, min, max, fillColor, lineColor, aggregator, 0);
    }

    /**
     * @param showInNavigator whether (non-zero) the series also shows in the graph's navigator
     */
    public GraphSeries(String id, String legend, String description, Type type, long min, long max, Color fillColor,
            Color lineColor, String aggregator, int showInNavigator) {
        this.id = id;
        this.legend = legend;
        this.description = description;
        this.type = type;
        this.min = min;
        this.max = max;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.aggregator = aggregator;
        this.showInNavigator = showInNavigator;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setAggregator(String aggregator) {
        this.aggregator = aggregator;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public void setStacked(StackedType stacked) {
        this.stacked = stacked;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("legend", legend);
        json.put("description", description);
        json.put("type", type);
        json.put("min", min);
        json.put("max", max);
        json.put("fillColor", fillColor);
        json.put("lineColor", lineColor);
        json.put("aggregator", aggregator);
        json.put("showInNavigator", showInNavigator);
        json.put("units", units);
        json.put("stacked", stacked);
        json.put("precision", precision);
        return SerializeJson.serialize(json);
    }
}
