/*
 * Builds the JSON description of a page with a stacked line chart of thread counts for four
 * Thread.State values taken from the metric store. doCommand reads request parameters and
 * configuration to decide auto-scaling, the average line, live versus historical mode and the
 * aggregation type. It then assembles builder, graph section, graph, panel, series and controls,
 * and hands the JSON to setPageString. A "size" parameter means live mode: a hidden refresh timer,
 * zero decimals and the Live toggle selected. Without it the page gets a pan control and a refresh
 * button, two decimals, and the toggle follows "type". Mandatory references arrive through
 * bind/unbind pairs, and the metric store is cached on first use.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ThreadStateGraph extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    private IMetro metro;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    private IMetro getMetro() {
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Thread State");
        boolean setMax = false;
        // The URL parameter scaleYAxis overrides the "graph.auto.scaling" setting, and the default
        // is false; for example, config true with scaleYAxis=false gives false.
        if (config != null) setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        String param = (String) parameters.get("scaleYAxis");
        if (param != null) {
            setMax = Boolean.parseBoolean(param);
        }
        builder.addScaleGraphMaxButton(setMax);
        // default false, don't display the average line
        boolean displayAverage = false;
        // checking URL param to see if we should display the average line
        String avgParam = (String) parameters.get("displayAverage");
        // Same precedence as scaling, but the configuration is read only when the URL parameter is
        // absent; with neither, no average line is shown.
        if (avgParam != null) {
            displayAverage = Boolean.parseBoolean(avgParam);
        } else if (config != null) {
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }

        builder.addDisplayGraphAverageButton(displayAverage);
        builder.addSetHomePageButton();
        GraphSection graphSection = builder.addGraphSection("graphsec_" + getPageUrlId(), "");
        graphSection.setAutoScale(setMax);
        graphSection.setDisplayAverageGraph(displayAverage);
        graphSection.setShowHeader(false);
        graphSection.setType(GraphSection.Type.Full);
        Graph graph = graphSection.addGraph("graph_" + getPageUrlId(), Graph.Type.normal);
        Panel panel = new Panel("graph_" + getPageUrlId(), Panel.PanelType.date);
        // buildSeries returns null when the metric store has no series for a state, and that null
        // is passed to addSeries unchanged.
        panel.addSeries(buildSeries(Thread.State.RUNNABLE));
        panel.addSeries(buildSeries(Thread.State.TIMED_WAITING));
        panel.addSeries(buildSeries(Thread.State.WAITING));
        panel.addSeries(buildSeries(Thread.State.BLOCKED));
        graph.addPanel(panel);

        if (!isLive()) {
            graphSection.addBottomControl(addPanControl());
            builder.addRefreshButton();
        } else {
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.Five);
        }
        // In live mode the selected id is "agg_live", which matches the Live button built in
        // getToggleControls; otherwise it is "agg_" plus the type parameter, e.g. "agg_1m".
        ToggleControl tc = new ToggleControl("graph_type_toggle",
                "",
                getToggleControls(),
                "agg_" + getSelected());
        graphSection.addBottomControl(tc);
        // Any value of "size" gives a fixed size of 60, matching the "&size=60" that the Live
        // button's link adds.
        if (parameters.get("size") != null) {
            graphSection.setSize(60);
        }
        setPageString(builder.toJSONString());
    }

    private String getSelected() {
        if (isLive()) return "live";
        return getType();
    }

    private IControl addPanControl() {
        List<ButtonControl> controls = new ArrayList<>();
        // The toggle is created with an empty button list and only the "graph-controls" class
        // name.
        ToggleControl tc = new ToggleControl("selectors", "", controls, "select_select");
        tc.setClassNames("graph-controls");
        return tc;
    }

    private boolean isLive() {
        return parameters.containsKey("size");
    }

    private GraphSeries buildSeries(Thread.State state) {
        // The path is the status prefix plus the enum name, e.g. ".../cpu/thread/status/RUNNABLE";
        // the same path picks the colours below.
        Series<?> metroSeries = getMetro().getSeries("/com/valbevan/fusionreactor/apm/cpu/thread/status/" + state.toString());
        if(metroSeries == null) return null;
        Color[] colors = SeriesDescriptor.color("/com/valbevan/fusionreactor/apm/cpu/thread/status/"
                + state.toString());
        GraphSeries series = new GraphSeries(metroSeries.getId(),
                metroSeries.getName(),
                metroSeries.getDescription(),
                GraphSeries.Type.line,
                metroSeries.getScaleMinimum().intValue(),
                metroSeries.getScaleMaximum().intValue(),
                colors[0],
                colors[1],
                getType());
        series.setStacked(GraphSeries.StackedType.regular);

        // 0 decimals in live mode, 2 otherwise.
        series.setPrecision(getPrecision());
        return series;
    }

    public int getPrecision() {
        if (isLive()) return 0;
        return 2;
    }

    private String getType() {
        // An absent type falls back to "none", the same key the "1 Hour" button uses.
        return parameters.get("type") == null ? "none" : (String) parameters.get("type");
    }

    @Override
    protected String getPageUrlId() {
        return "threadStateGraph";
    }

    public List<ButtonControl> getToggleControls() {
        List<ButtonControl> controls = new ArrayList<>();
        // The "&size=60" in this link is what isLive later detects.
        ButtonControl control = new ButtonControl("agg_live",
                "Live",
                Link.reactorCommand(getPageUrlId(), "&size=60"));
        control.setIcon(IControl.Icon.clock);
        controls.add(control);
        controls.add(GraphHelper.buildAggButton("none", "1 Hour"));
        controls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        controls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return controls;
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) this.metroService = null;
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration configuration) {
        if (this.config == configuration) this.config = null;
    }
}
