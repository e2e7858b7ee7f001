/*
 * Builds the garbage-collection overview page as JSON when doCommand runs. Request parameters and
 * configuration decide whether auto-scaling and the average are shown. The page is a stacked
 * multi-graph section holding a GC time graph, an activity graph, and a freed-memory graph that
 * appears only when Metro has that series. Series colors come from getColors, and each series is
 * tagged with the "type" parameter. Without "type" the page is live and refreshes on a hidden
 * timer; with it, a pan control and a refresh button are added instead. The Metro instance is
 * fetched lazily from the injected service and cached.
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
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class GCTimeGraph extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    private IMetro metro;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;

    // Colors to use as the graph colors
    private final Color DEF_COLORS[] = {new Color(22, 140, 191, 192), new Color(95, 188, 65, 192)};

    /**
     * Fixed colors for the single freed series, which does not go through getColors.
     */
    private final Color FREED_COLOR_LINE = new Color(241, 118, 71);
    private final Color FREED_COLOR_FILL = new Color(241, 118, 71, 128);

    private IMetro getMetro() {
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Garbage Collection Overview");
        // The config value is read first and then overridden by a scaleYAxis parameter if one is
        // present. The default is false when neither exists.
        boolean setMax = false;
        if (config != null) {
            setMax = config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }
        String param = (String) parameters.get("scaleYAxis");
        if (param != null) {
            setMax = Boolean.parseBoolean(param);
        }
        // The same setMax value also drives graphSection.setAutoScale further down, so the button
        // state and the graph agree.
        builder.addScaleGraphMaxButton(setMax);

        // Same precedence as scaling: the displayAverage parameter wins, then the config, then
        // false.
        boolean displayAverage = false;
        String avgParam = (String) parameters.get("displayAverage");
        if (avgParam != null) {
            displayAverage = Boolean.parseBoolean(avgParam);
        } else if (config != null) {
            displayAverage = config.getBooleanValueOrDefault("graph.display.average", false);
        }
        builder.addDisplayGraphAverageButton(displayAverage);

        builder.addSetHomePageButton();

        GraphSection graphSection = builder.addGraphSection("graphsec_" + getPageUrlId(), "");
        graphSection.setShowHeader(false);
        graphSection.setType(GraphSection.Type.Stacked_Multi);

        // add graph to the tabs
        Graph timeGraph = graphSection.addGraph("graph_" + getPageUrlId(), Graph.Type.normal);

        Panel panel = new Panel("graph_" + getPageUrlId(), Panel.PanelType.date);
        // The time graph stacks every collector series whose id matches the "/time" suffix.
        addSeries(panel, "/time", true);
        timeGraph.setShowLabels(true);
        timeGraph.addPanel(panel);

        // add graph to the tabs
        Graph activityGraph = graphSection.addGraph("graph2_" + getPageUrlId(), Graph.Type.normal);
        Panel activityPanel = new Panel("graph2_" + getPageUrlId(), Panel.PanelType.date);
        // The activity graph uses the same stacking, over series matching "/activity".
        addSeries(activityPanel, "/activity", true);
        activityGraph.setShowLabels(true);
        activityGraph.addPanel(activityPanel);

        // add graph to the tabs
        // this uses one series instead of stacked so it is in a separate graph
        // - if the series is not available don't add the graph
        Panel freedPanel = new Panel("graph3_" + getPageUrlId(), Panel.PanelType.date);
        // The panel is filled before any graph is created, so an absent freed series leaves no
        // empty graph on the page.
        if (addFreedSeries(freedPanel)) {
            Graph freedGraph = graphSection.addGraph("graph3_" + getPageUrlId(), Graph.Type.normal);
            freedGraph.setShowLabels(true);
            freedGraph.addPanel(freedPanel);
        }

        ButtonControl gcButton = new ButtonControl("gc_but",
                "Garbage Collection",
                Link.reactorCommand(getPageUrlId(),
                        "&cmd=gc"),
                IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic",
                new String[] { Link.reactorCommand("webMetrics", "&cmd=gc") });
        gcButton.setShowLabel(true);

        // The GC button runs the gc command on webMetrics in the background through its event
        // function.
        graphSection.addBottomControl(gcButton);

        // page should display a toggle button with custom time ranges
        if (!isLive()) {
            // Archive views get an empty pan toggle and a manual refresh button.
            graphSection.addBottomControl(addPanControl());
            builder.addRefreshButton();
        } else {
            // Live views refresh on a hidden timer instead.
            builder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }
        // In live mode the preselected id is "agg_live", which matches the Live button from
        // getToggleControls. Otherwise the id is "agg_" followed by the type parameter.
        ToggleControl tc = new ToggleControl("graph_type_toggle", "", getToggleControls(), "agg_" + getSelected());
        graphSection.addBottomControl(tc);

        // if a size parameter is given show a large graph
        if (parameters.get("size") != null) {
            // Any value of the size parameter enlarges the section to 60. The Live button sends
            // size=60.
            graphSection.setSize(60);
        }

        graphSection.setAutoScale(setMax);
        graphSection.setDisplayAverageGraph(displayAverage);
        // The builder output becomes the page response as a JSON string.
        setPageString(builder.toJSONString());
    }

    private String getSelected() {
        if (isLive()) return "live";
        return getType();
    }

    /**
     * Returns a toggle whose button list starts empty, styled with the graph-controls class.
     */
    private IControl addPanControl() {
        List<ButtonControl> controls = new ArrayList<>();
        ToggleControl tc = new ToggleControl("selectors", "", controls, "select_select");
        tc.setClassNames("graph-controls");
        return tc;
    }

    private boolean isLive() {
        // Live means the type key is absent altogether.
        return !parameters.containsKey("type");
    }

    /**
     * Generates a list of colors so that each series is easily visible. Use the
     * defaults if the number of series will be less than the number of defaults,
     * otherwise iterate around 360 degrees at whatever rate will generate enough
     * colors. HSB is used for this as varying H should generate a visually equiproxemic palette.
     *
     * @param numberOfColors the number of colors needed
     * @return the list of colors
     */
    public List<Color> getColors(int numberOfColors) {
        // For two or fewer series both defaults are returned, even when only zero or one color is
        // needed.
        List<Color> colors = new ArrayList<>();
        if (numberOfColors <= DEF_COLORS.length) {
            colors.addAll(Arrays.asList(DEF_COLORS));
        } else {
            // The step is 360 divided by the count in integer arithmetic, which can yield extra
            // colors. For 5 the step is 72, giving hues 0, 72, 144, 216 and 288, so 5 colors. For
            // 7 the step is 51, giving hues 0 through 357, so 8 colors.
            for (int i = 0; i < 360; i += 360 / numberOfColors) {
                // Degrees are scaled to the 0 to 1 range that HSBtoRGB expects, so 72 becomes 0.2.
                float hue = i;
                if (hue != 0) {
                    hue = i / (float) 360;
                }
                float saturation = 0.75f;
                float brightness = 0.75f;
                int rgb = Color.HSBtoRGB(hue, saturation, brightness);

                // Extract RGB values
                int red = ((rgb >> 16) & 0xFF);
                int green = ((rgb >> 8) & 0xFF);
                int blue = (rgb & 0xFF);
                Color c = new Color(red, green, blue, 255);
                colors.add(c);
            }
        }
        return colors;
    }

    /**
     * Adds the series to the panel as line series. Series are added sorted by id.
     *
     * If stacked is true the series are stacked.
     *
     * @param panel panel to add the series to
     * @param metroGcType the gc type for the metro series
     * @param stacked is the series stacked
     */
    private void addSeries(Panel panel,
            String metroGcType,
            boolean stacked) {
        List<Series<?>> metroSeries = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor/apm/memory/gc/.*" + metroGcType));
        // Sorting by id keeps each series on the same color across refreshes, because colors are
        // assigned by position.
        Collections.sort(metroSeries,
                new Comparator<Series<?>>() {
                    @Override
                    public int compare(Series<?> first,
                            Series<?> second) {
                        return first.getId().compareTo(second.getId());
                    }
                });

        // getColors always returns at least as many colors as requested in the shown range, so
        // colors.get(i) stays in bounds.
        List<Color> colors = getColors(metroSeries.size());
        for (int i = 0; i < metroSeries.size(); i++) {
            Series series = metroSeries.get(i);
            Color lineColor = colors.get(i);
            // The fill is the line color at alpha 128.
            Color fillColor = new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 128);
            GraphSeries graphSeries = new GraphSeries(series.getId(),
                    series.getName(),
                    series.getDescription(),
                    GraphSeries.Type.line,
                    series.getScaleMinimum().intValue(),
                    series.getScaleMaximum().intValue(),
                    fillColor,
                    lineColor,
                    getType());
            if (stacked) {
                graphSeries.setStacked(GraphSeries.StackedType.regular);
            }
            panel.addSeries(graphSeries);

        }
    }

    private boolean addFreedSeries(Panel panel) {
        // This is an exact id lookup, and a null result means the series is absent, so no freed
        // graph is added.
        Series<?> series = getMetro().getSeries("/com/valbevan/fusionreactor/apm/memory/gc/freed");
        if (series == null) return false;
        GraphSeries graphSeries = new GraphSeries(series.getId(),
                series.getName(),
                series.getDescription(),
                GraphSeries.Type.line,
                series.getScaleMinimum().intValue(),
                series.getScaleMaximum().intValue(),
                FREED_COLOR_FILL,
                FREED_COLOR_LINE,
                getType());
        panel.addSeries(graphSeries);
        return true;
    }

    /**
     * Live views use zero decimal places and archive views use two.
     */
    public int getPrecision() {
        if (isLive()) {
            return 0;
        }
        return 2;
    }

    private String getType() {
        // Returns "none" when there is no type parameter, which is the live case.
        return parameters.get("type") == null ? "none" : (String) parameters.get("type");
    }

    @Override
    protected String getPageUrlId() {
        return "gctimegraph";
    }

    public List<ButtonControl> getToggleControls() {
        List<ButtonControl> controls = new ArrayList<>();
        ButtonControl control;// show options for archive data
        // The Live link carries no type, so the page reloads live, and its size=60 enlarges the
        // graph.
        control = new ButtonControl("agg_live", "Live", Link.reactorCommand(getPageUrlId(), "&size=60"));
        control.setIcon(IControl.Icon.clock);
        controls.add(control);
        // Each aggregation button pairs a sample interval with the time range it covers.
        controls.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        controls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        controls.add(GraphHelper.buildAggButton("1h", "1 Week"));
        return controls;
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // Clears only when the departing service is the one held, so a newer binding survives.
        if (metroService == service) {
            metroService = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration configuration) {
        // The same identity rule applies to the configuration reference.
        if (config == configuration) {
            config = null;
        }
    }
}
