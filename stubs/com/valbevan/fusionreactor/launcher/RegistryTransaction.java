/*
 * Stand-in for the host's transactions: one transaction of the stand-in registry
 * (TransitRegistry), which alone changes its state.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.HeapSnapshot;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

final class RegistryTransaction extends BaseTransaction
{
    /** The context of the locks that the transaction's thread holds or waits for. */
    static final String TRANSIT_AUDIT = "TRANSIT_AUDIT";

    private final long id;
    private final long perFlavorId;
    private final String flavor;
    private final String subFlavour;
    private final String description;
    /** May be null (not a web request). */
    private final String url;
    private final ApplicationName application;
    private final RegistryTransaction parent;
    private final List<BaseTransaction> children = new ArrayList<>();
    private final List<BaseTransaction> links = new ArrayList<>();
    private final long threadId;
    private final String threadName;
    private final HeapSnapshot heapStart;
    private volatile Thread thread;
    private volatile ETransactionStatus status;
    private volatile long startTime;
    private volatile long endTime;
    private volatile int statusCode;
    private volatile boolean inhibited;

    RegistryTransaction(long id, long perFlavorId, String flavor, String subFlavour, String description, String url,
        ApplicationName application, RegistryTransaction parent, Thread thread, ETransactionStatus status)
    {
        this.id = id;
        this.perFlavorId = perFlavorId;
        this.flavor = flavor;
        this.subFlavour = subFlavour;
        this.description = description;
        this.url = url;
        this.application = application;
        this.parent = parent;
        this.thread = thread;
        this.threadId = thread.getId();
        this.threadName = thread.getName();
        this.status = status;
        this.startTime = System.currentTimeMillis();
        this.heapStart = heapNow();
    }

    private static HeapSnapshot heapNow()
    {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        final long used = heap.getUsed();
        final long max = heap.getMax() < 0 ? heap.getCommitted() : heap.getMax();
        return new HeapSnapshot()
        {
            @Override
            public int getUsedPercent()
            {
                return max <= 0 ? 0 : (int) Math.round(used * 100.0 / max);
            }

            @Override
            public long getUsed()
            {
                return used;
            }

            @Override
            public long getFree()
            {
                return max - used;
            }
        };
    }

    /** A nascent transaction starts now. */
    void begin()
    {
        startTime = System.currentTimeMillis();
        status = ETransactionStatus.RUNNING;
    }

    void end(int code)
    {
        statusCode = code;
        endTime = System.currentTimeMillis();
        status = ETransactionStatus.FINISHED;
        thread = null;
    }

    void addChild(BaseTransaction child)
    {
        synchronized (children)
        {
            children.add(child);
        }
    }

    void addLink(BaseTransaction link)
    {
        synchronized (links)
        {
            links.add(link);
        }
    }

    RegistryTransaction parent()
    {
        return parent;
    }

    int statusCode()
    {
        return statusCode;
    }

    String url()
    {
        return url;
    }

    @Override
    public long getTransactionId()
    {
        return id;
    }

    @Override
    public long getPerFlavorTransactionId()
    {
        return perFlavorId;
    }

    @Override
    public String getFullTransactionId()
    {
        return flavor + "/" + id;
    }

    @Override
    public String getFlavor()
    {
        return flavor;
    }

    @Override
    public String getSubFlavour()
    {
        return subFlavour;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public ApplicationName getApplicationName()
    {
        return application;
    }

    @Override
    public ETransactionStatus getStatus()
    {
        return status;
    }

    @Override
    public boolean isFinished()
    {
        return status == ETransactionStatus.FINISHED;
    }

    @Override
    public long getStartTime()
    {
        return startTime;
    }

    @Override
    public long getEndTime()
    {
        return endTime;
    }

    @Override
    public long getDuration()
    {
        return (isFinished() ? endTime : System.currentTimeMillis()) - startTime;
    }

    @Override
    public long getThreadId()
    {
        return threadId;
    }

    @Override
    public String getThreadName()
    {
        return threadName;
    }

    @Override
    public Thread _getThread()
    {
        return thread;
    }

    @Override
    public BaseTransaction _getMasterTransaction()
    {
        RegistryTransaction master = this;
        while (master.parent != null)
            master = master.parent;
        return master;
    }

    @Override
    public boolean hasChildren()
    {
        synchronized (children)
        {
            return !children.isEmpty();
        }
    }

    @Override
    public List<BaseTransaction> getDirectChildren()
    {
        synchronized (children)
        {
            return new ArrayList<>(children);
        }
    }

    @Override
    public List<BaseTransaction> getDirectLinks()
    {
        synchronized (links)
        {
            return new ArrayList<>(links);
        }
    }

    /** Only TRANSIT_AUDIT, and only while the transaction's thread runs it. */
    @Override
    public Context getContext(String name)
    {
        return TRANSIT_AUDIT.equals(name) && thread != null ? new TransitRenderers.LockContext(threadId) : null;
    }

    @Override
    public void _inhibitExtendedMetrics()
    {
        inhibited = true;
    }

    @Override
    public boolean _getInhibitExtendedMetrics()
    {
        return inhibited;
    }

    @Override
    public HeapSnapshot getGlobalHeapStart()
    {
        return heapStart;
    }

    /** UrlOrScriptName and QueryString of a transaction with a URL. */
    @Override
    public Object getProperty(String path) throws PathException
    {
        if (url != null)
        {
            int query = url.indexOf('?');
            if ("UrlOrScriptName".equals(path))
                return query < 0 ? url : url.substring(0, query);
            if ("QueryString".equals(path))
                return query < 0 ? "" : url.substring(query + 1);
        }
        throw new PathException();
    }

    @Override
    public String toString()
    {
        return flavor + " " + id + ": " + description + (isFinished() ? " (" + getDuration() + " ms)" : "");
    }
}
