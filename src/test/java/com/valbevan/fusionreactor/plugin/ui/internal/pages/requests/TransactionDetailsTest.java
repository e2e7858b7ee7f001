/*
 * Tests the request details page. For a finished master with one child it expects a single summary
 * row showing the status, and a tab set with "main" selected. The first tab must hold a key/value
 * table that includes the URL, and a second table that links to the child's details. An unknown id
 * yields a not-found title.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class TransactionDetailsTest
{
    @Test
    public void detailsShowTheSummaryRowAndTheTabs() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction master = transit.start("DetailsTest", "GET /details/page", "http://127.0.0.1/details/page?x=1", null, null);
        BaseTransaction child = transit.start("DetailsTest", "details child", null, null, master);
        transit.finish(child, 0);
        // Finishing with 404 puts that status in the fifth cell of the summary row.
        transit.finish(master, 404);
        String page = TestHost.launcher().call("reqDetails", "observer", "id", String.valueOf(master.getTransactionId()));
        List<List<String>> summary = TransitJson.rows(TransitJson.section(page, "details_table"));
        assertEquals(1, summary.size());
        assertEquals("404", summary.get(0).get(4));
        JSONObject tabs = TransitJson.section(page, "details_tabs");
        assertEquals("main", tabs.get("selected"));
        // Within the first tab, section 0 is the key/value table and section 1 lists the
        // sub-transactions.
        JSONArray sections = (JSONArray) ((JSONObject) ((JSONArray) tabs.get("tabs")).get(0)).get("sections");
        assertTrue(page, TransitJson.rows((JSONObject) sections.get(0)).contains(Arrays.asList("URL", "http://127.0.0.1/details/page?x=1")));
        // The first cell of the sub-transaction row links to the child's own reqDetails page.
        assertTrue(page, TransitJson.rows((JSONObject) sections.get(1)).get(0).get(0).contains("reqDetails&id=" + child.getTransactionId()));
    }

    @Test
    public void anUnknownTransactionIsNotFound() throws Exception
    {
        // An id with no transaction in the registry.
        String page = TestHost.launcher().call("reqDetails", "observer", "id", "987654321");
        assertEquals("Transaction/Request not found!", ((JSONObject) JSONValue.parse(page)).get("title"));
    }
}
