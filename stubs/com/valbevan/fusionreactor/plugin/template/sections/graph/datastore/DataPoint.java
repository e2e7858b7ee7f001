/* Stand-in for the host's template library: one time point of a dashboard graph. */
package com.valbevan.fusionreactor.plugin.template.sections.graph.datastore;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * The values of several series at one time. Points order by time. JSON: {"timestamp": ms,
 * "<series key>": value, ...}.
 */
public class DataPoint implements IJson, Comparable<DataPoint> {

    private final long timestamp;
    private final Map<String, Double> points = new LinkedHashMap<String, Double>();

    public DataPoint(long timestamp) {
        this.timestamp = timestamp;
    }

    public void addPoint(String key, double value) {
        points.put(key, value);
    }

    @Override
    public int compareTo(DataPoint other) {
        return Long.compare(timestamp, other.timestamp);
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("timestamp", timestamp);
        json.putAll(points);
        return SerializeJson.serialize(json);
    }
}
