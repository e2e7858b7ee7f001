/*
 * Tests the metTable page by calling it as an observer and reading its JSON sections. Data is
 * seeded in three ways: by serving a real HTTP request, by recording values straight into the
 * MetroStore, or by starting and finishing a transaction. The tests then check the raw table, the
 * details table in the top section's right column, and the clearTransit, clearMetro and calMetro
 * commands. One test unbinds the probe service by reflection and rebinds it in finally, so the
 * page is left as found.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.MetroStore;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.probi.IProbiInfomation;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class MetroTableTest
{
    /**
     * Series id where web requests served by the UI are kept; clearTransit is expected to empty
     * it.
     */
    private static final String HISTORY = "/transit/txntracker/WebRequest/history";

    @Test
    public void metTableListsTheRequestsThatTheWebUiServedWithTheProbeFigures() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        int port = Integer.parseInt(launcher.service(IConfiguration.class).getStringValue("org.osgi.service.http.port"));
        // This request through the real HTTP port gives the history series a WebRequest entry to
        // look for below.
        assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));
        JSONObject page = call("name", HISTORY, "type", "none");
        List<List<String>> values = rows(section(page, "agg_raw"));
        // Column 1 of the last raw row must describe the request just made, e.g. "WebRequest ...
        // /?p=versionInfo".
        String last = values.get(values.size() - 1).get(1);
        assertTrue(last, last.startsWith("WebRequest ") && last.contains("/?p=versionInfo"));
        List<List<String>> details = rows(details(page));
        // Row 1 of the details table is the Count figure, which must be positive after the
        // request.
        assertEquals("Count", details.get(1).get(0));
        assertTrue(details.toString(), Long.parseLong(details.get(1).get(1)) > 0);
    }

    @Test
    public void anAggregatorTypeShowsOneRowPerClosedPeriod() throws Exception
    {
        String id = "/test/metTable/aggregated";
        // Starts one hour back, rounded down to a whole minute, so the 5-second periods holding
        // the samples are long closed. For example, a now of 7,265,123 ms gives 3,665,123, which
        // rounds down to 3,660,000.
        long start = (System.currentTimeMillis() - 3600000) / 60000 * 60000;
        double[] values = {1, 2, 3, 10};
        long[] times = {start, start + 1000, start + 2000, start + 5000};
        // Samples at 0, 1 and 2 seconds fall in the first 5-second period; the one at 5 seconds
        // starts the next.
        for (int i = 0; i < values.length; i++)
            metro().record(id, times[i], values[i]);
        List<List<String>> rows = rows(section(call("name", id, "type", "5s"), "agg_raw"));
        // Exactly one row comes back, holding the first period's three samples. For 1, 2, 3 the
        // figures are min 1, max 3, count 3, sum 6, sum of squares 1+4+9 = 14 and mean 6/3 = 2,
        // read from cells 1 to 6.
        assertEquals(1, rows.size());
        // Min, Max, Count, Sum, SOS, Mean
        assertEquals("[1.0, 3.0, 3, 6.0, 14.0, 2.0]", rows.get(0).subList(1, 7).toString());
    }

    @Test
    public void clearTransitEmptiesTransactionSeriesAndClearMetroEveryOne() throws Exception
    {
        TransitRegistry transit = (TransitRegistry) TestHost.launcher().service(ITransit.class);
        // Starting and finishing a WebRequest transaction with status 200 puts an entry in the
        // history series, so clearTransit has something to remove.
        transit.finish(transit.start("WebRequest", "GET /clear", "http://localhost/clear", null, null), 200);
        String numeric = "/test/metTable/cleared";
        metro().record(numeric, System.currentTimeMillis(), 1);
        assertEquals("Transit has been cleared.", response(call("cmd", "clearTransit")).get("message"));
        // clearTransit empties the transaction history but leaves the plain series recorded above
        // with its one value; clearMetro then empties that one too.
        assertEquals(0, metro().getSeries(HISTORY).getDiscreteValues().size());
        assertEquals(1, metro().getSeries(numeric).getDiscreteValues().size());
        assertEquals("Metro has been cleared.", response(call("cmd", "clearMetro")).get("message"));
        assertEquals(0, metro().getSeries(numeric).getDiscreteValues().size());
    }

    @Test
    public void calMetroShowsTheDeepSizeOfTheStore() throws Exception
    {
        JSONObject page = call("cmd", "calMetro");
        String message = (String) response(page).get("message");
        // The size uses grouping commas and two decimals, e.g. "Metro Size: 1,234.56 MB". It must
        // not be zero, since the store holds data.
        assertTrue(message, message.matches("Metro Size: [0-9,]+\\.[0-9]{2} MB") && !message.equals("Metro Size: 0.00 MB"));
        List<List<String>> details = rows(details(page));
        // The same figure must appear in the details table as the Memory usage row.
        assertTrue(details.toString(), details.toString().contains("[Memory usage, " + message.substring("Metro Size: ".length()) + "]"));
    }

    /** The probe reference is optional and dynamic: while it is unbound the page still renders. */
    @Test
    public void withoutTheProbeThePageShowsTheStoreFigures() throws Exception
    {
        // page(...) answers the page object itself, so its bind and unbind methods can be invoked
        // directly.
        Object page = TestHost.launcher().page("metTable");
        IProbiInfomation probe = TestHost.launcher().service(IProbiInfomation.class);
        Method unbind = page.getClass().getDeclaredMethod("unbindProbiInformation", IProbiInfomation.class);
        Method bind = page.getClass().getDeclaredMethod("bindProbiInformation", IProbiInfomation.class);
        // The methods may not be public, so setAccessible lets invoke reach them.
        unbind.setAccessible(true);
        bind.setAccessible(true);
        unbind.invoke(page, probe);
        try
        {
            // Without the probe, the details table starts with the Metro Information row.
            assertEquals("Metro Information", rows(details(call())).get(0).get(0));
        }
        finally
        {
            // Rebinding in finally restores the probe even when the assertion fails.
            bind.invoke(page, probe);
        }
    }

    private static MetroStore metro() throws Exception
    {
        return (MetroStore) TestHost.launcher().service(IMetroService.class);
    }

    /**
     * Calls metTable as an observer with name/value pairs, e.g. "cmd", "clearMetro", and parses
     * the answer.
     */
    private static JSONObject call(String... parameters) throws Exception
    {
        return (JSONObject) JSONValue.parse(TestHost.launcher().call("metTable", "observer", parameters));
    }

    private static JSONObject response(JSONObject page)
    {
        return (JSONObject) page.get("response");
    }

    private static JSONObject section(JSONObject page, String id)
    {
        // Answers the first section whose id matches, or null; a missing section then fails the
        // caller with a NullPointerException.
        for (Object section : (JSONArray) page.get("sections"))
            if (id.equals(((JSONObject) section).get("id")))
                return (JSONObject) section;
        return null;
    }

    /** The table of probe and store figures, in the right column of the top section. */
    private static JSONObject details(JSONObject page)
    {
        return (JSONObject) ((JSONArray) section(page, "top_col").get("right")).get(0);
    }

    private static List<List<String>> rows(JSONObject table)
    {
        List<List<String>> rows = new ArrayList<>();
        // Each cell value goes through String.valueOf, so a null value becomes "null" and numbers
        // are compared as text.
        for (Object row : (JSONArray) table.get("rows"))
        {
            List<String> cells = new ArrayList<>();
            for (Object cell : (JSONArray) ((JSONObject) row).get("cells"))
                cells.add(String.valueOf(((JSONObject) cell).get("value")));
            rows.add(cells);
        }
        return rows;
    }
}
