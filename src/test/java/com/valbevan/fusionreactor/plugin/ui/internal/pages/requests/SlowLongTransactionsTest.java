/*
 * Checks the slow and longest transaction views for a flavour used only here. With the slow
 * threshold set to 0, every finished transaction counts as slow. The test leaves one transaction
 * running and finishes a quick one and a slower one. It then expects the running table plus the
 * finished table, slowest first, in the default mode, and only the finished table in longest mode.
 * The threshold is restored and the running transaction finished in finally.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.Arrays;

import org.junit.Test;

public class SlowLongTransactionsTest
{
    @Test
    public void slowListsBothTablesAndLongestTheFinishedOnesByTime() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String threshold = conf.getStringValue("metrics.slow_threshold");
        TransitRegistry transit = TransitJson.transit();
        // A threshold of 0 lets even the quick transaction, finished at once, count as slow.
        conf.setValue("metrics.slow_threshold", "0");
        BaseTransaction running = transit.start("SlowLongTest", "still going", null, null, null);
        try
        {
            BaseTransaction quick = transit.start("SlowLongTest", "quick", null, null, null);
            transit.finish(quick, 0);
            BaseTransaction slow = transit.start("SlowLongTest", "slow", null, null, null);
            // The 30 ms pause makes slow outlast quick, which fixes the expected order slow then
            // quick.
            Thread.sleep(30);
            transit.finish(slow, 0);
            String id = String.valueOf(running.getTransactionId());
            String page = TestHost.launcher().call("slowLong", "observer", "flavor", "SlowLongTest");
            // Only the one running transaction of this flavour appears among running requests.
            assertEquals(Arrays.asList(id), TransitJson.ids(page, "__running_requests__"));
            assertEquals(Arrays.asList(String.valueOf(slow.getTransactionId()), String.valueOf(quick.getTransactionId())),
                TransitJson.ids(page, "__finished_requests__"));
            String longest = TestHost.launcher().call("slowLong", "observer", "flavor", "SlowLongTest", "mode", "longest");
            assertTrue(longest, longest.contains("\"title\":\"Longest Transactions: SlowLongTest\""));
            // Longest mode has no running-requests section, so section returns null.
            assertNull(TransitJson.section(longest, "__running_requests__"));
            assertEquals(String.valueOf(slow.getTransactionId()), TransitJson.ids(longest, "__finished_requests__").get(0));
        }
        finally
        {
            // Finished so that no transaction of this flavour stays running after the test.
            transit.finish(running, 0);
            conf.setValue("metrics.slow_threshold", threshold);
        }
    }
}
