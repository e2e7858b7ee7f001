/*
 * Stand-in for the host's metrics store API: one series, with its recent discrete values, its
 * all-time aggregate and its aggregators.
 */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.metro.api.metrics.Metric;

import java.util.Collection;
import java.util.List;

public interface Series<T>
{
    String getId();

    String getName();

    String getShortName();

    String getDescription();

    String getUnit();

    /** The scale's maximum; -1 when none is set. */
    Number getScaleMaximum();

    Number getScaleMinimum();

    boolean isMaxSet();

    boolean isMinSet();

    boolean isScaleDynamic();

    boolean areNumericsActive();

    /** Closes every aggregator period that has ended. */
    void cycleCurrentAggregate();

    Collection<SeriesAggregator> getAggregators();

    /** The aggregator with this id, or null. */
    SeriesAggregator getAggregator(String id);

    /** All retained values, oldest first; a new list. */
    List<? extends Metric<T>> getDiscreteValues();

    /** The last n retained values, oldest first. */
    List<? extends Metric<T>> getDiscreteValues(int lastN);

    /** The retained values with a timestamp at or after since (epoch ms), oldest first. */
    List<? extends Metric<T>> getDiscreteValues(long since);

    /** The aggregate of every value posted since the series was created or cleared. */
    AggregatePackage getMetrics();

    /** The number of values posted since the series was created or cleared. */
    long getPostCount();

    /** Drops the retained values and the all-time aggregate. */
    void clear();
}
