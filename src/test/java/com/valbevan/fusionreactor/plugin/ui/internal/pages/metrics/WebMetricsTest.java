/*
 * Checks the webMetrics page and its config page through the test host: the default graph layout
 * and tables, which roles may configure, the garbage collection command, and saving and resetting
 * graph 5. The config test saves a changed graph and then restores the default, so later callers
 * see the original CPU graph again.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class WebMetricsTest
{
    /**
     * Full id of the total CPU series, used as a known series when saving a graph.
     */
    private static final String CPU = "/com/valbevan/fusionreactor/apm/cpu/all/total";

    @Test
    public void webMetricsLaysOutTheDefaultGraphsAndTheTables() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        TransitRegistry transit = (TransitRegistry) launcher.service(ITransit.class);
        // One finished JDBC transaction makes Total JDBC Queries at least 1, which the regex below
        // requires by forbidding a leading zero.
        transit.finish(transit.start("JDBCRequest", "select 1", null, null, null), 0);
        String page = launcher.call("webMetrics", "manager");
        // the default layout parses: all six graphs, the last one CPU with its maximum of 100
        assertTrue(page, page.contains(">WebRequest Activity<") && page.contains(">JDBC Activity<") && page.contains(">CPU (%)<"));
        assertTrue(page, page.contains("\"max\":100,") && page.contains("\"configurable\":\"?p=webMetricsConfig&gid=properties_key&id=\""));
        String cells = JmxPagesTest.cells(page);
        // The count may carry grouping commas, hence [0-9,]* after the first digit.
        assertTrue(cells, cells.matches(".*\\|Total JDBC Queries,[1-9][0-9,]*\\|.*") && cells.contains("|Queued Request Count (Due to Protection),0|"));
        // an observer may not configure the graphs
        assertTrue(!launcher.call("webMetrics", "observer").contains("webMetricsConfig"));
        // The web UI's port is read from the host configuration's HTTP service port setting.
        int port = Integer.parseInt(launcher.service(IConfiguration.class).getStringValue("org.osgi.service.http.port"));
        // The same page fetched over plain HTTP as administrator answers with status 403.
        assertTrue(TestHost.get(port, "p=webMetrics", "administrator").startsWith("403 "));
    }

    @Test
    public void gcReportsWhatItFreed() throws Exception
    {
        // cmd=gc answers with a title and message instead of the page.
        JSONObject answer = (JSONObject) JSONValue.parse(TestHost.launcher().call("webMetrics", "observer", "cmd", "gc"));
        assertEquals("Garbage Collection", answer.get("title"));
        // The freed amount is written with grouping commas and may be 0.
        assertTrue(answer.toString(), answer.get("message").toString().matches("Garbage collection ran, freeing an estimated [0-9,]+ bytes of memory\\."));
    }

    @Test
    public void webMetricsConfigSavesAGraphAndRestoresItsDefault() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // Graph 5 is the CPU graph in the default layout.
        String popup = launcher.call("webMetricsConfig", "manager", "id", "5");
        assertTrue(popup, popup.contains("\"type\":\"popup\"") && popup.contains("\"name\":\"graphName\"") && popup.contains("\"value\":\"CPU\""));
        // series fields come in any order and with gaps; an unknown series is kept as "Not Found"
        String saved = launcher.call("webMetricsConfig", "manager", "id", "5", "cmd", "save", "graphName", "Processor", "yAxisInterval", "",
            "series_7", "/no/such/series", "series_7_fillColor", "#102030", "series_2", CPU, "series_2_fillColor", "rgba(1,2,3,0.5)");
        // A save answers only with a redirect back to the metrics page.
        assertEquals("{\"redirect\":\"?p=webMetrics\"}", saved);
        String page = launcher.call("webMetrics", "manager");
        // Series are laid out by their number, so the CPU series (2) comes before the unknown one
        // (7), and the (%) suffix stays on the new name.
        assertTrue(page, page.contains(">Processor (%)<") && page.indexOf("all\\/total\"") < page.indexOf("\\/no\\/such\\/series\""));
        // The hex colour #102030 becomes rgba(16,32,48,1.0): 0x10, 0x20 and 0x30 are 16, 32 and
        // 48, with full opacity.
        assertTrue(page, page.contains("\"fillColor\":\"rgba(16,32,48,1.0)\"") && page.contains("is not found in metro"));
        // cmd=default drops the saved graph, so the default CPU graph comes back.
        launcher.call("webMetricsConfig", "manager", "id", "5", "cmd", "default");
        page = launcher.call("webMetrics", "manager");
        assertTrue(page, page.contains(">CPU (%)<") && !page.contains("Processor"));
    }
}
