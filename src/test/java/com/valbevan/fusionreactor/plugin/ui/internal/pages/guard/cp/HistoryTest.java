/*
 * Checks the "cphistory" page for a crash protection counter series given as "flavor". A
 * transaction is finished with status 503 and passed to the launcher's Guard under a counter name.
 * The page must then show its title, list the request and offer graphs of the counter and its
 * count. A counter with no events, or no flavor at all, gives "Series not found" and an empty
 * table.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;
import com.valbevan.fusionreactor.launcher.Guard;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.requests.TransitJson;

import org.junit.Test;

public class HistoryTest
{
    /**
     * The counter's series id, "/com/valbevan/fusionreactor/apm/Guard/Counter/" followed by the
     * name given to protect.
     */
    private static final String QUEUE_TIMEOUTS = "/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout";

    @Test
    public void cphistoryShowsTheProtectedRequestsOfTheCounterWithItsGraphs() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction rejected = transit.start("CPHistoryTest", "GET /cp/rejected", "http://127.0.0.1/cp/rejected", null, null);
        transit.finish(rejected, 503);
        ((Guard) TestHost.launcher().service(IFusionReactorGuard.class)).protect("MemoryProtection/QueueTimeout", rejected);
        String page = TestHost.launcher().call("cphistory", "observer", "flavor", QUEUE_TIMEOUTS);
        assertTrue(page, page.contains("\"title\":\"Memory Protection - Queue Timeout\""));
        // The table "__finished_requests__" must list the protected transaction's id.
        assertTrue(page, TransitJson.ids(page, "__finished_requests__").contains(String.valueOf(rejected.getTransactionId())));
        String graphs = TransitJson.section(page, "_status_codes_graphs_").toJSONString();
        // json-simple writes "/" as "\/" in its output, so the expected ids are escaped the same
        // way before matching.
        assertTrue(graphs, graphs.contains("\"id\":\"" + QUEUE_TIMEOUTS.replace("/", "\\/") + "\"")
            && graphs.contains("\"id\":\"" + (QUEUE_TIMEOUTS + "/count").replace("/", "\\/") + "\""));
        // the graphs ask for the 1s aggregator: its point of this second counts the event, once the second is over
        Thread.sleep(1100);
        // The graph id names the count series followed by "__1s__column", and "graph_g" places the
        // result under key "g".
        String activity = TestHost.launcher().call("gdp", "observer", "graph_g", QUEUE_TIMEOUTS + "/count__1s__column");
        // ",1.0]]" means the last point of the data holds 1.0, the single event recorded above.
        assertTrue(activity, activity.contains("\"id\":\"" + (QUEUE_TIMEOUTS + "/count").replace("/", "\\/") + "\"") && activity.contains(",1.0]]"));
    }

    @Test
    public void aCounterWithoutEventsSaysSo() throws Exception
    {
        // No event has been recorded for CPUProtection/Rejection in this test, so its series is
        // not expected to exist.
        String page = TestHost.launcher().call("cphistory", "observer", "flavor", "/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/Rejection");
        assertTrue(page, page.contains("\"title\":\"Series not found\""));
        assertEquals(0, TransitJson.rows(TransitJson.section(page, "__finished_requests__")).size());
        assertTrue(page, page.contains("No requests have triggered this type of protection."));
        // Leaving out "flavor" also gives "Series not found".
        String noFlavor = TestHost.launcher().call("cphistory", "observer");
        assertTrue(noFlavor, noFlavor.contains("\"title\":\"Series not found\""));
    }
}
