/*
 * Builds the memory overview page as JSON: one multi-graph section with a heap graph, a non-heap
 * graph, one graph per memory pool and one per buffer pool, each filled from metric series matched
 * by regex. Request parameters drive the mode: a missing type parameter means live view, and the
 * scaleYAxis and displayAverage parameters override the configured defaults. doCommand reads the
 * parameters map, assembles the page through PageBuilder and hands the result to setPageString;
 * the helpers it calls read the same map. The metro instance is looked up lazily from the injected
 * service and cached.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@SuppressWarnings({"unused"})
public class MemoryGraphs extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    // Set by getMetro on first use and kept even after the metro service is unbound.
    private IMetro metro;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;

    private IMetro getMetro() {
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Memory Overview");
        // Starts from the graph.auto.scaling setting when a config is bound; a scaleYAxis
        // parameter, if present, replaces it, and any value other than true (ignoring case) parses
        // to false.
        boolean setMax = false;
        if (config != null) {
            setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }
        String param = (String) parameters.get("scaleYAxis");
        if (param != null) {
            setMax = Boolean.parseBoolean(param);
        }
        builder.addScaleGraphMaxButton(setMax);

        boolean displayAverage = false;

        // Same precedence as scaling, written the other way round: the displayAverage parameter
        // wins, and graph.display.average is read only when that parameter is absent.
        String avgParam = (String) parameters.get("displayAverage");
        if (avgParam != null) {
            displayAverage = Boolean.parseBoolean(avgParam);
        } else if (config != null) {
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }
        builder.addDisplayGraphAverageButton(displayAverage);

        builder.addSetHomePageButton();

        GraphSection graphSection = builder.addGraphSection("graphsec_" + getPageUrlId(), "");
        // Live view sets the section size to 60; a size parameter sets the same size again further
        // down.
        if (isLive()) {
            graphSection.setSize(60);
        }
        graphSection.setShowHeader(false);
        graphSection.setType(GraphSection.Type.Multi);

        // Graph and panel ids end with the page id, so this one becomes graph_heapmemory because
        // getPageUrlId returns memory.
        Graph heapGraph = graphSection.addGraph("graph_heap" + getPageUrlId(), Graph.Type.normal);
        Panel panel = new Panel("graph_heap" + getPageUrlId(), Panel.PanelType.date);
        addSeries(panel, "/com/valbevan/fusionreactor/apm/memory/heap/.*");
        heapGraph.setxAxisLabel("<a class='frNavigate' href='" + Link.reactorCommand("heapGraph") + "'>Heap Memory (MB)</a>");
        heapGraph.setShowLabels(true);
        heapGraph.addPanel(panel);

        Graph nonHeapGraph = graphSection.addGraph("graph_nonheap" + getPageUrlId(), Graph.Type.normal);
        Panel nonHeapPanel = new Panel("graph_nonheap" + getPageUrlId(), Panel.PanelType.date);
        addSeries(nonHeapPanel, "/com/valbevan/fusionreactor/apm/memory/nonheap/.*");
        nonHeapGraph.setxAxisLabel("<a class='frNavigate' href='" + Link.reactorCommand("nonHeapGraph") +"'>Non Heap Memory (MB)</a>");
        nonHeapGraph.setShowLabels(true);
        nonHeapGraph.addPanel(nonHeapPanel);

        // A TreeSet removes duplicate names and sorts them, so pool graphs appear in alphabetical
        // order and each gets its poolIndex from that order.
        TreeSet<String> poolNames = new TreeSet<>();
        List<Series<?>> series = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor/apm/memory/pool/.*/allocated"));
        for (Series<?> allocated : series) {
            String name = allocated.getShortName();
            // Keeps the short name before its last " - ", so "A - B - C" becomes "A - B"; a short
            // name without that separator makes lastIndexOf return -1 and substring throw.
            name = name.substring(0, name.lastIndexOf(" - "));
            poolNames.add(name);
        }
        int poolIndex = 0;
        for (String poolName : poolNames) {
            Graph mxGraph = graphSection.addGraph("graphmx" + poolIndex + getPageUrlId(), Graph.Type.normal);
            Panel mxPanel = new Panel("graphmx" + poolIndex + getPageUrlId(), Panel.PanelType.date);
            // The pool name is placed in the regex as it stands and followed by .*, so every
            // series under that pool path is drawn.
            addSeries(mxPanel, "/com/valbevan/fusionreactor/apm/memory/pool/" + poolName + ".*");
            // The pool name is URL-encoded as UTF-8 for the mxSpaces link; encode declares a
            // checked exception, which doCommand's throws clause passes on.
            mxGraph.setxAxisLabel("<a class='frNavigate' href='" + Link.reactorCommand("mxSpaces", "&name=" + URLEncoder.encode(poolName,"UTF-8")) + "'>" + poolName +" (MB)</a>");
            mxGraph.setShowLabels(true);
            mxGraph.addPanel(mxPanel);
            poolIndex++;
        }

        TreeSet<String> bufferPoolNames = new TreeSet<>();
        // Buffer pools are discovered from their used series, and each graph then shows only the
        // used and capacity series of one pool.
        List<Series<?>> usedSeries = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor/buffer/pool/.*/used"));
        for (Series<?> used : usedSeries) {
            String name = used.getShortName();
            name = name.substring(0, name.lastIndexOf(" - "));
            bufferPoolNames.add(name);
        }
        int bufferIndex = 0;
        for (String bufferPoolName : bufferPoolNames) {
            Graph mxGraph = graphSection.addGraph("graphbuf" + bufferIndex + getPageUrlId(), Graph.Type.normal);
            Panel mxPanel = new Panel("graphbuf" + bufferIndex + getPageUrlId(), Panel.PanelType.date);
            addSeries(mxPanel, "/com/valbevan/fusionreactor/buffer/pool/" + bufferPoolName + "/(used|capacity)");
            mxGraph.setxAxisLabel("<a class='frNavigate' href='" + Link.reactorCommand("bufferPoolGraph", "&name=" + URLEncoder.encode(bufferPoolName,"UTF-8")) + "'>" + bufferPoolName + " Buffer (MB)</a>");
            mxGraph.setShowLabels(true);
            mxGraph.addPanel(mxPanel);
            bufferIndex++;
        }

        // The garbage-collection button carries cmd=gc in its link and, through its background
        // event, also to the webMetrics command.
        ButtonControl gcButton = new ButtonControl("gc_but", "Garbage Collection", Link.reactorCommand(getPageUrlId(), "&cmd=gc"), IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic", new String[]{Link.reactorCommand("webMetrics", "&cmd=gc")});
        gcButton.setShowLabel(true);
        graphSection.addBottomControl(gcButton);


        // Views with a type parameter get pan controls and a manual refresh button, while the live
        // view refreshes itself through a hidden timer instead.
        if (!isLive()) {
            graphSection.addBottomControl(addPanControl());
            builder.addRefreshButton();
        } else {
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }

        // The selected id is agg_live in live view, matching the Live button, and otherwise agg_
        // followed by the type parameter, or agg_none when that value is null.
        ToggleControl tc = new ToggleControl("graph_type_toggle", "", getToggleControls(), "agg_" + getSelected());
        graphSection.addBottomControl(tc);
        if (parameters.get("size") != null) {
            graphSection.setSize(60);
        }

        graphSection.setAutoScale(setMax);
        graphSection.setDisplayAverageGraph(displayAverage);
        setPageString(builder.toJSONString());
    }

    private String getSelected() {
        if (isLive()) return "live";
        return getType();
    }

    private IControl addPanControl() {
        List<ButtonControl> controls = new ArrayList<>();
        ToggleControl tc = new ToggleControl("selectors", "", controls, "select_select");
        tc.setClassNames("graph-controls");
        return tc;
    }

    // Live means the request has no type key at all; a type key mapped to null still counts as not
    // live, and getType then returns none.
    private boolean isLive() {
        return !parameters.containsKey("type");
    }

    // Draws every series matching the pattern, sorted by id so that graph order does not depend on
    // the order metro returns them in.
    private void addSeries(Panel panel, String pattern) {
        List<Series<?>> metroSeries = getMetro().getSeries(Pattern.compile(pattern));
        Collections.sort(metroSeries, new Comparator<Series<?>>() {
            @Override
            public int compare(Series<?> first, Series<?> second) {
                return first.getId().compareTo(second.getId());
            }
        });
        for (int i = 0; i < metroSeries.size(); i++) {
            Series<?> series = metroSeries.get(i);
            String id = series.getId();
            // Series whose ids end in percent are left off these graphs.
            if (id.endsWith("percent")) continue;
            // Index 0 of the returned pair is used as the fill colour and index 1 as the line
            // colour.
            Color[] colors = SeriesDescriptor.color(series.getId());
            Color fillColor = colors[0];
            Color lineColor = colors[1];
            // The scale bounds are cut to int with intValue, dropping any fraction; the same type
            // value is passed to every series.
            GraphSeries graphSeries = new GraphSeries(series.getId(), series.getShortName(), series.getDescription(), GraphSeries.Type.line, series.getScaleMinimum().intValue(), series.getScaleMaximum().intValue(), fillColor, lineColor, getType());
            panel.addSeries(graphSeries);
        }
    }

    public int getPrecision() {
        if (isLive()) {
            return 0;
        } else {
            return 2;
        }
    }

    private String getType() {
        return parameters.get("type") == null ? "none" : (String) parameters.get("type");
    }

    @Override
    protected String getPageUrlId() {
        return "memory";
    }

    // The Live button links back to this page with size=60 and no type, so the reloaded page is
    // live and sized to 60; the other three buttons are built by GraphHelper.
    public List<ButtonControl> getToggleControls() {
        List<ButtonControl> controls = new ArrayList<>();

        ButtonControl control = new ButtonControl("agg_live", "Live", Link.reactorCommand(getPageUrlId(), "&size=60"));
        control.setIcon(IControl.Icon.clock);
        controls.add(control);

        controls.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        controls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        controls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return controls;
    }

    @SuppressWarnings("unused")
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    @SuppressWarnings("unused")
    protected void unbindMetroService(IMetroService service) {
        // The field is cleared only when the departing service is the one held, leaving a newer
        // binding intact.
        if(metroService == service) {
            metroService = null;
        }
    }

    @SuppressWarnings("unused")
    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    @SuppressWarnings("unused")
    protected void unbindConfig(IConfiguration configuration) {
        if(config == configuration) {
            config = null;
        }
    }
}
