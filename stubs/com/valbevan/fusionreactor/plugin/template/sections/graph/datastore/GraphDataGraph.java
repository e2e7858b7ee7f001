/* Stand-in for the host's template library: the data sent for one graph. */
package com.valbevan.fusionreactor.plugin.template.sections.graph.datastore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * The series data of one graph. JSON: {"series": [...]}.
 */
public class GraphDataGraph implements IJson {

    private final List<GraphDataSeries> series = new ArrayList<GraphDataSeries>();

    public void addSeries(GraphDataSeries dataSeries) {
        series.add(dataSeries);
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("series", series);
        return SerializeJson.serialize(json);
    }
}
