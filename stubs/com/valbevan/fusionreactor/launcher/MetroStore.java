/*
 * Stand-in for the host's metrics store (IMetroService and IMetro): an in-memory registry of
 * series by id. The launcher and tests record values with record(id, time, value); the stand-in
 * transaction registry posts finished transactions into its transaction series.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class MetroStore implements IMetroService, IMetro
{
    /** How many recent values a numeric series keeps: the pages' last minute, of one value a second. */
    static final int NUMERIC_VALUES = 60;
    /** How many finished transactions a transaction series keeps. */
    static final int TRANSACTION_VALUES = 100;

    private final Map<String, StoreSeries<?>> series = new TreeMap<>();

    @Override
    public IMetro service()
    {
        return this;
    }

    @Override
    public synchronized Series<?> getSeries(String id)
    {
        return id == null ? null : series.get(id);
    }

    @Override
    public synchronized List<Series<?>> getSeries(Pattern pattern)
    {
        // the pattern matches the whole id or its tail: callers pass both full ids and their tails
        Pattern tail = Pattern.compile(".*(?:" + pattern.pattern() + ")", pattern.flags());
        List<Series<?>> found = new ArrayList<>();
        for (StoreSeries<?> one : series.values())
            if (tail.matcher(one.getId()).matches())
                found.add(one);
        return found;
    }

    @Override
    public synchronized List<Series<?>> getAllSeries()
    {
        return new ArrayList<Series<?>>(series.values());
    }

    /**
     * Records a value into the numeric series with this id, creating the series on first use
     * (named after its id until described).
     */
    public void record(String id, long time, double value)
    {
        numbers(id).post(time, value);
    }

    /** Removes the series with this id, if there is one. */
    public synchronized void remove(String id)
    {
        series.remove(id);
    }

    /**
     * Names a numeric series, creating it when new. A null max leaves the scale dynamic.
     */
    public void describe(String id, String name, String shortName, String description, String unit, Double max)
    {
        numbers(id).describe(name, shortName, description, unit, max);
    }

    /**
     * Names a transaction series, creating it when new. With a keep order, a full series drops
     * its least transaction by that order instead of its oldest.
     */
    void describeTransactions(String id, String name, String shortName, String description, Comparator<? super BaseTransaction> keep)
    {
        transactions(id, keep).describe(name, shortName, description, "ms", null);
    }

    /** Gives the series with this id (it must exist) an aggregator of one point a second, once. */
    void aggregateEachSecond(String id)
    {
        ((StoreSeries<?>) getSeries(id)).aggregate("1s", "1 Hour", 1000L, 3600);
    }

    /** Posts a finished transaction into the transaction series with this id, creating it on first use. */
    void post(String id, long time, BaseTransaction transaction)
    {
        transactions(id, null).post(time, transaction);
    }

    private synchronized StoreSeries.Numbers numbers(String id)
    {
        StoreSeries<?> one = series.get(id);
        if (one == null)
        {
            one = new StoreSeries.Numbers(id, NUMERIC_VALUES);
            series.put(id, one);
        }
        if (!(one instanceof StoreSeries.Numbers))
            throw new IllegalArgumentException(id + " is not a numeric series");
        return (StoreSeries.Numbers) one;
    }

    private synchronized StoreSeries.Transactions transactions(String id, Comparator<? super BaseTransaction> keep)
    {
        StoreSeries<?> one = series.get(id);
        if (one == null)
        {
            one = new StoreSeries.Transactions(id, TRANSACTION_VALUES, keep);
            series.put(id, one);
        }
        if (!(one instanceof StoreSeries.Transactions))
            throw new IllegalArgumentException(id + " is not a transaction series");
        return (StoreSeries.Transactions) one;
    }
}
