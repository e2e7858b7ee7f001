package com.valbevan.fusionreactor.plugin.ui.internal.pages.jdbc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.requests.TransitJson;

import java.util.List;

import org.junit.Test;

public class JDBCPagesTest
{
    private static String id(BaseTransaction txn)
    {
        // Ids in the tables are compared as their decimal text.
        return String.valueOf(txn.getTransactionId());
    }

    private static List<String> ids(String pageId, String table, String... parameters) throws Exception
    {
        // Calls the page as "observer" and returns the transaction ids listed in the named table.
        return TransitJson.ids(TestHost.launcher().call(pageId, "observer", parameters), table);
    }

    private static BaseTransaction query(String sql, int status) throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        // The SQL is passed as the transaction's description, with no URL. The status given to
        // finish decides whether it counts as failed.
        BaseTransaction txn = transit.start("JDBCRequest", sql, null, null, null);
        transit.finish(txn, status);
        return txn;
    }

    @Test
    public void runningJDBCListsTheRunningQueries() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        BaseTransaction running = transit.start("JDBCRequest", "select 1 from running_jdbc", null, null, null);
        try
        {
            String page = TestHost.launcher().call("runningJDBC", "observer", "flavor", "JDBCRequest");
            assertTrue(page, page.contains("\"title\":\"Running JDBC Transactions\""));
            assertTrue(page, TransitJson.ids(page, "__running_requests__").contains(id(running)));
        }
        finally
        {
            // Finishing in finally removes the query from the running list even when an assertion
            // fails.
            transit.finish(running, 0);
        }
    }

    @Test
    public void slowLongJDBCListsTheLongestQueries() throws Exception
    {
        BaseTransaction done = query("select 1 from longest_jdbc", 0);
        // "mode" "longest" selects the longest-running queries from the finished ones.
        assertTrue(ids("slowLongJDBC", "__finished_requests__", "flavor", "JDBCRequest", "mode", "longest").contains(id(done)));
    }

    @Test
    public void historyJDBCListsTheFinishedQueriesObfuscatedWhenSet() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        BaseTransaction done = query("select name from history_jdbc where id = 42", 0);
        conf.setValue("jdbc.txn.obfuscate", "true");
        try
        {
            String page = TestHost.launcher().call("historyJDBC", "observer", "flavor", "JDBCRequest");
            assertTrue(page, TransitJson.ids(page, "__finished_requests__").contains(id(done)));
            assertTrue(page, page.contains("select name from history_jdbc where id = ?"));
        }
        finally
        {
            // The setting is put back so later tests see the SQL unchanged.
            conf.setValue("jdbc.txn.obfuscate", "false");
        }
    }

    @Test
    public void errorsJDBCListsOnlyTheFailedQueries() throws Exception
    {
        BaseTransaction failed = query("select 1 from errors_jdbc_failed", 500);
        BaseTransaction ok = query("select 1 from errors_jdbc_ok", 0);
        List<String> ids = ids("errorsJDBC", "__finished_requests__", "flavor", "JDBCRequest");
        assertTrue(ids.toString(), ids.contains(id(failed)));
        // Status 500 counts as a failure and status 0 does not.
        assertFalse(ids.toString(), ids.contains(id(ok)));
    }
}
