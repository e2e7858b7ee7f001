/*
 * Renders the threadList page through TestHost and checks its table: live threads by id with name
 * and state, ordering by the id column, role-dependent kill links and deadlock marking. The page
 * is JSON; rows() walks the whole document for objects with a "cells" key, cell() reads a cell's
 * value by column (0 id, 2 name, 3 state) and row() finds a thread's row by id. Threads a test
 * creates are released in a finally.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.json.simple.JSONValue;
import org.junit.Test;

public class ThreadListTest
{
    /** The rows of the thread table, in page order. */
    private static List<Map<?, ?>> rows(String page)
    {
        List<Map<?, ?>> rows = new ArrayList<>();
        collect(JSONValue.parse(page), rows);
        return rows;
    }

    private static void collect(Object json, List<Map<?, ?>> rows)
    {
        // json-simple builds objects as Maps and arrays as Lists, so this walk reaches every row;
        // a row's own contents are not searched further, and rows keep their order within their
        // array.
        if (json instanceof Map && ((Map<?, ?>) json).containsKey("cells"))
            rows.add((Map<?, ?>) json);
        else if (json instanceof Map)
            for (Object value : ((Map<?, ?>) json).values())
                collect(value, rows);
        else if (json instanceof List)
            for (Object value : (List<?>) json)
                collect(value, rows);
    }

    private static String cell(Map<?, ?> row, int index)
    {
        // Each cell value is cast to String; a non-string value would throw ClassCastException
        // here.
        return (String) ((Map<?, ?>) ((List<?>) row.get("cells")).get(index)).get("value");
    }

    private static Map<?, ?> row(String page, long id)
    {
        for (Map<?, ?> row : rows(page))
            if (cell(row, 0).equals(String.valueOf(id)))
                return row;
        // null when no row has that id in column 0.
        return null;
    }

    @Test
    public void listsEveryThreadWithItsStateInIdOrder() throws Exception
    {
        CountDownLatch release = new CountDownLatch(1);
        Thread waiter = new Thread(() -> {
            try
            {
                release.await();
            }
            catch (InterruptedException e)
            {
            }
        }, "list-waiter");
        waiter.start();
        // Polling until WAITING means the thread is parked on the latch when the page is rendered,
        // so its state cell is predictable.
        while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        try
        {
            String page = TestHost.launcher().call("threadList", "observer");
            Map<?, ?> row = row(page, waiter.getId());
            assertNotNull(page, row);
            assertEquals("list-waiter", cell(row, 2));
            assertTrue(cell(row, 3), cell(row, 3).contains("WAITING"));
            assertTrue(row.toString(), row.toString().contains("traceThread&id=" + waiter.getId()));
            assertNotNull(row(page, Thread.currentThread().getId()));

            List<Long> ascending = ids(page);
            assertTrue(ascending.size() > 2);
            // desc:0 sorts on column 0, the id, descending; the default is ascending, and the
            // strict comparisons below also require every id to be distinct.
            List<Long> descending = ids(TestHost.launcher().call("threadList", "observer", "order_thread_table", "desc:0"));
            for (int i = 1; i < ascending.size(); i++)
                assertTrue(ascending.get(i - 1) < ascending.get(i));
            for (int i = 1; i < descending.size(); i++)
                assertTrue(descending.get(i - 1) > descending.get(i));
        }
        finally
        {
            release.countDown();
        }
    }

    private static List<Long> ids(String page)
    {
        List<Long> ids = new ArrayList<>();
        for (Map<?, ?> row : rows(page))
            ids.add(Long.valueOf(cell(row, 0)));
        return ids;
    }

    @Test
    public void onlyManagersAndAboveGetTheKillAction() throws Exception
    {
        long id = Thread.currentThread().getId();
        String kill = "killThread&mode=name&id=" + id;
        // The same row, the test thread's, under three roles: only the observer's lacks the
        // name-mode kill link.
        assertFalse(row(TestHost.launcher().call("threadList", "observer"), id).toString().contains(kill));
        assertTrue(row(TestHost.launcher().call("threadList", "manager"), id).toString().contains(kill));
        assertTrue(row(TestHost.launcher().call("threadList", "administrator"), id).toString().contains(kill));
    }

    @Test
    public void deadlockedThreadsAreMarkedWhileHighlightingIsOn() throws Exception
    {
        ReentrantLock a = new ReentrantLock();
        ReentrantLock b = new ReentrantLock();
        // The latch makes each thread hold its first lock before trying the second; with the locks
        // taken in opposite orders a deadlock is then certain.
        CountDownLatch bothLocked = new CountDownLatch(2);
        Thread first = deadlocker(a, b, bothLocked, "deadlock-1");
        Thread second = deadlocker(b, a, bothLocked, "deadlock-2");
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        try
        {
            // The thread MXBean returns null while no deadlock exists, so this waits until it
            // reports one.
            while (ManagementFactory.getThreadMXBean().findDeadlockedThreads() == null)
                Thread.sleep(10);
            Map<?, ?> row = row(TestHost.launcher().call("threadList", "observer"), first.getId());
            // Deadlocked rows get rowClass "error", while an ordinary thread's row has no rowClass
            // at all.
            assertEquals("error", row.get("rowClass"));
            assertTrue(cell(row, 3), cell(row, 3).contains("DEADLOCKED"));
            assertNull(row(TestHost.launcher().call("threadList", "observer"), Thread.currentThread().getId()).get("rowClass"));

            // With highlighting off the DEADLOCKED marking disappears though the threads are still
            // deadlocked.
            conf.setValue("threads.deadlock.highlighting", "false");
            row = row(TestHost.launcher().call("threadList", "observer"), second.getId());
            assertFalse(cell(row, 3), cell(row, 3).contains("DEADLOCKED"));
        }
        finally
        {
            // Setting highlighting back to true keeps later tests unaffected; the interrupts then
            // break the deadlock.
            conf.setValue("threads.deadlock.highlighting", "true");
            first.interrupt();
            second.interrupt();
            first.join(5000);
            second.join(5000);
        }
    }

    /** A thread that takes one lock, waits until both threads hold theirs, then waits (interruptibly) for the other. */
    static Thread deadlocker(ReentrantLock mine, ReentrantLock other, CountDownLatch bothLocked, String name)
    {
        Thread thread = new Thread(() -> {
            mine.lock();
            try
            {
                bothLocked.countDown();
                bothLocked.await();
                // lockInterruptibly lets an interrupt end the wait; plain lock() would ignore it
                // and the threads could never be released.
                other.lockInterruptibly();
            }
            catch (InterruptedException e)
            {
            }
            finally
            {
                // unlock runs on every path, so the interrupted thread gives its lock back before
                // ending.
                mine.unlock();
            }
        }, name);
        thread.start();
        return thread;
    }
}
