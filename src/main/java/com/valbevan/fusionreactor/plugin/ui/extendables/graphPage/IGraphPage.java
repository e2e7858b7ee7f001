package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.ui.extendables.IPage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Contract for a page built around a single Metro graph. GraphPageImpl provides defaults for most
 * methods. Descriptors with a null id are skipped when the graph is built.
 */
public interface IGraphPage extends IPage {

    String NO_TRANSACTIONS_YET = "notransyet";

    /**
     * Get the type for the graph. See the {@link GraphSection.Type} enum for possible values
     *
     * @return The graph type
     */
    GraphSection.Type getGraphType();

    /**
     * The title for the graph that is drawn on the page.
     */
    String getGraphTitle();

    /**
     * A Metro series pattern.
     *
     * @return The series pattern
     */
    String getMetroSeriesPattern();

    /**
     * Get the list of buttons to place on the top of the graph.
     *
     * @return A list of buttons to be placed above the graph, empty list for no buttons.
     */
    List<ButtonControl> getGraphButtons();

    /**
     * Get the list of buttons to place under the graph.
     *
     * @return A list of buttons to be placed below the graph, empty list for no buttons.
     */
    List<ButtonControl> getAdditionalGraphButtons();

    /**
     * The values to include in the selector. The {@link Map#put(Object, Object)} method accepts the String to be displayed and the value to use.
     */
    Map getSelectorValues();

    /**
     * GraphPageImpl returns false by default, and getSelectorValues returns null to match.
     */
    boolean showSelector();

    /**
     * The selected value
     *
     * @return The selected value
     */
    String getSelected();

    /**
     * Get the graph to be included on the page.
     *
     * @return The graph to include on the page
     */
    GraphSection getGraph();

    /**
     * The description of series to be included on the graph, as {@link SeriesDescriptor} objects.
     *
     * @return The series to include in the graph
     */
    List<SeriesDescriptor> getDescriptors();

    /**
     * Get the aggregator type. This is "none" for raw data, or an interval such as 5s, 1m or 1h to average data over.
     *
     * @return The aggregator to filter on
     */
    String getAggregator();

    /**
     * Whether or not the series passed in {@link #getMetroSeriesPattern()} should be treated as a regex
     *
     * @return True to use as a regex
     */
    boolean getUseRegex();

    /**
     * Get the type for stacking values in the graph
     *
     * @return The stacking type
     */
    GraphSeries.StackedType getStacked();

    /**
     * Should the graph automatically update? By default, this will return false if there is a time interval, true otherwise
     *
     * @return True includes auto-refresh
     */
    boolean useAutoRefresh();

    /**
     * Should the graph include the {@link PageBuilder.RefreshValue} selector
     *
     * @return The value to use for the selector
     */
    PageBuilder.RefreshValue useRefreshSelector();

    /**
     * GraphPageImpl.getGraph looks up each descriptor id here. A null result means the
     * descriptor's own name and description are used and the maximum is -1.
     */
    IMetro getMetro();

    /**
     * Get the sections that should be added to the end of this page
     *
     * @return The sections to add
     */
    Collection<Section> getBottomSections();

    /**
     * Gets the message that should be used when there are no values in the selector
     *
     * @return A message to be displayed.
     */
    String getNoSelectorValuesMessage();
}
