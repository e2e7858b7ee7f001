/*
 * Tests how the history page filters and orders finished transactions. finished starts and
 * finishes one transaction with a given flavour, sub-flavour, URL and minimum duration. It then
 * pauses 2 ms, so successive transactions end at distinct times and newest-first order is fixed.
 * history calls the page as an observer and returns the ids in the finished-requests table. Each
 * test uses its own flavour so that other transactions stay out of its lists. The root test is the
 * exception and checks membership only.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TransactionHistoryTest
{
    private static String id(BaseTransaction txn)
    {
        return String.valueOf(txn.getTransactionId());
    }

    /** Starts and finishes a transaction of the flavour, taking at least the given time (ms), and ends before the next. */
    private static BaseTransaction finished(String flavor, String subFlavour, String url, long ms) throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        // This start overload takes six arguments: flavour, sub-flavour, the description "history
        // " plus the URL, the URL itself, and two nulls.
        BaseTransaction txn = transit.start(flavor, subFlavour, "history " + url, url, null, null);
        // Sleeping ms milliseconds makes the transaction last at least that long, which the
        // ordering test relies on.
        Thread.sleep(ms);
        transit.finish(txn, 200);
        Thread.sleep(2);
        return txn;
    }

    private static List<String> history(String... parameters) throws Exception
    {
        return TransitJson.ids(TestHost.launcher().call("history", "observer", parameters), "__finished_requests__");
    }

    @Test
    public void historyListsTheFinishedTransactionsOfTheFlavourNewestFirst() throws Exception
    {
        BaseTransaction first = finished("HistoryTest", null, null, 0);
        BaseTransaction second = finished("HistoryTest", null, null, 0);
        BaseTransaction running = TransitJson.transit().start("HistoryTest", "running", null, null, null);
        try
        {
            // Listed newest first, so second comes before first, and the still-running transaction
            // is left out.
            assertEquals(Arrays.asList(id(second), id(first)), history("flavor", "HistoryTest"));
        }
        finally
        {
            TransitJson.transit().finish(running, 0);
        }
    }

    @Test
    public void withoutAFlavourTheRootTransactionsOfEveryFlavourAreListed() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction master = transit.start("HistoryRootTest", "root", null, null, null);
        BaseTransaction child = transit.start("HistoryRootTest", "child", null, null, master);
        transit.finish(child, 0);
        transit.finish(master, 0);
        String page = TestHost.launcher().call("history", "observer");
        assertTrue(page, page.contains("\"title\":\"Transaction History: Root Transactions\""));
        List<String> ids = TransitJson.ids(page, "__finished_requests__");
        assertTrue(page, ids.contains(id(master)));
        // The child has a parent, so it is excluded even though it finished.
        assertFalse(page, ids.contains(id(child)));
    }

    @Test
    public void appKeepsTheTransactionsOfThatApplication() throws Exception
    {
        BaseTransaction shop = finished("HistoryAppTest", null, "http://127.0.0.1/histshop/cart", 0);
        BaseTransaction blog = finished("HistoryAppTest", null, "http://127.0.0.1/histblog/post", 0);
        // app keeps only the transaction whose URL path is under histshop. "All" removes the
        // filter, and the list stays newest first.
        assertEquals(Arrays.asList(id(shop)), history("flavor", "HistoryAppTest", "app", "histshop"));
        assertEquals(Arrays.asList(id(blog), id(shop)), history("flavor", "HistoryAppTest", "app", "All"));
    }

    @Test
    public void subFlavorKeepsThatSubFlavourAndOffersTheSubFlavours() throws Exception
    {
        BaseTransaction get = finished("HistorySubTest", "GET", null, 0);
        BaseTransaction post = finished("HistorySubTest", "POST", null, 0);
        BaseTransaction none = finished("HistorySubTest", null, null, 0);
        String page = TestHost.launcher().call("history", "observer", "flavor", "HistorySubTest", "subFlavor", "POST");
        assertEquals(Arrays.asList(id(post)), TransitJson.ids(page, "__finished_requests__"));
        // The page offers a flavour type selector that includes GET among its values.
        assertTrue(page, page.contains("\"name\":\"__flavor__type__selector__\"") && page.contains("\"value\":\"GET\""));
        // subFlavor "all" keeps every transaction, including the one with no sub-flavour, newest
        // first.
        assertEquals(Arrays.asList(id(none), id(post), id(get)), history("flavor", "HistorySubTest", "subFlavor", "all"));
    }

    @Test
    public void recentKeepsTheTransactionsThatEndedWithinTheWindow() throws Exception
    {
        finished("HistoryRecentTest", null, null, 0);
        // The 400 ms gap puts the first transaction outside the window requested with recent=200,
        // while the late one ends just before the query.
        Thread.sleep(400);
        BaseTransaction late = finished("HistoryRecentTest", null, null, 0);
        assertEquals(Arrays.asList(id(late)), history("flavor", "HistoryRecentTest", "recent", "200"));
    }

    @Test
    public void anOrderSortsTheTableByThatColumn() throws Exception
    {
        BaseTransaction slower = finished("HistoryOrderTest", null, null, 60);
        BaseTransaction faster = finished("HistoryOrderTest", null, null, 0);
        // "asc:5" sorts ascending on column 5. Here that puts the faster transaction before the
        // slower one.
        String page = TestHost.launcher().call("history", "observer", "flavor", "HistoryOrderTest", "order___finished_requests__", "asc:5");
        assertEquals(Arrays.asList(id(faster), id(slower)), TransitJson.ids(page, "__finished_requests__"));
        // The page reports the column it sorted by.
        assertTrue(page, page.contains("\"orderByColumn\":5"));
    }
}
