/*
 * Tests the session metrics page against the live session tracker and configuration. Tests make
 * applications known to the tracker, send track, untrack, trackAll and untrackAll commands as a
 * manager, and check both the JSON list stored under "session.tracking.apps" and which table lists
 * each application. pageWhen polls, because the tracker records applications only periodically.
 * bind calls the page's bind and unbind methods by reflection to simulate services going away.
 * Each test restores the tracking list in finally.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.SessionTracker;
import com.valbevan.fusionreactor.osgi.ISessionTracker;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.lang.reflect.Method;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.junit.Test;

public class SessionMetricsTest
{
    /** The first cells (application names) of the table's rows. */
    private static String names(String page, String table)
    {
        // Each name is followed by ';', so a lookup for a name plus ';' cannot match a longer name
        // that merely starts with it.
        StringBuilder names = new StringBuilder();
        // TransitJson.rows yields each row of the named section as a list of cell strings.
        for (List<String> row : TransitJson.rows(TransitJson.section(page, table)))
            names.append(row.get(0)).append(';');
        return names.toString();
    }

    /** The page once the tracker has recorded the tracked applications (it does each second). */
    private static String pageWhen(String table, String name) throws Exception
    {
        String page = null;
        // Polls every 200 ms for up to 5 seconds. On timeout it returns the last page fetched, and
        // the caller's assertion then fails with that page as its message.
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(200))
        {
            page = TestHost.launcher().call("sessionMetrics", "observer");
            if (names(page, table).contains(name + ";"))
                break;
        }
        return page;
    }

    @Test
    public void trackAndUntrackMoveAnApplicationBetweenTheTables() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String before = conf.getStringValue("session.tracking.apps");
        SessionTracker tracker = (SessionTracker) TestHost.launcher().service(ISessionTracker.class);
        // created makes the application known to the tracker so it can be tracked. destroyed in
        // the finally block removes it again.
        tracker.created("/sessionshop");
        try
        {
            TestHost.launcher().call("sessionMetrics", "manager", "cmd", "track", "id", "/sessionshop");
            // The tracking list is stored as a JSON array string, for example ["/sessionshop"].
            assertTrue(((JSONArray) JSONValue.parse(conf.getStringValue("session.tracking.apps"))).contains("/sessionshop"));
            String tracked = pageWhen("trackedSession", "/sessionshop");
            assertTrue(tracked, names(tracked, "trackedSession").contains("/sessionshop;"));
            TestHost.launcher().call("sessionMetrics", "manager", "cmd", "untrack", "id", "/sessionshop");
            // Untracking restores the stored list to exactly its earlier string, for example "[]"
            // stays "[]".
            assertEquals(before, conf.getStringValue("session.tracking.apps"));
            // After untracking, the application is listed in the session_metrics table instead of
            // trackedSession.
            String untracked = pageWhen("session_metrics", "/sessionshop");
            assertTrue(untracked, names(untracked, "session_metrics").contains("/sessionshop;"));
        }
        finally
        {
            tracker.destroyed("/sessionshop");
            // Restored even if an assertion fails midway, since the configuration is shared.
            conf.setValue("session.tracking.apps", before);
        }
    }

    /** Calls the page's bind or unbind methods for the session tracker and the metrics service, as SCR does. */
    private static void bind(String prefix, ISessionTracker tracker, IMetroService metro) throws Exception
    {
        Object page = TestHost.launcher().page("sessionMetrics");
        // Method names are the prefix plus the service, for example "unbind" + "SessionTracker".
        // getDeclaredMethod searches only the page's own class. setAccessible allows calling the
        // method even if it is not public.
        Method method = page.getClass().getDeclaredMethod(prefix + "SessionTracker", ISessionTracker.class);
        method.setAccessible(true);
        method.invoke(page, tracker);
        method = page.getClass().getDeclaredMethod(prefix + "MetroService", IMetroService.class);
        method.setAccessible(true);
        method.invoke(page, metro);
    }

    @Test
    public void buildsThePageAndKeepsTheListWhileTheOptionalServicesAreUnbound() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String before = conf.getStringValue("session.tracking.apps");
        ISessionTracker tracker = TestHost.launcher().service(ISessionTracker.class);
        IMetroService metro = TestHost.launcher().service(IMetroService.class);
        // Unbinding happens before try, so finally rebinds the same two instances whatever the
        // outcome.
        bind("unbind", tracker, metro);
        try
        {
            // With both services unbound, trackAll must still render the total and graph sections
            // without failing.
            String page = TestHost.launcher().call("sessionMetrics", "manager", "cmd", "trackAll");
            assertTrue(page, page.contains("\"totalSession\"") && page.contains("\"session_graphs\""));
            // With the services unbound, trackAll leaves the stored list unchanged.
            assertEquals(before, conf.getStringValue("session.tracking.apps"));
        }
        finally
        {
            bind("bind", tracker, metro);
        }
    }

    @Test
    public void trackAllListsEveryApplicationAndUntrackAllNone() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String before = conf.getStringValue("session.tracking.apps");
        SessionTracker tracker = (SessionTracker) TestHost.launcher().service(ISessionTracker.class);
        // Even a rejected application must be included by trackAll, as the assertion below
        // requires.
        tracker.rejected("/sessionblog");
        try
        {
            TestHost.launcher().call("sessionMetrics", "manager", "cmd", "trackAll");
            JSONArray all = (JSONArray) JSONValue.parse(conf.getStringValue("session.tracking.apps"));
            // The list holds the "/total" entry alongside each known application.
            assertTrue(all.toString(), all.contains("/total") && all.contains("/sessionblog"));
            TestHost.launcher().call("sessionMetrics", "manager", "cmd", "untrackAll");
            // untrackAll stores an empty JSON array.
            assertEquals("[]", conf.getStringValue("session.tracking.apps"));
        }
        finally
        {
            conf.setValue("session.tracking.apps", before);
        }
    }
}
