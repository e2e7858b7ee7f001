/*
 * Gives graph pages their default behaviour and builds their graph. Rendering is handed to a
 * GenericGraphPage built around this page, and its response is copied back into this contributor.
 * The request parameters "type", "name", "scaleYAxis" and "displayAverage" set the aggregator, the
 * auto-refresh, the selection, the y-axis scaling and the average graph. getGraph turns the
 * subclass's descriptors into one GraphSection holding one Graph with one Panel. Series details
 * come from Metro when it knows the series. Subclasses supply the title, descriptors, Metro and
 * configuration.
 */
package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GraphPageImpl extends PageContributorImpl implements IGraphPage {


    @Override
    protected String getPageUrlId() {
        // use the pageId as the URL
        return getPageId();
    }

    @Override
    protected void doCommand() throws Exception {
        // A new GenericGraphPage is made for each command, and this page is passed to it. Its
        // stream, mime type, status and extra headers become this contributor's response.
        GenericGraphPage graphPage = new GenericGraphPage(this);
        IPageContributor.IResponse response = graphPage.doCommand(parameters, requestHeaders, currentUser, clientAddress, url, method);
        // copy over the response info
        setResponseContent(response.getInputStream(), response.getMime(), response.getStatus());
        // and copy any additional headers
        putAllHeaders(response.getHeaders());
    }


    @Override
    public GraphSection.Type getGraphType() {
        return GraphSection.Type.Full;
    }

    /**
     * Should the graph automatically update? By default, this will return false if there is a time interval, true otherwise
     *
     * @return True includes auto-refresh
     */
    @Override
    public boolean useAutoRefresh() {
        // Auto-refresh is on only for live data, meaning "type" is absent, empty or "none"; a
        // value such as "5s" turns it off.
        String type = (String) parameters.get("type");
        return type == null || type.equals("") || type.equals("none");
    }

    /**
     * Should the graph stack the values?
     *
     * @return The stacking type
     */
    @Override
    public GraphSeries.StackedType getStacked() {
        return GraphSeries.StackedType.none;
    }

    /**
     * Should the graph include the {@link PageBuilder.RefreshValue} selector
     *
     * @return The value to use for the selector
     */
    @Override
    public PageBuilder.RefreshValue useRefreshSelector() {
        return null;
    }

    @Override
    public String getPageTitle() {
        return getGraphTitle();
    }


    @Override
    public boolean showSelector() {
        return false;
    }


    @Override
    public Map getSelectorValues() {
        return null;
    }

    /**
     * Get the list of buttons to place on the graph
     *
     * @return A list of buttons, if any, to draw on the graph
     */
    @Override
    public List<ButtonControl> getGraphButtons() {
        // The buttons run from live data to the widest range. Each first argument is an interval
        // of the same form getAggregator returns, and "none" matches that method's default.
        List<ButtonControl> controls = new ArrayList<>();
        controls.add(GraphHelper.buildAggButton("none", "Live"));
        controls.add(GraphHelper.buildAggButton("5s", "1 Hour"));
        controls.add(GraphHelper.buildAggButton("1m", "1 Day"));
        controls.add(GraphHelper.buildAggButton("1h", "1 Week"));

        return controls;
    }

    @Override
    public List<ButtonControl> getAdditionalGraphButtons() {
        return new ArrayList<>();
    }


    @Override
    public String[] getJSSources() {
        return null;
    }


    @Override
    public String getSelected() {
        // With no selector values, which is the default here, "WebRequest" is returned whatever
        // "name" holds. Otherwise an explicit "name" wins, then "Root Transactions" if it is a
        // key, then the first key; an empty map gives null.
        String name = (String) parameters.get("name");
        Map selectorValues = getSelectorValues();
        if (selectorValues == null)
            return "WebRequest";
        if (name == null) {
            Set keys = selectorValues.keySet();
            if (keys.isEmpty())
                return null;
            if (keys.contains("Root Transactions"))
                return "Root Transactions";
            else
                return (String) keys.toArray()[0];
        } else
            return name;
    }


    @Override
    public final GraphSection getGraph() {
        List<SeriesDescriptor> descriptors = getDescriptors();
        GraphSection gs = new GraphSection(getPageId() + "_graph", "");
        gs.setShowHeader(false);
        gs.setAutoScale(isAutoScale());
        gs.setDisplayAverageGraph(shouldDisplayAverageGraph());
        String encoded;
        try {
            // The title is URL-encoded to name the graph and its panel, so "CPU Usage" becomes
            // "CPU+Usage". UTF-8 is always supported, so the raw-title fallback is not normally
            // reached.
            encoded = URLEncoder.encode(getGraphTitle(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encoded = getGraphTitle();
        }
        Graph graph = gs.addGraph(encoded, Graph.Type.normal);
        Panel panel = new Panel(encoded);
        // With no descriptors, the panel still gets a placeholder series with id "none", and the
        // section is marked for replacement.
        if (descriptors.size() == 0) {
            gs.setReplace(true);
            GraphSeries series = new GraphSeries("none");

            panel.addSeries(series);
        }
        // Descriptors without an id are skipped, so the panel can end up empty even when
        // descriptors were given.
        for (SeriesDescriptor desc : descriptors) {
            //only include if we have a series ID
            if (desc.getId() == null)
                continue;
            Series metroSeries = getMetro().getSeries(desc.getId());
            GraphSeries series;
            // An unknown series keeps the descriptor's own name and description and gets a maximum
            // of -1. A known series takes Metro's name, description and scale maximum. Both start
            // at 0 and use the current aggregator.
            if (metroSeries == null) {
                series = new GraphSeries(desc.getId(), desc.getName(), desc.getDescription(), desc.getType(), 0L, -1L,
                        desc.getFillColor(), desc.getLineColor(), getAggregator(), desc.getShowInNavigator());
            } else {
                series = new GraphSeries(desc.getId(), metroSeries.getName(),
                        metroSeries.getDescription(), desc.getType(), 0L, metroSeries.getScaleMaximum().longValue(), desc.getFillColor(),
                        desc.getLineColor(), getAggregator(), desc.getShowInNavigator());
            }
            // Units stay empty when Metro has no such series.
            series.setUnits(metroSeries == null ? "" : metroSeries.getUnit());
            series.setStacked(getStacked());
            series.setPrecision(getPrecision());
            panel.addSeries(series);
        }
        graph.addPanel(panel);
        return gs;
    }

    protected abstract IConfiguration getConfig();

    /**
     * A "scaleYAxis" request value overrides the "graph.auto.scaling" setting. parseBoolean gives
     * true only for "true" in any case, so "yes" gives false. Without a configuration the result
     * is false.
     */
    protected boolean isAutoScale() {
        String param = (String) parameters.get("scaleYAxis");
        if (param != null)
            return Boolean.parseBoolean(param);
        IConfiguration config = getConfig();
        if (config != null) {
            return config.getBooleanValueOrDefault("graph.auto.scaling", false);
        }
        return false;
    }

    /**
     * Whether or not to display the average graph. This is the same as passing in &amp;displayAverage=true
     *
     * @return True to display the average graph
     */
    protected boolean shouldDisplayAverageGraph() {
        // Same precedence as isAutoScale: the "displayAverage" parameter first, then
        // "graph.display.average", then false.
        String avgParam = (String) parameters.get("displayAverage");
        if (avgParam != null)
            return Boolean.parseBoolean(avgParam);
        IConfiguration config = getConfig();
        if (config != null) {
            return config.getBooleanValueOrDefault("graph.display.average", false);
        }
        return false;
    }

    /**
     * Every series built in getGraph gets this precision.
     */
    public int getPrecision() {
        return 2;
    }

    @Override
    public boolean getUseRegex() {
        return false;
    }

    /**
     * Get the aggregator. By default this is taken from the "type" http value
     *
     * @return The aggregator to filter by
     */
    @Override
    public String getAggregator() {
        // Only a missing "type" becomes "none". An empty string is returned unchanged, although
        // useAutoRefresh treats it as live.
        String type = (String) parameters.get("type");
        if (type == null)
            return "none";
        return type;
    }

    @Override
    public Collection<Section> getBottomSections() {
        return new ArrayList<>();
    }


    @Override
    public String getPageParentId() {
        return "resources";
    }


    @Override
    public String getNoSelectorValuesMessage() {
        // The message holds an HTML line break, so it has to be rendered as markup, and it ends
        // with the help link for custom metrics.
        return "Metro has not detected any valid series.<br/>For help with using custom Metro series please consult the documentation. " + HelpTool
                .getLink("custom.metrics");
    }

}
