/* Stand-in for the host's template library: a section of graphs. */
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A section of graphs with controls above and below them. Size is the number of points shown,
 * time the time span shown (ms); replace makes the client replace its data rather than add to
 * it; a configurable section links to its settings page.
 */
public class GraphSection extends Section {

    public enum Type {
        Full, Multi, Stacked_Multi
    }

    private final List<Graph> graphs = new ArrayList<Graph>();
    private final List<IControl> topControls = new ArrayList<IControl>();
    private final List<IControl> bottomControls = new ArrayList<IControl>();
    private boolean autoScale;
    private boolean displayAverageGraph;

    public GraphSection(String id, String title) {
        super(id, title, "graph");
    }

    public Graph addGraph(String id, Graph.Type type) {
        Graph graph = new Graph(id, type);
        graphs.add(graph);
        return graph;
    }

    public void addTopControl(IControl control) {
        topControls.add(control);
    }

    public void addBottomControl(IControl control) {
        bottomControls.add(control);
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public boolean shouldDisplayAverageGraph() {
        return displayAverageGraph;
    }

    public void setDisplayAverageGraph(boolean displayAverageGraph) {
        this.displayAverageGraph = displayAverageGraph;
    }

    public void setType(Type type) {
        addValue("graphType", type);
    }

    public void setSize(int size) {
        addValue("size", size);
    }

    public void setTime(int time) {
        addValue("time", time);
    }

    public void setReplace(boolean replace) {
        addValue("replace", replace);
    }

    public void setUseRegex(boolean useRegex) {
        addValue("useRegex", useRegex);
    }

    public void setConfigurable(String link) {
        addValue("configurable", link);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("autoScale", autoScale);
        json.put("displayAverageGraph", displayAverageGraph);
        json.put("graphs", graphs);
        json.put("topControls", topControls);
        json.put("bottomControls", bottomControls);
        return json;
    }
}
