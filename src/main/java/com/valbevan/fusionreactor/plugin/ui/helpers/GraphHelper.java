package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Create the aggregator buttons
 */
public abstract class GraphHelper {
    /**
     * Not instantiable; it only holds static helpers.
     */
    private GraphHelper() {
    }

    /**
     * Build the list of required buttons, including all aggregators
     *
     * @param metro  the metro
     * @param urlId  the id to use in the button url
     * @param id     the id of the series to aggregate
     * @param name   the name of the event page
     * @param metroId the id to highlight when rendering graph
     *
     * @return the list of buttons
     */
    public static List<ButtonControl> getGraphButtons(IMetro metro, String urlId, String id, String name, String mxType, String metroId, long timeSinceStart) {

        List<ButtonControl> buttons = new ArrayList<ButtonControl>();

        // Each standard button is disabled while timeSinceStart is below its interval. For
        // example, "1 Day" (60000 ms) stays disabled for the first minute, while live (0) is never
        // disabled for a non-negative time.
        ButtonControl live = buildButton("none","live", urlId, name, mxType, id, timeSinceStart, 0);
        ButtonControl aggregator5s = buildButton("5s","1 Hour", urlId, name, mxType, id, timeSinceStart, 5000);
        ButtonControl aggregator1m = buildButton("1m","1 Day", urlId, name, mxType, id, timeSinceStart, 60000);
        ButtonControl aggregator1h= buildButton("1h","1 Week", urlId, name, mxType, id, timeSinceStart, 3600000);

        // When an id is given and the page name equals metroId, all four standard buttons are
        // returned without looking the series up in metro.
        if (id!=null && name.equals(metroId)) {
            buttons.add(live);
            buttons.add(aggregator5s);
            buttons.add(aggregator1m);
            buttons.add(aggregator1h);
            return buttons;
        }

        Series<?> metroSeries = metro.getSeries(metroId);

        if (metroSeries instanceof NumericSeries) {
            // A numeric series with no aggregators gets an empty list, not even the live button.
            if (metroSeries.getAggregators().size() == 0) {
                return new ArrayList<ButtonControl>();
            }
            buttons.add(live);
            // The fixed 5s/1m/1h buttons are only offered while numerics are active. Other
            // aggregators are added either way.
            if (metroSeries.areNumericsActive() ){
                buttons.add(aggregator5s);
                buttons.add(aggregator1m);
                buttons.add(aggregator1h);
            }

            // The 5s, 1m and 1h aggregators are dropped here so they do not duplicate the fixed
            // buttons.
            Collection<SeriesAggregator> extraAggs = getExtraAggs((NumericSeries) metroSeries);
            buttons.addAll(buildAggButtons(extraAggs, urlId, name, mxType, timeSinceStart));
        } else {
            // A non-numeric series gets live plus one button per aggregator, without filtering out
            // the standard ids. A series that is not registered gets live alone.
            buttons.add(live);
            Collection<SeriesAggregator> extraAggs = metroSeries == null ? new ArrayList<SeriesAggregator>() : metroSeries.getAggregators();
            buttons.addAll(buildAggButtons(extraAggs, urlId, name, mxType, timeSinceStart));
        }

        return buttons;
    }

    /**
     * construct a set of buttons for each aggregator
     * @param extraAggs aggregators to build buttons for
     * @param urlId  the id to use in the button url
     * @param name the name of the event page
     * @return the list of buttons
     */
    public static List<ButtonControl> buildAggButtons(Collection<SeriesAggregator> extraAggs, String urlId, String name, String mxType, long timeSinceStart) {
        List<ButtonControl> buttons = new ArrayList<ButtonControl>();
        for (SeriesAggregator aggregator : extraAggs) {
            // Aggregator buttons carry no id in their url. Each is disabled until its own update
            // interval has passed.
            ButtonControl aggButton = buildButton(aggregator.getId(), aggregator.getName(), urlId, name, mxType, null, timeSinceStart, aggregator.getUpdateInterval());
            buttons.add(aggButton);
        }
        return buttons;
    }

    /**
     * build a button to render graph with id, disabled until the update interval has passed
     */
    private static ButtonControl buildButton(String aggId, String label, String urlId, String name, String mxType, String id, long timeSinceStart, long updateInterval) {
        // The query string is optional &id, then &name and &type, then optional &mxType. For
        // example, aggId "1m", name "X", id and mxType null give "&name=X&type=1m". The control id
        // is the aggId prefixed with eg_.
        ButtonControl aggButton = new ButtonControl("eg_"+aggId, label, Link.reactorCommand(urlId, (id==null?"":"&id="+id)+"&name="+name + "&type="+ aggId +(mxType == null?"":"&mxType="+mxType)), IControl.Icon.clock);
        aggButton.setShowLabel(true);
        // The test is strictly less than, so the button becomes enabled once timeSinceStart equals
        // the interval.
        if (timeSinceStart < updateInterval) {
            aggButton.setDisabled(true);
        }
        return aggButton;
    }

    /**
     * Get a list of aggs to display, removes the required aggs
     */
    private static Collection<SeriesAggregator> getExtraAggs(NumericSeries metroSeries) {
        Collection<SeriesAggregator> allAggs = metroSeries.getAggregators();
        Collection<SeriesAggregator> extras = new ArrayList<SeriesAggregator>();
        for (SeriesAggregator aggregator : allAggs) {
            // The | operator evaluates all three equals calls, but the outcome matches ||.
            if (aggregator.getId()
                    .equals("5s") | aggregator.getId()
                    .equals("1m") | aggregator.getId()
                    .equals("1h")) {
                continue;
            }
            extras.add(aggregator);
        }
        return extras;
    }

    /**
     * Build a button for the aggregator
     * @param agg the aggregator to build button for
     * @return the get a button for the agg
     */
    public static ButtonControl buildAggButton(SeriesAggregator agg) {
        return buildAggButton(agg.getId(), agg.getName());
    }

    /**
     * Build a button for the aggregator
     */
    public static ButtonControl buildAggButton(String id, String name) {
        // Empty args, so the event argument is just the id.
        return buildAggButton(id, name, "");
    }

    /**
     * Build a button for the aggregator id and name
     * @param id agg
     * @param name of the agg
     * @return the button
     */
    public static ButtonControl buildAggButton(String id, String name, String args) {
        // The control id is the id prefixed with agg_. The event passes id and args joined, e.g.
        // id "5s" and args ",x" give "5s,x".
        ButtonControl aggButton = new ButtonControl("agg_"+id, name, id, IControl.Icon.clock);
        aggButton.setShowLabel(true);
        aggButton.setEventFunction("updateGraphType", new String[] {id+args});
        return aggButton;
    }

    /**
     * Build series from metro
     */
    public static GraphSeries buildSeriesFromMetro(IMetro service, String metroId) {
        GraphSeries graphSeries = new GraphSeries(metroId);
        // Without a service or a matching series, only metroId is set: no scale, legend, colours
        // or units.
        if (service == null) {
            return graphSeries;
        }
        Series<?> series = service.getSeries(metroId);
        if (series == null) {
            return graphSeries;
        }
        // The scale bounds are truncated to long.
        graphSeries.setMax(series.getScaleMaximum()
                                   .longValue());
        graphSeries.setMin(series.getScaleMinimum()
                                   .longValue());
        graphSeries.setLegend(series.getShortName());
        graphSeries.setLineColor(SeriesDescriptor.lineColor(metroId));
        graphSeries.setFillColor(SeriesDescriptor.fillColor(metroId));
        graphSeries.setDescription(series.getDescription());
        graphSeries.setUnits(series.getUnit());
        return graphSeries;
    }

}
