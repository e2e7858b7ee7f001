/*
 * Merges the recent values of several metric series into one list of points, one per timestamp,
 * each point holding a value per series under the names "series0", "series1" and so on.
 * getPointsForSeries reads either aggregated means or raw values for each series and can truncate
 * timestamps to whole seconds. addToPoint files each value under its timestamp in a shared map, so
 * that series sampled at the same moment land in one point. The result is sorted by DataPoint's
 * own ordering.
 */
package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.fusionreactor.plugin.template.sections.graph.datastore.DataPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetHelper {
    public static final String SERIES = "series";
    public static final String DEFAULT_AGG = "none";

    /**
     * Hide the util constructor
     */
    private WidgetHelper() {

    }

    /**
     * Passing "none" as aggId reads raw values; any other id is looked up as an aggregator. Ids
     * with no series are skipped without using up an index, so the ids "a", "missing", "b" give
     * series0 and series1.
     */
    public static List<DataPoint> getPointsForSeries(IMetro metro, String aggId, boolean round, String... seriesIds) {
        Map<Number, DataPoint> points = new HashMap<>();
        int id = 0;
        for (String series : seriesIds) {
            Series<?> metroSeries = metro.getSeries(series);
            if (metroSeries == null)
                continue;

            if (!DEFAULT_AGG.equals(aggId)) {
                SeriesAggregator aggregator = metroSeries.getAggregator(aggId);
                List<SeriesAggregator.DataPoint> dataPoints = aggregator.getDataPoints(60);
                for (SeriesAggregator.DataPoint point : dataPoints) {
                    long time = point.getTimestamp();
                    if (round) {
                        // zero out to seconds so that we can aggregate
                        time /= 1000;
                        // Integer division drops the milliseconds, so 12345 becomes 12 and then
                        // 12000, and every sample from 12000 to 12999 shares one point.
                        time *= 1000;
                    }
                    addToPoint(time, point.getPoint().getMean(), id, points);
                }
            } else {
                List<? extends Metric<?>> metrics = metroSeries.getDiscreteValues(60);
                for (Metric metric : metrics) {
                    long time = metric.getTimestamp();
                    if (round) {
                        // zero out to seconds so that we can aggregate
                        time /= 1000;
                        time *= 1000;
                    }
                    // The value is parsed from its string form, so a value that is not numeric
                    // throws NumberFormatException.
                    addToPoint(time, Double.valueOf(metric.getValue().toString()), id, points);
                }
            }
            // The index advances only for series that were found.
            id++;
        }
        List<DataPoint> dataPoints = new ArrayList<>();
        dataPoints.addAll(points.values());
        Collections.sort(dataPoints);
        return dataPoints;
    }

    private static void addToPoint(long timeStamp, double number, int id, Map<Number, DataPoint> points) {
        DataPoint point = points.get(timeStamp);
        if (point == null) {
            point = new DataPoint(timeStamp);
            points.put(timeStamp, point);
        }
        point.addPoint(SERIES + id, number);
    }
}
