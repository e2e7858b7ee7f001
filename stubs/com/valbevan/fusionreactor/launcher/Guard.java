/*
 * Stand-in for the host's request guard: kills a running transaction by stopping its thread, so
 * that the request's own code unwinds (and finishes the transaction) as it would for any error.
 * The stand-in host runs no protection, so the protection events (a request aborted, rejected or
 * timed out in the queue) that the guard counts come from protect(counter, transaction): each goes
 * into the counter's transaction series /com/valbevan/fusionreactor/apm/Guard/Counter/<counter>
 * and counts 1 in its numeric series <counter>/count; both have the 1s aggregator that the
 * protection history graphs read.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;

public class Guard implements IFusionReactorGuard
{
    public static final String COUNTERS = "/com/valbevan/fusionreactor/apm/Guard/Counter/";

    private final MetroStore metro;

    public Guard(MetroStore metro)
    {
        this.metro = metro;
    }

    /**
     * Records a protection event of this counter (e.g. "RequestQuantityProtection/Rejection") on
     * the transaction. The series are named after the counter ("Request Quantity Protection -
     * Rejection").
     */
    public void protect(String counter, BaseTransaction transaction)
    {
        String id = COUNTERS + counter;
        String name = counter.replaceAll("([a-z])([A-Z])", "$1 $2").replace("/", " - ");
        long now = System.currentTimeMillis();
        metro.describeTransactions(id, name, counter.substring(counter.lastIndexOf('/') + 1), "Requests that " + name + " acted on", null);
        metro.aggregateEachSecond(id);
        metro.post(id, now, transaction);
        metro.describe(id + "/count", name + " (count)", "Count", "Requests that " + name + " acted on", "", null);
        metro.aggregateEachSecond(id + "/count");
        metro.record(id + "/count", now, 1);
    }

    @SuppressWarnings("deprecation")
    public boolean kill(BaseTransaction transaction)
    {
        Thread thread = transaction._getThread();
        if (thread == null || transaction.isFinished())
            return false;
        try
        {
            thread.stop();
            return true;
        }
        catch (RuntimeException e)
        {
            // a security manager refuses, or the JDK no longer stops threads
            return false;
        }
    }
}
