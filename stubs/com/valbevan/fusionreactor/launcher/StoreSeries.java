/*
 * Stand-in for the host's metrics store: one series of the in-memory store. It keeps its recent
 * discrete values (bounded), the aggregate of every value posted, and its 5s, 1m and 1h
 * aggregators (and any that the store adds). The series itself is the lock for all of this, as
 * the pages expect.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

abstract class StoreSeries<T> implements Series<T>
{
    private final String id;
    private String name;
    private String shortName;
    private String description = "";
    private String unit = "";
    /** The scale's maximum; null: none, the scale follows the values. */
    private Double max;
    private final int limit;
    /** When set, a full series drops its least value by this order instead of its oldest. */
    private final Comparator<? super T> keep;
    private final LinkedList<Metric<T>> values = new LinkedList<>();
    private AggregatePackage metrics = new AggregatePackage();
    private long postCount;
    private final List<Aggregator> aggregators = new ArrayList<>();

    StoreSeries(String id, int limit, Comparator<? super T> keep)
    {
        this.id = id;
        this.name = id;
        this.shortName = id.substring(id.lastIndexOf('/') + 1);
        this.limit = limit;
        this.keep = keep;
        // the spans that the pages' buttons name: 1 Hour, 1 Day and 1 Week of points
        aggregators.add(new Aggregator("5s", "1 Hour", 5000L, 720));
        aggregators.add(new Aggregator("1m", "1 Day", 60000L, 1440));
        aggregators.add(new Aggregator("1h", "1 Week", 3600000L, 168));
    }

    /** Adds an aggregator with this id, unless the series has one. */
    synchronized void aggregate(String aggregatorId, String name, long interval, int capacity)
    {
        if (getAggregator(aggregatorId) == null)
            aggregators.add(new Aggregator(aggregatorId, name, interval, capacity));
    }

    /** The figure that the aggregates take from a value. */
    abstract double measure(T value);

    abstract Metric<T> metric(long time, T value);

    synchronized void describe(String name, String shortName, String description, String unit, Double max)
    {
        this.name = name;
        this.shortName = shortName;
        this.description = description == null ? "" : description;
        this.unit = unit == null ? "" : unit;
        this.max = max;
    }

    synchronized void post(long time, T value)
    {
        values.add(metric(time, value));
        if (values.size() > limit)
        {
            if (keep == null)
                values.removeFirst();
            else
                dropLeast();
        }
        double figure = measure(value);
        metrics.update(figure);
        postCount++;
        for (Aggregator aggregator : aggregators)
            aggregator.add(time, figure);
    }

    private void dropLeast()
    {
        Metric<T> least = values.getFirst();
        for (Metric<T> metric : values)
            if (keep.compare(metric.getValue(), least.getValue()) < 0)
                least = metric;
        values.remove(least);
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public synchronized String getName()
    {
        return name;
    }

    @Override
    public synchronized String getShortName()
    {
        return shortName;
    }

    @Override
    public synchronized String getDescription()
    {
        return description;
    }

    @Override
    public synchronized String getUnit()
    {
        return unit;
    }

    @Override
    public synchronized Number getScaleMaximum()
    {
        return max == null ? Double.valueOf(-1) : max;
    }

    @Override
    public Number getScaleMinimum()
    {
        return Double.valueOf(0);
    }

    @Override
    public synchronized boolean isMaxSet()
    {
        return max != null;
    }

    @Override
    public boolean isMinSet()
    {
        return true;
    }

    @Override
    public synchronized boolean isScaleDynamic()
    {
        return max == null;
    }

    @Override
    public boolean areNumericsActive()
    {
        return true;
    }

    @Override
    public synchronized void cycleCurrentAggregate()
    {
        long now = System.currentTimeMillis();
        for (Aggregator aggregator : aggregators)
            aggregator.cycle(now);
    }

    @Override
    public synchronized Collection<SeriesAggregator> getAggregators()
    {
        return new ArrayList<SeriesAggregator>(aggregators);
    }

    @Override
    public synchronized SeriesAggregator getAggregator(String aggregatorId)
    {
        for (Aggregator aggregator : aggregators)
            if (aggregator.id.equals(aggregatorId))
                return aggregator;
        return null;
    }

    @Override
    public synchronized List<Metric<T>> getDiscreteValues()
    {
        return new ArrayList<>(values);
    }

    @Override
    public synchronized List<Metric<T>> getDiscreteValues(int lastN)
    {
        int from = Math.max(0, values.size() - Math.max(0, lastN));
        return new ArrayList<>(values.subList(from, values.size()));
    }

    @Override
    public synchronized List<Metric<T>> getDiscreteValues(long since)
    {
        List<Metric<T>> recent = new ArrayList<>();
        for (Metric<T> metric : values)
            if (metric.getTimestamp() >= since)
                recent.add(metric);
        return recent;
    }

    @Override
    public synchronized AggregatePackage getMetrics()
    {
        return metrics;
    }

    @Override
    public synchronized long getPostCount()
    {
        return postCount;
    }

    @Override
    public synchronized void clear()
    {
        values.clear();
        metrics = new AggregatePackage();
        postCount = 0;
    }

    @Override
    public String toString()
    {
        return id;
    }

    /** A series of numbers (gauges sampled by the launcher, per-second counts, times). */
    static final class Numbers extends StoreSeries<Double> implements NumericSeries<Double>
    {
        Numbers(String id, int limit)
        {
            super(id, limit, null);
        }

        @Override
        double measure(Double value)
        {
            return value.doubleValue();
        }

        @Override
        Metric<Double> metric(long time, Double value)
        {
            return new Value<>(time, value);
        }
    }

    /** A series of finished transactions; its aggregates are of their durations (ms). */
    static final class Transactions extends StoreSeries<BaseTransaction> implements TransactionSeries<BaseTransaction>
    {
        Transactions(String id, int limit, Comparator<? super BaseTransaction> keep)
        {
            super(id, limit, keep);
        }

        @Override
        double measure(BaseTransaction value)
        {
            return value.getDuration();
        }

        @Override
        Metric<BaseTransaction> metric(long time, BaseTransaction value)
        {
            return new TransactionValue(time, value);
        }
    }

    /** One value of a series, with its time. */
    static class Value<T> implements Metric<T>
    {
        private final long time;
        private final T value;

        Value(long time, T value)
        {
            this.time = time;
            this.value = value;
        }

        @Override
        public T getValue()
        {
            return value;
        }

        @Override
        public long getTimestamp()
        {
            return time;
        }

        @Override
        public String toString()
        {
            return String.valueOf(value);
        }
    }

    static final class TransactionValue extends Value<BaseTransaction> implements TransactionMetric<BaseTransaction>
    {
        TransactionValue(long time, BaseTransaction value)
        {
            super(time, value);
        }
    }

    /**
     * One aggregator: the values of each period go into one package; a period closes when a
     * value of a later period arrives or when the series is cycled after its end.
     */
    private final class Aggregator implements SeriesAggregator
    {
        private final String id;
        private final String name;
        private final long interval;
        private final int capacity;
        private final LinkedList<Point> points = new LinkedList<>();
        private AggregatePackage current;
        private long currentStart;

        Aggregator(String id, String name, long interval, int capacity)
        {
            this.id = id;
            this.name = name;
            this.interval = interval;
            this.capacity = capacity;
        }

        /** Called with the series' lock held. */
        void add(long time, double figure)
        {
            long start = time - time % interval;
            if (current != null && start > currentStart)
                close();
            if (current == null)
            {
                current = new AggregatePackage();
                currentStart = start;
            }
            // a late value (an earlier period than the open one) counts in the open period
            current.update(figure);
        }

        /** Called with the series' lock held. */
        void cycle(long now)
        {
            if (current != null && now - now % interval > currentStart)
                close();
        }

        private void close()
        {
            points.add(new Point(currentStart, current));
            if (points.size() > capacity)
                points.removeFirst();
            current = null;
        }

        @Override
        public String getId()
        {
            return id;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public long getUpdateInterval()
        {
            return interval;
        }

        @Override
        public Series<?> getSeries()
        {
            return StoreSeries.this;
        }

        @Override
        public List<DataPoint> getDataPoints()
        {
            synchronized (StoreSeries.this)
            {
                return new ArrayList<DataPoint>(points);
            }
        }

        @Override
        public List<DataPoint> getDataPoints(int lastN)
        {
            synchronized (StoreSeries.this)
            {
                int from = Math.max(0, points.size() - Math.max(0, lastN));
                return new ArrayList<DataPoint>(points.subList(from, points.size()));
            }
        }

        @Override
        public List<DataPoint> getDataPoints(long since)
        {
            synchronized (StoreSeries.this)
            {
                List<DataPoint> recent = new ArrayList<>();
                for (Point point : points)
                    if (point.start >= since)
                        recent.add(point);
                return recent;
            }
        }

        @Override
        public void zero()
        {
            synchronized (StoreSeries.this)
            {
                points.clear();
                current = null;
            }
        }
    }

    private static final class Point implements SeriesAggregator.DataPoint
    {
        private final long start;
        private final AggregatePackage aggregate;

        Point(long start, AggregatePackage aggregate)
        {
            this.start = start;
            this.aggregate = aggregate;
        }

        @Override
        public long getTimestamp()
        {
            return start;
        }

        @Override
        public AggregatePackage getPoint()
        {
            return aggregate;
        }
    }
}
