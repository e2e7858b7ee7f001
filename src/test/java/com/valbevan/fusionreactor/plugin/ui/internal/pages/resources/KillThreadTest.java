/*
 * Exercises the killThread page through TestHost's launcher, in name, force and fruid modes and
 * the all-requests kill, using threads that either end on interrupt (TraceThreadsTest.sleeper) or
 * ignore it (stubborn). Each call passes the page name, a role, then name/value pairs. Without
 * "confirm" the call only yields a confirmation page; with it the kill is carried out. Threads
 * that run a transaction register it before their helper returns, so transaction(thread) can look
 * it up and the tests can check that it finished and whether its extended metrics were inhibited.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class KillThreadTest
{
    /**
     * Starts a thread that ignores interrupts and only ends when stopped, running a transaction of
     * the flavour (unless null) meanwhile, which it finishes as it unwinds.
     */
    private static Thread stubborn(String name, String flavor) throws Exception
    {
        TransitRegistry transit = (TransitRegistry) TestHost.launcher().service(ITransit.class);
        // The latch opens only after the transaction has started, so by the time stubborn returns
        // the registry already holds it as the thread's active transaction.
        CountDownLatch running = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            BaseTransaction txn = flavor == null ? null : transit.start(flavor, name, null, null, null);
            try
            {
                running.countDown();
                // Each interrupt is swallowed and the sleep repeats, so a name-mode kill leaves
                // the thread running; only something thrown out of the loop ends it, and the
                // finally then finishes the transaction with 500.
                while (true)
                    try
                    {
                        Thread.sleep(60000);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
            }
            finally
            {
                if (txn != null)
                    transit.finish(txn, 500);
            }
        }, name);
        thread.start();
        running.await();
        return thread;
    }

    private static BaseTransaction transaction(Thread thread) throws Exception
    {
        // Returns the transaction that the registry counts as active on that thread; the fruid and
        // all tests call it right after stubborn, whose latch makes sure it is already set.
        return TestHost.launcher().service(ITransit.class).getActiveMasterTransaction(thread);
    }

    @Test
    public void withoutConfirmOnlyAsks() throws Exception
    {
        Thread sleeper = TraceThreadsTest.sleeper("kill-ask", null);
        try
        {
            String id = String.valueOf(sleeper.getId());
            String page = TestHost.launcher().call("killThread", "manager", "mode", "name", "id", id);
            // Without confirm the page only names the thread and links to the same request with
            // confirm added.
            assertTrue(page, page.contains("kill-ask") && page.contains("killThread&confirm&mode=name&id=" + id));
            // After 200 ms the thread must still be TIMED_WAITING, which shows that the
            // unconfirmed call did not interrupt it.
            Thread.sleep(200);
            assertEquals(Thread.State.TIMED_WAITING, sleeper.getState());
        }
        finally
        {
            sleeper.interrupt();
        }
    }

    @Test
    public void nameInterruptsTheThreadAndOffersForce() throws Exception
    {
        Thread sleeper = TraceThreadsTest.sleeper("kill-name", null);
        String id = String.valueOf(sleeper.getId());
        String page = TestHost.launcher().call("killThread", "manager", "confirm", "", "mode", "name", "id", id);
        assertTrue(page, page.contains("The Thread has been interrupted.") && page.contains("killThread&mode=force&id=" + id));
        // The sleeper returns from sleep on the interrupt, so it should end well within the 5 s
        // join.
        sleeper.join(5000);
        assertFalse(sleeper.isAlive());
    }

    @Test
    public void forceStopsAThreadThatIgnoresInterrupts() throws Exception
    {
        Thread stubborn = stubborn("kill-force", null);
        String id = String.valueOf(stubborn.getId());
        TestHost.launcher().call("killThread", "manager", "confirm", "", "mode", "name", "id", id);
        // A name-mode kill only interrupts, so 300 ms later the stubborn thread is still alive and
        // force mode is needed.
        stubborn.join(300);
        assertTrue(stubborn.isAlive());
        String page = TestHost.launcher().call("killThread", "manager", "confirm", "", "mode", "force", "id", id);
        assertTrue(page, page.contains("The Thread has been stopped."));
        stubborn.join(5000);
        assertFalse(stubborn.isAlive());
    }

    @Test
    public void fruidKillsTheRequestThroughTheGuard() throws Exception
    {
        Thread request = stubborn("kill-fruid", "KillFruid");
        BaseTransaction txn = transaction(request);
        // fruid mode takes the transaction id, not the thread id.
        String page = TestHost.launcher().call("killThread", "manager", "confirm", "", "mode", "fruid", "id", String.valueOf(txn.getTransactionId()));
        assertTrue(page, page.contains("We have killed the request transaction."));
        request.join(5000);
        // The thread's finally finished the transaction; without exempt its extended metrics stay
        // uninhibited.
        assertTrue(txn.isFinished());
        assertFalse(txn._getInhibitExtendedMetrics());
    }

    @Test
    public void allKillsEveryRequestOfTheFlavourAndExemptsThem() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        Thread first = stubborn("kill-all-1", "KillAll");
        Thread second = stubborn("kill-all-2", "KillAll");
        Thread other = TraceThreadsTest.sleeper("kill-all-other", "KillOther");
        BaseTransaction a = transaction(first);
        BaseTransaction b = transaction(second);
        try
        {
            // Without confirm, all mode counts the running transactions of the flavour, 2 here,
            // and its confirm link carries id=null because no id was given.
            String ask = launcher.call("killThread", "administrator", "mode", "all", "flavor", "KillAll");
            assertTrue(ask, ask.contains("This will kill all 2 requests.") && ask.contains("&confirm&mode=all&id=null&flavor=KillAll"));
            String page = launcher.call("killThread", "administrator", "confirm", "", "mode", "all", "flavor", "KillAll", "exempt", "on");
            assertTrue(page, page.contains("All requests killed!"));
            first.join(5000);
            second.join(5000);
            assertTrue(a.isFinished() && b.isFinished());
            // exempt=on marks each killed transaction to inhibit extended metrics, and the
            // KillOther sleeper stays alive, so only the named flavour is killed.
            assertTrue(a._getInhibitExtendedMetrics() && b._getInhibitExtendedMetrics());
            assertTrue(other.isAlive());
        }
        finally
        {
            other.interrupt();
        }
    }
}
