package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Metro help contains util methods when dealing with metro and getting series from it
 */
public abstract class MetroHelper {
    private MetroHelper() {
    }

    private static IMetro metro;


    /**
     * The first successful lookup is cached and then returned for any bundle context. When no
     * IMetroService is registered, null is returned and nothing is cached.
     */
    public static IMetro getMetro(BundleContext bundleContext) {
        if (metro == null) {
            ServiceReference sRef = bundleContext.getServiceReference(IMetroService.class.getName());
            if (sRef == null) {
                return null;
            }
            metro = ((IMetroService)bundleContext.getService(sRef)).service();
        }
        return metro;
    }

    /**
     * Get the current average of the series for the given past period
     *
     * @param series the series
     * @param forLast the period in milliseconds
     * @return the mean value
     */
    public static float getCurrentAverage(NumericSeries series, long forLast) {

        // Averages the metrics newer than now minus forLast. An empty window gives 0 rather than
        // NaN.
        List<Metric<? extends Number>> metrics = series.getDiscreteValues(System.currentTimeMillis() - forLast);
        float sum = 0;
        long count = 0;
        for (Metric<? extends Number> metric : metrics) {
            sum += metric.getValue()
                    .floatValue();
            count++;
        }
        if (count == 0) {
            return 0;
        }
        return sum / count;
    }

    public static float getCurrentMax(NumericSeries series, long forLast) {
        List<Metric<? extends Number>> metrics;
        // A forLast of -1 means all retained values. The maximum starts at 0, so an empty window
        // or all-negative values give 0.
        if (forLast == -1) {
            metrics = series.getDiscreteValues();
        } else {
            metrics = series.getDiscreteValues(System.currentTimeMillis() - forLast);
        }
        float max = 0;
        for (Metric<? extends Number> metric : metrics) {
            max = Math.max(max, metric.getValue()
                    .floatValue());
        }
        return max;
    }

    public static float getCurrentMax(NumericSeries series) {
        return getCurrentMax(series, -1);

    }

    /**
     * look through all the series in metro for finished transaction flavours
     *
     * @return a map of finished transaction flavours as keys, title as value
     */
    public static Map<String, String> getAllFinishedTransactionFlavours(IMetro metro) {
        // Matches /transit/txntracker/<flavour>/active/activity, where the flavour is one path
        // segment without slashes.
        return getFinishedTransactionFlavours(metro, "^/transit/txntracker/[^/]*/active/activity$");
    }

    /**
     * look through all the series in metro for metrics
     *
     * @return a map of finished flavours as keys, title as value
     */
    public static Map<String, String> getFinishedTransactionFlavours(IMetro metro, String pattern) {
        // A null pattern matches every series. Key and value are both the series name with the " -
        // #Active Requests (Count)" suffix removed, so equal names collapse into one entry.
        List<Series<?>> series = metro.getSeries(Pattern.compile(pattern == null ? ".*" : pattern));
        Map<String, String> values = new HashMap<String, String>();

        for (Series match : series) {
            String name = match.getName()
                    .replace(" - #Active Requests (Count)", "");
            values.put(name, name);
        }
        return values;
    }


    /**
     * Get a {@link BaseTransaction} from the metro series for the given id
     *
     * @param id           id of the transaction
     * @param metroSeries the series to search
     * @return the {@link BaseTransaction} or null
     */
    public static BaseTransaction getTransactionFromSeries(long id, Series<?> metroSeries) {
        List<? extends Metric<?>> metrics = metroSeries.getDiscreteValues();

        for (Metric metric : metrics) {
            // Metrics whose value is not a BaseTransaction are skipped. The first id match wins,
            // and null is returned if there is none.
            if (!(metric.getValue() instanceof BaseTransaction)) {
                continue;
            }
            BaseTransaction transaction = (BaseTransaction)metric.getValue();
            if (transaction.getTransactionId() == id) {
                return transaction;
            }
        }

        return null;
    }

    /**
     * Count the slow transactions for a series, where slow transactions are ones that are over the threshold
     *
     * @param series the series with transaction metrics
     * @param threshold the transaction threshold
     * @param inLast the time period to use
     * @param transit the transit to query for further web request transactions
     * @return the count of transactions
     */
    public static long getSlowCount(Series<?> series, long threshold, long inLast, ITransit transit) {
        long count = 0;
        // Every value is cast to BaseTransaction, so the series must hold only transactions. A
        // transaction counts only when its duration is strictly greater than the threshold.
        for (Metric<?> metric : series.getDiscreteValues(System.currentTimeMillis() - inLast)) {
            BaseTransaction transaction = (BaseTransaction)metric.getValue();
            if (transaction.getDuration() > threshold) {
                count++;
            }
        }

        // WebRequest transactions from transit are added on top of the series count, using the
        // same threshold.
        short flags = 5;

        List<BaseTransaction> transactions = transit.query("WebRequest", flags);
        for (BaseTransaction transaction : transactions) {
            if (transaction.getDuration() > threshold) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mean of the positive samples since now minus since, rounded by Formatter.round. Zero and
     * negative samples are ignored, e.g. 0, 4, 6 give 5. A null series or no positive samples
     * gives 0.
     */
    public static double calculateMeanFromTimeAndActivity(NumericSeries time, long since) {
        double sum = 0;
        long count = 0;
        if (time == null)
            return sum;
        List<Metric<? extends Number>> timeValues = time.getDiscreteValues(System.currentTimeMillis() - since);

        for (Metric<? extends Number> metric : timeValues) {
            Number timeValue = metric.getValue();
            if (timeValue.doubleValue() > 0) {
                sum += timeValue.doubleValue();
                count++;
            }
        }

        if (count != 0)
            return Formatter.round(sum / count);

        return 0;
    }
}
