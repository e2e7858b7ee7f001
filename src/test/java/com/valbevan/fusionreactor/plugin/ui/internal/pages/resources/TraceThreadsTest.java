/*
 * Covers the traceThread page: a dump of all threads, one thread by id, and the threads running
 * transactions of a flavour. sleeper() supplies threads parked in Thread.sleep, optionally inside
 * a transaction, and KillThreadTest reuses it. Each test interrupts its sleepers in a finally,
 * which ends them and finishes any transaction they run.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class TraceThreadsTest
{
    /** Starts a thread that sleeps until interrupted, running a transaction of the flavour (unless null) meanwhile. */
    static Thread sleeper(String name, String flavor) throws Exception
    {
        TransitRegistry transit = (TransitRegistry) TestHost.launcher().service(ITransit.class);
        CountDownLatch running = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            // The transaction starts before the latch opens, so the caller can find it as soon as
            // sleeper returns.
            BaseTransaction txn = flavor == null ? null : transit.start(flavor, name, null, null, null);
            running.countDown();
            try
            {
                Thread.sleep(60000);
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                if (txn != null)
                    transit.finish(txn, 0);
            }
        }, name);
        thread.start();
        running.await();
        // Waiting for TIMED_WAITING makes sure the thread is inside Thread.sleep, so its state and
        // stack frames in a dump are known.
        while (thread.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        return thread;
    }

    @Test
    public void tracesAllThreadsRichAndPlainAndLogsTheDump() throws Exception
    {
        Thread sleeper = sleeper("trace-all", null);
        StringBuilder logged = new StringBuilder();
        // Collects the message of each record logged to the stacktrace logger, so the test can
        // check what the page wrote to the log.
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                logged.append(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Logger.getLogger("stacktrace").addHandler(handler);
        try
        {
            String page = TestHost.launcher().call("traceThread", "observer");
            // The page holds a text entry and a plain entry for each thread, the former keyed
            // "<id>_text".
            assertTrue(page, page.contains("\"" + sleeper.getId() + "_text\"") && page.contains("_plain"));
            // Inside the JSON the dump line's quotes appear escaped as \", while the log checked
            // below holds them unescaped.
            assertTrue(page, page.contains("\\\"trace-all\\\" Id=" + sleeper.getId() + " TIMED_WAITING"));
            assertTrue(logged.toString(), logged.toString().contains("\"trace-all\" Id=" + sleeper.getId()));
            assertTrue(logged.toString(), logged.toString().contains("java.lang.Thread.sleep(Native Method)"));
        }
        finally
        {
            // Removing the handler keeps it from collecting records logged by later tests.
            Logger.getLogger("stacktrace").removeHandler(handler);
            sleeper.interrupt();
        }
    }

    @Test
    public void tracesOneThreadByIdWithActionsByRole() throws Exception
    {
        Thread one = sleeper("trace-one", null);
        Thread other = sleeper("trace-other", null);
        try
        {
            // The role picks the actions: only the administrator's page links to killThread, and
            // the manager's page has a link that the observer's lacks.
            String page = TestHost.launcher().call("traceThread", "administrator", "id", String.valueOf(one.getId()));
            assertTrue(page, page.contains("trace-one") && !page.contains("trace-other"));
            assertTrue(page, page.contains("killThread&mode=name&id=" + one.getId()));
            page = TestHost.launcher().call("traceThread", "manager", "id", String.valueOf(one.getId()));
            assertTrue(page, page.contains("trace-one") && !page.contains("killThread") && page.contains("decompileLink"));
            page = TestHost.launcher().call("traceThread", "observer", "id", String.valueOf(one.getId()));
            assertTrue(page, page.contains("trace-one") && !page.contains("decompileLink"));
        }
        finally
        {
            one.interrupt();
            other.interrupt();
        }
    }

    @Test
    public void tracesTheRunningRequestsOfAFlavour() throws Exception
    {
        Thread request = sleeper("trace-request", "TraceFlavour");
        Thread idle = sleeper("trace-idle", null);
        try
        {
            // requests=true with a flavour limits the dump to threads running a transaction of
            // that flavour, shown with a Request ID; the idle sleeper has none, so it is left out.
            String page = TestHost.launcher().call("traceThread", "observer", "requests", "true", "flavor", "TraceFlavour");
            assertTrue(page, page.contains("trace-request") && page.contains("Request ID"));
            assertFalse(page, page.contains("trace-idle"));
            // without a flavour, Refresh asks for none
            page = TestHost.launcher().call("traceThread", "observer", "requests", "true");
            assertTrue(page, page.contains("\"?p=traceThread&requests=true\""));
        }
        finally
        {
            request.interrupt();
            idle.interrupt();
        }
    }
}
