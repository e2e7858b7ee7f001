/*
 * Stand-in for the host's metrics store API: an aggregator of one series, which keeps one
 * AggregatePackage per period (5s, 1m or 1h) for a bounded number of periods.
 */
package com.valbevan.apm.metro.api;

import java.util.List;

public interface SeriesAggregator
{
    /** "5s", "1m" or "1h". */
    String getId();

    /** The span that the kept points cover, e.g. "1 Hour". */
    String getName();

    /** The period length in ms. */
    long getUpdateInterval();

    Series<?> getSeries();

    /** The closed periods, oldest first; a new list. */
    List<DataPoint> getDataPoints();

    /** The last n closed periods. */
    List<DataPoint> getDataPoints(int lastN);

    /** The closed periods that start at or after since (epoch ms). */
    List<DataPoint> getDataPoints(long since);

    /** Drops every point and the open period. */
    void zero();

    /** One period: its start time and the aggregate of the values in it. */
    interface DataPoint
    {
        long getTimestamp();

        AggregatePackage getPoint();
    }
}
