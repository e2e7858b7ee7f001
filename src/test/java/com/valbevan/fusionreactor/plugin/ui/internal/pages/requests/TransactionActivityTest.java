/*
 * Tests the running-requests page, which shows memory details, the request queue and the running
 * transactions of a flavour. The first test starts one WebRequest and enqueues another, putting it
 * straight into the RequestQueue's queued collection. The page must list the queued one in the
 * queue table and only the started one among running requests. The second test checks that the
 * toggle switches the kidsOf links between active=true and active=false.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.launcher.RequestQueue;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Test;

public class TransactionActivityTest
{
    @Test
    public void runningShowsTheMemoryTheQueueAndTheRunningRequests() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        RequestQueue queue = (RequestQueue) TestHost.launcher().service(IFRRequestQueue.class);
        BaseTransaction running = transit.start("WebRequest", "GET /activity/run", "http://127.0.0.1/activity/run", null, null);
        // The enqueued transaction is not started. It is added to the queue's collection directly,
        // so the page sees it waiting.
        BaseTransaction queued = transit.enqueue("WebRequest", "GET /activity/wait", "http://127.0.0.1/activity/wait", null);
        queue.queued.add(queued);
        try
        {
            String page = TestHost.launcher().call("running", "observer", "flavor", "WebRequest");
            JSONObject memory = (JSONObject) TransitJson.section(page, "memory_details").get("values");
            assertTrue(page, memory.containsKey("usedMemoryPercent") && memory.containsKey("maxMemory"));
            List<List<String>> waiting = TransitJson.rows(TransitJson.section(page, "__request__queue"));
            assertEquals(1, waiting.size());
            // The fourth cell of a queue row holds the URL.
            assertEquals("http://127.0.0.1/activity/wait", waiting.get(0).get(3));
            List<String> ids = TransitJson.ids(page, "__running_requests__");
            assertTrue(page, ids.contains(String.valueOf(running.getTransactionId())));
            assertFalse(page, ids.contains(String.valueOf(queued.getTransactionId())));
        }
        finally
        {
            // The transaction leaves the queue first and is then begun, so it can be finished
            // below like the running one.
            queue.queued.remove(queued);
            transit.begin(queued);
            for (BaseTransaction txn : new BaseTransaction[] {queued, running})
            {
                txn._inhibitExtendedMetrics();
                transit.finish(txn, 200);
            }
        }
    }

    @Test
    public void toggleAllLinksARunningRowToAllItsSubTransactions() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction master = transit.start("ToggleTest", "toggle master", null, null, null);
        // The child is finished at once, while the master stays running so that it appears with a
        // kidsOf link.
        transit.finish(transit.start("ToggleTest", "toggle child", null, null, master), 0);
        try
        {
            String active = TestHost.launcher().call("running", "observer", "flavor", "ToggleTest");
            // By default the toggle is "active", and the row's link asks kidsOf for running
            // children only.
            assertTrue(active, active.contains("\"selected\":\"toggle_active\"") && active.contains("kidsOf&id=" + master.getTransactionId() + "&active=true"));
            String all = TestHost.launcher().call("running", "observer", "flavor", "ToggleTest", "toggle", "all");
            // toggle=all changes the link to active=false, which asks for finished children too.
            assertTrue(all, all.contains("\"selected\":\"toggle_all\"") && all.contains("kidsOf&id=" + master.getTransactionId() + "&active=false"));
        }
        finally
        {
            transit.finish(master, 0);
        }
    }
}
