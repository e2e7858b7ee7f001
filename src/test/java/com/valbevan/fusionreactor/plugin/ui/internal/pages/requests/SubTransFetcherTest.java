/*
 * Tests the kidsOf endpoint, which answers the child rows of a transaction as a JSON array. The
 * test builds a master with a running child that has a grandchild, a finished child, and a later
 * transaction linked to the master both ways. tree flattens the answer into strings such as "[r
 * [g], link l]" so that whole structures can be compared. By default only running children appear;
 * with active=false the finished child appears too. Unknown or childless ids get a text message
 * instead.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class SubTransFetcherTest
{
    /** Each row as its id, with "link " before a link, then its sub-rows and link rows in brackets. */
    private static List<String> tree(JSONArray rows)
    {
        List<String> tree = new ArrayList<>();
        for (Object each : rows)
        {
            JSONObject row = (JSONObject) each;
            // The id is the value of the second cell; other cells are ignored.
            String id = String.valueOf(((JSONObject) ((JSONArray) row.get("cells")).get(1)).get("value"));
            // Every row must carry both subRows and linkRows arrays, possibly empty. Sub-rows are
            // listed before link rows inside the brackets.
            List<String> below = tree((JSONArray) row.get("subRows"));
            below.addAll(tree((JSONArray) row.get("linkRows")));
            // For example, row 7 with sub-row 8 becomes "7 [8]", and a link row 9 without children
            // becomes "link 9".
            tree.add((Boolean.TRUE.equals(row.get("link")) ? "link " : "") + id + (below.isEmpty() ? "" : " " + below));
        }
        return tree;
    }

    @Test
    public void kidsOfListsTheChildrenAndLaterLinksAndActiveKeepsTheRunningOnes() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction master = transit.start("KidsTest", "master", null, null, null);
        BaseTransaction running = transit.start("KidsTest", "running child", null, null, master);
        BaseTransaction grandchild = transit.start("KidsTest", "grandchild", null, null, running);
        BaseTransaction done = transit.start("KidsTest", "finished child", null, null, master);
        transit.finish(done, 0);
        // The 2 ms pause makes the linked transaction start strictly after the finished child
        // ended.
        Thread.sleep(2);
        BaseTransaction later = transit.start("KidsTest", "handed on", null, null, null);
        transit.link(master, later);
        transit.link(later, master);
        try
        {
            String m = String.valueOf(master.getTransactionId()), r = String.valueOf(running.getTransactionId());
            String g = String.valueOf(grandchild.getTransactionId()), d = String.valueOf(done.getTransactionId());
            String l = String.valueOf(later.getTransactionId());
            JSONArray active = (JSONArray) JSONValue.parse(TestHost.launcher().call("kidsOf", "observer", "id", m));
            // With ids r=11, g=12 and l=14, for example, the expected text is "[11 [12], link
            // 14]"; the finished child is absent.
            assertEquals("[" + r + " [" + g + "], link " + l + "]", tree(active).toString());
            JSONArray all = (JSONArray) JSONValue.parse(TestHost.launcher().call("kidsOf", "observer", "id", m, "active", "false"));
            // With active=false the finished child d appears between the running child and the
            // link.
            assertEquals("[" + r + " [" + g + "], " + d + ", link " + l + "]", tree(all).toString());
        }
        finally
        {
            // The finished child is not finished again. The others are finished from the
            // grandchild upward.
            for (BaseTransaction txn : new BaseTransaction[] {grandchild, running, master, later})
                transit.finish(txn, 0);
        }
    }

    @Test
    public void kidsOfAnUnknownOrChildlessTransactionAnswersAMessage() throws Exception
    {
        // An id with no transaction in the registry gets this message.
        assertTrue(TestHost.launcher().call("kidsOf", "observer", "id", "987654321").contains("Transaction is no longer available."));
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction alone = transit.start("KidsTest", "alone", null, null, null);
        transit.finish(alone, 0);
        // A transaction that exists but has no children gets a different message.
        assertTrue(TestHost.launcher().call("kidsOf", "observer", "id", String.valueOf(alone.getTransactionId())).contains("No Children found."));
    }
}
