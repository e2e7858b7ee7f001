/*
 * Drives the webDash page through the test host's launcher as administrator or observer and checks
 * its JSON text with substring and regex matches. A class-level setup finishes one WebRequest and
 * one JDBCRequest transaction before any test runs, so both transaction tiles have history. The
 * tests cover the default widgets and TOC entry, the protection tile's counters after guard calls,
 * configuring and saving widget 3, and the error messages of submit. The save test changes the
 * shared dashboard and sets widget 3 back to its heap flavour before it ends.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;
import com.valbevan.fusionreactor.launcher.Guard;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

public class WebDashboardTest
{
    @BeforeClass
    public static void finishATransactionOfEachFlavour() throws Exception
    {
        // the dashboard's tiles read the history of both flavours
        TransitRegistry transit = (TransitRegistry) TestHost.launcher().service(ITransit.class);
        transit.finish(transit.start("WebRequest", "GET /", "http://localhost/", null, null), 200);
        transit.finish(transit.start("JDBCRequest", "select 1", null, null, null), 0);
    }

    @Test
    public void webDashShowsTheDefaultWidgetsAndIsInTheTableOfContents() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // The administrator role gets the configurable link to widget 6; the observer call further
        // down must not.
        String page = launcher.call("webDash", "administrator");
        assertTrue(page, page.contains("\"title\":\"WebRequest Activity\"") && page.contains("\"title\":\"JDBCRequest Time\"")
            && page.contains("\"title\":\"Heap Memory\"") && page.contains("\"title\":\"Cpu Usage\"") && page.contains("\"configurable\":\"?p=webDash&config=6\""));
        // the up-time since the start, not the start time
        assertTrue(page, page.matches(".*\"Server Up-Time\",\"value\":\"([0-9]+ Minutes?, )?[0-9]+ Seconds?\".*"));
        // Without agg the selection is last_min; passing agg=1m selects last_hour, as the next
        // check shows.
        assertTrue(page, page.contains("\"selected\":\"last_min\""));
        // each transaction tile shows all six figures, each in its own slot
        for (String slot : new String[] {"topMid\":{\"label\":\"Request Load\"", "bottomMid\":{\"label\":\"Request Load Avg\"",
            "topRight\":{\"label\":\"Recent Slow\"", "bottomRight\":{\"label\":\"Total\""})
            assertEquals(slot, 2, page.split(Pattern.quote(slot), -1).length - 1);
        assertTrue(launcher.call("webDash", "observer", "agg", "1m").contains("\"selected\":\"last_hour\""));
        assertTrue(!launcher.call("webDash", "observer").contains("\"configurable\":\"?p=webDash"));
        String toc = "";
        // Concatenates the TOC JSON of every contributor, so the dashboard's entry is found
        // whichever contributor supplies it.
        for (ServiceReference<IUxTocContributor> reference : launcher.context().getServiceReferences(IUxTocContributor.class, null))
            toc += JSONValue.toJSONString(launcher.context().getService(reference).getTocContributions());
        assertTrue(toc, toc.contains("\"label\":\"WebDashboard\"") && toc.contains("\"link\":\"?p=webDash\""));
    }

    @Test
    public void theProtectionTileShowsEachCounterUnderItsLabel() throws Exception
    {
        TransitRegistry transit = (TransitRegistry) TestHost.launcher().service(ITransit.class);
        // The request is finished with status 503 and then passed to each guard counter.
        BaseTransaction aborted = transit.start("WebRequest", "GET /protected", "http://localhost/protected", null, null);
        transit.finish(aborted, 503);
        Guard guard = (Guard) TestHost.launcher().service(IFusionReactorGuard.class);
        // the timeout, memory and CPU counters count 1, 2 and 3
        String[] counters = {"RequestTimeoutProtection", "MemoryProtection", "CPUProtection"};
        for (int i = 0; i < counters.length; i++)
            for (int n = 0; n <= i; n++)
                guard.protect(counters[i], aborted);
        String page = TestHost.launcher().call("webDash", "observer");
        // Cuts the JSON from the protection tile's key up to the status_codes text, so the slot
        // checks cannot match another tile's slots.
        String tile = page.substring(page.indexOf("crash_protection_tile"), page.indexOf("status_codes"));
        // Nothing here hits the queue counter, so it must read 0.
        for (String slot : new String[] {"topMid\":{\"label\":\"Timeout\",\"value\":\"1\"", "topRight\":{\"label\":\"Memory\",\"value\":\"2\"",
            "bottomLeft\":{\"label\":\"CPU\",\"value\":\"3\"", "bottomRight\":{\"label\":\"Queue\",\"value\":\"0\""})
            assertTrue(tile, tile.contains(slot));
    }

    @Test
    public void aWidgetIsConfiguredAndSaved() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // The popup's form posts to the submit URL for the same id.
        String popup = launcher.call("webDash", "administrator", "config", "3");
        assertTrue(popup, popup.contains("\"name\":\"widgetType\"") && popup.contains("\"value\":\"Memory\"") && popup.contains("?p=webDash&submit&id=3"));
        // the Non-Heap flavour is the one that the Memory widget knows
        String flavours = launcher.call("webDash", "administrator", "config", "", "ajax", "Memory");
        assertTrue(flavours, flavours.contains("{\"value\":\"nonheap\",\"label\":\"Non-Heap\"}"));
        // Arguments are parameter name, value pairs; mode is sent empty and selectFlavor picks the
        // non-heap flavour.
        String saved = launcher.call("webDash", "administrator", "submit", "", "id", "3", "widgetType", "Memory", "selectFlavor", "nonheap", "mode", "");
        // The reply carries the redrawn graph, whose legend lists No Data followed by the two
        // non-heap series.
        assertTrue(saved, saved.contains("Graphs updated!") && saved.contains("\"legend\":[\"No Data\",\"Non-Heap - Allocated\",\"Non-Heap - Used\"]"));
        assertTrue(launcher.call("webDash", "observer").contains("\"title\":\"Nonheap Memory\""));
        // Saving the heap flavour again puts widget 3 back to the default title that the other
        // tests see.
        launcher.call("webDash", "administrator", "submit", "", "id", "3", "widgetType", "Memory", "selectFlavor", "heap", "mode", "");
        assertTrue(launcher.call("webDash", "observer").contains("\"title\":\"Heap Memory\""));
    }

    @Test
    public void aSubmitNeedsAKnownWidgetAndType() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // Id 9 has no widget, so the reply is the locate error even though Cpu is a widget type.
        JSONObject answer = (JSONObject) JSONValue.parse(launcher.call("webDash", "administrator", "submit", "", "id", "9", "widgetType", "Cpu"));
        assertEquals("Could not locate widget!", answer.get("message"));
        // Id 6 is the widget the default page offers to configure, so the failure can only come
        // from the type Clock.
        answer = (JSONObject) JSONValue.parse(launcher.call("webDash", "administrator", "submit", "", "id", "6", "widgetType", "Clock"));
        assertEquals("Unknown widget type!", answer.get("message"));
    }
}
