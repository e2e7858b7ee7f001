/*
 * Stand-in for the host's transaction registry (ITransit): transactions of any flavour
 * (WebRequest, JDBCRequest, ...), running and finished (a bounded history), the flavours "Root
 * Transactions" (the masters of every flavour) and "All Transactions" (all of them), and the
 * /transit/txntracker/<flavour>/... series of the metrics store that follow them. The launcher,
 * the web UI stand-in and tests start and finish transactions through start/finish; the sampler
 * calls sample each second for the per-second series.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

public class TransitRegistry implements ITransit
{
    /** Query flags: running, finished (history), sub-transactions too, nascent. */
    public static final short RUNNING = 0x01, FINISHED = 0x02, CHILDREN = 0x04, NASCENT = 0x08;
    /** The flavours that stand for the masters of every flavour, and for every transaction. */
    public static final String ROOT_FLAVOR = "Root Transactions", ALL_FLAVOR = "All Transactions";
    /** The root of the series that follow the transactions of each flavour. */
    public static final String TRACKER = "/transit/txntracker/";
    /** The root of the series of finished web requests by status code. */
    public static final String STATUS_CODES = "/transit/global/WebTransactions/statuscode/";
    /** How many finished transactions getTransaction still finds. */
    private static final int HISTORY = 1000;
    /** The slow threshold (s) when the configuration has none. */
    private static final long DEFAULT_SLOW_SECONDS = 8;

    private final MetroStore metro;
    /** May be null: the default slow threshold applies. */
    private final IConfiguration config;
    private final TransitRenderers.TransactionRenderer renderer = new TransitRenderers.TransactionRenderer();
    private final TransitRenderers.LockRenderer lockRenderer = new TransitRenderers.LockRenderer();
    private long lastId;
    private final Map<String, Long> lastFlavorIds = new HashMap<>();
    private final Map<String, ApplicationName> applications = new HashMap<>();
    private final Map<Long, RegistryTransaction> running = new LinkedHashMap<>();
    private final Map<Long, RegistryTransaction> finished = new LinkedHashMap<Long, RegistryTransaction>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, RegistryTransaction> eldest)
        {
            return size() > HISTORY;
        }
    };
    /** Per flavour, since the last sample: finished count, their time, error count, their time. */
    private final Map<String, long[]> lastSecond = new LinkedHashMap<>();

    public TransitRegistry(MetroStore metro, IConfiguration config)
    {
        this.metro = metro;
        this.config = config;
        describeTransactionSeries(ROOT_FLAVOR);
        describeTransactionSeries(ALL_FLAVOR);
        // the host tracks its built-in flavours from the start, before their first transaction
        for (String flavor : new String[] {"WebRequest", "JDBCRequest"})
        {
            lastSecond.put(flavor, new long[4]);
            describeFlavor(flavor);
        }
    }

    /** Starts a running transaction; a null thread is the current one, a null parent makes a master. */
    public BaseTransaction start(String flavor, String description, String url, Thread thread, BaseTransaction parent)
    {
        return start(flavor, null, description, url, thread, parent);
    }

    public BaseTransaction start(String flavor, String subFlavour, String description, String url, Thread thread, BaseTransaction parent)
    {
        return create(flavor, subFlavour, description, url, thread, parent, ETransactionStatus.RUNNING);
    }

    /** A nascent master transaction: queued, not yet started; begin starts it. */
    public BaseTransaction enqueue(String flavor, String description, String url, Thread thread)
    {
        return create(flavor, null, description, url, thread, null, ETransactionStatus.NASCENT);
    }

    public void begin(BaseTransaction nascent)
    {
        ((RegistryTransaction) nascent).begin();
    }

    /**
     * Finishes a transaction with its status code (0: none; 500 and over is an error) and, unless
     * its metrics are inhibited, posts it into the series of its flavour.
     */
    public void finish(BaseTransaction transaction, int statusCode)
    {
        RegistryTransaction txn = (RegistryTransaction) transaction;
        synchronized (this)
        {
            if (running.remove(txn.getTransactionId()) == null)
                return;
            txn.end(statusCode);
            finished.put(txn.getTransactionId(), txn);
            if (txn._getInhibitExtendedMetrics())
                return;
            long[] second = lastSecond.get(txn.getFlavor());
            second[0]++;
            second[1] += txn.getDuration();
            if (statusCode >= 500)
            {
                second[2]++;
                second[3] += txn.getDuration();
            }
        }
        long end = txn.getEndTime();
        for (String flavor : new String[] {txn.getFlavor(), ALL_FLAVOR, txn.parent() == null ? ROOT_FLAVOR : null})
        {
            if (flavor == null)
                continue;
            String root = TRACKER + flavor;
            metro.post(root + "/history", end, txn);
            metro.post(root + "/slowest", end, txn);
            if (statusCode >= 500)
                metro.post(root + "/error", end, txn);
            if (txn.getDuration() >= slowThreshold())
                metro.post(root + "/slow", end, txn);
        }
        if ("WebRequest".equals(txn.getFlavor()) && statusCode > 0)
        {
            metro.describeTransactions(STATUS_CODES + statusCode, "Status Code " + statusCode, String.valueOf(statusCode),
                "Web requests that finished with status code " + statusCode, null);
            metro.post(STATUS_CODES + statusCode, end, txn);
        }
    }

    /** Links one transaction to another (e.g. work that it handed on). */
    public void link(BaseTransaction from, BaseTransaction to)
    {
        ((RegistryTransaction) from).addLink(to);
    }

    /**
     * Records the per-second series of every flavour seen: the running transactions (count and
     * mean time so far) and those that finished since the last sample (count and mean time, all
     * and errors).
     */
    public void sample(long now)
    {
        Map<String, long[]> figures = new LinkedHashMap<>();
        synchronized (this)
        {
            for (Map.Entry<String, long[]> entry : lastSecond.entrySet())
            {
                long[] second = entry.getValue();
                figures.put(entry.getKey(), new long[] {0, 0, second[0], second[1], second[2], second[3]});
                entry.setValue(new long[4]);
            }
            for (RegistryTransaction txn : running.values())
            {
                if (txn.getStatus() != ETransactionStatus.RUNNING)
                    continue;
                long[] flavour = figures.get(txn.getFlavor());
                flavour[0]++;
                flavour[1] += txn.getDuration();
            }
        }
        for (Map.Entry<String, long[]> entry : figures.entrySet())
        {
            String root = TRACKER + entry.getKey();
            long[] f = entry.getValue();
            metro.record(root + "/active/activity", now, f[0]);
            metro.record(root + "/active/time", now, mean(f[1], f[0]));
            metro.record(root + "/history/activity", now, f[2]);
            metro.record(root + "/history/time", now, mean(f[3], f[2]));
            metro.record(root + "/error/activity", now, f[4]);
            metro.record(root + "/error/time", now, mean(f[5], f[4]));
        }
    }

    private static double mean(long sum, long count)
    {
        return count == 0 ? 0 : (double) sum / count;
    }

    private long slowThreshold()
    {
        long seconds = DEFAULT_SLOW_SECONDS;
        if (config != null)
        {
            try
            {
                seconds = config.getLongValue("metrics.slow_threshold");
            }
            catch (RuntimeException e)
            {
                seconds = DEFAULT_SLOW_SECONDS;
            }
        }
        return seconds * 1000;
    }

    private BaseTransaction create(String flavor, String subFlavour, String description, String url, Thread thread,
        BaseTransaction parent, ETransactionStatus status)
    {
        if (parent != null && !(parent instanceof RegistryTransaction))
            throw new IllegalArgumentException("not a transaction of this registry: " + parent);
        RegistryTransaction txn;
        boolean newFlavor;
        synchronized (this)
        {
            newFlavor = !lastSecond.containsKey(flavor);
            if (newFlavor)
                lastSecond.put(flavor, new long[4]);
            Long lastFlavorId = lastFlavorIds.get(flavor);
            long flavorId = lastFlavorId == null ? 1 : lastFlavorId + 1;
            lastFlavorIds.put(flavor, flavorId);
            txn = new RegistryTransaction(++lastId, flavorId, flavor, subFlavour, description, url, application(url),
                (RegistryTransaction) parent, thread == null ? Thread.currentThread() : thread, status);
            running.put(txn.getTransactionId(), txn);
        }
        if (parent != null)
            ((RegistryTransaction) parent).addChild(txn);
        if (newFlavor)
            describeFlavor(flavor);
        return txn;
    }

    /**
     * The application of a URL: the first folder of its path ("/shop/cart" is "shop", "/index.html"
     * is "ROOT"); "Default" without a URL.
     */
    private synchronized ApplicationName application(String url)
    {
        String name = "Default";
        if (url != null)
        {
            String path = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "").replaceFirst("[?#].*$", "");
            int next = path.indexOf('/', 1);
            name = path.startsWith("/") && next > 1 ? path.substring(1, next) : "ROOT";
        }
        ApplicationName application = applications.get(name);
        if (application == null)
        {
            application = new Application(name);
            applications.put(name, application);
        }
        return application;
    }

    /** Static, as the series' other parts: a deep size of the metrics store stops at its own objects. */
    private static final class Application extends ApplicationName
    {
        private final String name;

        Application(String name)
        {
            this.name = name;
        }

        @Override
        public String getName()
        {
            return name;
        }
    }

    private void describeFlavor(String flavor)
    {
        String root = TRACKER + flavor;
        metro.describe(root + "/active/activity", flavor + " - #Active Requests (Count)", "Active",
            "Running " + flavor + " transactions", "", null);
        metro.describe(root + "/active/time", flavor + " - Active Request Time (ms)", "Active",
            "Mean time so far of the running " + flavor + " transactions", "ms", null);
        metro.describe(root + "/history/activity", flavor + " - #Finished Requests (per second)", "Finished",
            flavor + " transactions finished per second", "", null);
        metro.describe(root + "/history/time", flavor + " - Finished Request Time (ms)", "Finished",
            "Mean time of the " + flavor + " transactions finished in each second", "ms", null);
        metro.describe(root + "/error/activity", flavor + " - #Error Requests (per second)", "Errors",
            flavor + " transactions finished with an error per second", "", null);
        metro.describe(root + "/error/time", flavor + " - Error Request Time (ms)", "Errors",
            "Mean time of the " + flavor + " transactions finished with an error in each second", "ms", null);
        describeTransactionSeries(flavor);
    }

    private void describeTransactionSeries(String flavor)
    {
        String root = TRACKER + flavor;
        metro.describeTransactions(root + "/history", flavor + " - History", "History", "Finished " + flavor + " transactions", null);
        metro.describeTransactions(root + "/error", flavor + " - Errors", "Errors", flavor + " transactions finished with an error", null);
        metro.describeTransactions(root + "/slow", flavor + " - Slow", "Slow", flavor + " transactions over the slow threshold", null);
        metro.describeTransactions(root + "/slowest", flavor + " - Slowest", "Slowest", "The longest finished " + flavor + " transactions",
            BY_DURATION);
    }

    private static final Comparator<BaseTransaction> BY_DURATION = new Comparator<BaseTransaction>()
    {
        @Override
        public int compare(BaseTransaction a, BaseTransaction b)
        {
            return Long.compare(a.getDuration(), b.getDuration());
        }
    };

    @Override
    public List<BaseTransaction> query(String flavor, short flags)
    {
        List<BaseTransaction> found = new ArrayList<>();
        synchronized (this)
        {
            for (RegistryTransaction txn : running.values())
                if (selects(txn, flavor, flags))
                    found.add(txn);
            if ((flags & FINISHED) != 0)
                for (RegistryTransaction txn : finished.values())
                    if (selects(txn, flavor, flags))
                        found.add(txn);
        }
        return found;
    }

    private static boolean selects(RegistryTransaction txn, String flavor, short flags)
    {
        if (ROOT_FLAVOR.equals(flavor) && txn.parent() != null)
            return false;
        if (flavor != null && !ROOT_FLAVOR.equals(flavor) && !ALL_FLAVOR.equals(flavor) && !flavor.equals(txn.getFlavor()))
            return false;
        if (txn.parent() != null && (flags & CHILDREN) == 0)
            return false;
        ETransactionStatus status = txn.getStatus();
        return status == ETransactionStatus.FINISHED || (flags & (status == ETransactionStatus.NASCENT ? NASCENT : RUNNING)) != 0;
    }

    @Override
    public List<BaseTransaction> query(String flavor, short flags, Comparator<? super BaseTransaction> order,
        Predicate<? super BaseTransaction> filter)
    {
        List<BaseTransaction> found = query(flavor, flags);
        if (filter != null)
            for (int i = found.size() - 1; i >= 0; i--)
                if (!filter.test(found.get(i)))
                    found.remove(i);
        if (order != null)
            Collections.sort(found, order);
        return found;
    }

    @Override
    public synchronized BaseTransaction getTransaction(long id)
    {
        RegistryTransaction txn = running.get(id);
        return txn != null ? txn : finished.get(id);
    }

    @Override
    public BaseTransaction getActiveMasterTransaction()
    {
        return getActiveMasterTransaction(Thread.currentThread());
    }

    /** The latest started running master on the thread. */
    @Override
    public synchronized BaseTransaction getActiveMasterTransaction(Thread thread)
    {
        RegistryTransaction master = null;
        for (RegistryTransaction txn : running.values())
            if (txn.parent() == null && txn.getStatus() == ETransactionStatus.RUNNING && txn._getThread() == thread)
                master = txn;
        return master;
    }

    @Override
    public Set<String> getFlavors(short flags)
    {
        Set<String> flavors = new TreeSet<>();
        for (BaseTransaction txn : query(null, flags))
            flavors.add(txn.getFlavor());
        if (!flavors.isEmpty())
        {
            flavors.add(ROOT_FLAVOR);
            flavors.add(ALL_FLAVOR);
        }
        return flavors;
    }

    @Override
    public Set<String> getSubFlavors(short flags, String flavor)
    {
        Set<String> subFlavours = new TreeSet<>();
        for (BaseTransaction txn : query(flavor, flags))
            if (txn.getSubFlavour() != null)
                subFlavours.add(txn.getSubFlavour());
        return subFlavours;
    }

    /** One renderer serves every flavour and renderer name. */
    @Override
    public ITransactionRenderer getRenderer(String name)
    {
        return renderer;
    }

    @Override
    public ITransactionRenderer getRenderer(BaseTransaction transaction)
    {
        return renderer;
    }

    @Override
    public IContextRenderer getRenderer(Context context)
    {
        return context instanceof TransitRenderers.LockContext ? lockRenderer : null;
    }
}
