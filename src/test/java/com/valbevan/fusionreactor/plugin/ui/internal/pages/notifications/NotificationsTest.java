/*
 * Tests the notifications page against the host's notification service by swapping out its
 * registered list: the @Before copies and empties the list, then registers two test notifications,
 * old first and recent second, and the @After puts the original entries back. Each test calls the
 * page as observer with cmd parameters and reads the rows of its first section: each row's cell
 * values, and its cellClasses as the read state, "seen" for read and empty for unread. The tests
 * cover ordering and bulk actions, per-id toggle, markRead and delete with a TOC refresh event,
 * and a licence notification that licensing refuses to mark read.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class NotificationsTest
{
    /**
     * The service's own live list, reached through its registered field, so clearing it hides
     * every earlier notification from the page.
     */
    private List<INotification> registered;
    private final List<INotification> before = new ArrayList<>();
    private DefaultNotification old, recent;

    @Before
    public void registerTwo() throws Exception
    {
        registered = ((com.valbevan.fusionreactor.launcher.Notifications) TestHost.launcher().service(INotificationService.class)).registered;
        before.addAll(registered);
        registered.clear();
        old = new DefaultNotification("Old", "the first", (short) 1, true, source("test"));
        // Separates the two creations in time; the tests expect recent to be listed first.
        Thread.sleep(5);
        recent = new DefaultNotification("Recent", "<b>the second</b>", (short) 2, true, source("test"));
        TestHost.launcher().service(INotificationService.class).registerNotification(old);
        TestHost.launcher().service(INotificationService.class).registerNotification(recent);
    }

    @After
    public void restore()
    {
        registered.clear();
        registered.addAll(before);
    }

    @Test
    public void notificationsAreListedNewestFirstAndMarkedOrRemovedTogether() throws Exception
    {
        List<Map<?, ?>> rows = rows(call());
        assertEquals(2, rows.size());
        List<Object> first = cells(rows.get(0));
        // Cells 0, 2, 3 and 4 hold the source id, severity, title and text; severity 2 shows as
        // Error, and the HTML in the text comes back escaped.
        assertEquals(Arrays.asList("test", "Error", "Recent", "&lt;b&gt;the second&lt;/b&gt;"), Arrays.asList(first.get(0), first.get(2), first.get(3), first.get(4)));
        // Severity 1 shows as Warning.
        assertEquals(Arrays.asList("Warning", "Old"), cells(rows.get(1)).subList(2, 4));
        rows = rows(call("cmd", "markallread"));
        assertEquals("seen", rows.get(0).get("cellClasses"));
        assertEquals("seen", rows.get(1).get("cellClasses"));
        rows = rows(call("cmd", "markallunread"));
        assertEquals("", rows.get(0).get("cellClasses"));
        // removeall answers with the page, now with no rows.
        assertEquals(0, rows(call("cmd", "removeall")).size());
    }

    @Test
    public void oneNotificationIsToggledMarkedReadAndDeleted() throws Exception
    {
        // The page identifies a notification by its hashCode written as text.
        String id = String.valueOf(old.hashCode());
        // old is listed second, so its row is at index 1; each toggle flips its read state, seen
        // then unread.
        assertEquals("seen", rows(call("cmd", "toggle", "id", id)).get(1).get("cellClasses"));
        assertEquals("", rows(call("cmd", "toggle", "id", id)).get(1).get("cellClasses"));
        // markRead leaves the row seen.
        assertEquals("seen", rows(call("cmd", "markRead", "id", id)).get(1).get("cellClasses"));
        // an unknown id is ignored
        assertEquals(2, rows(call("cmd", "delete", "id", "12345")).size());
        // a delete asks the web UI to refresh its table of contents
        final CountDownLatch refreshed = new CountDownLatch(1);
        // The handler is registered for the tocRefreshEvent topic only, so just that event counts
        // down the latch.
        Hashtable<String, Object> topic = new Hashtable<>();
        topic.put(EventConstants.EVENT_TOPIC, "tocRefreshEvent");
        ServiceRegistration<EventHandler> handler = TestHost.launcher().context().registerService(EventHandler.class, new EventHandler()
        {
            public void handleEvent(Event event)
            {
                refreshed.countDown();
            }
        }, topic);
        try
        {
            List<Map<?, ?>> rows = rows(call("cmd", "delete", "id", id));
            assertEquals(1, rows.size());
            assertEquals("Recent", cells(rows.get(0)).get(3));
            // The event may arrive on another thread, so the test waits up to ten seconds for it.
            assertTrue(refreshed.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            // Unregistered even when an assertion fails, so no stray handler outlives the test.
            handler.unregister();
        }
    }

    @Test
    public void aLicenceNotificationStaysUnreadWhenLicensingRefuses() throws Exception
    {
        // Registered on top of the two from registerTwo.
        INotification licence = new Licensing();
        TestHost.launcher().service(INotificationService.class).registerNotification(licence);
        JSONObject answer = (JSONObject) JSONValue.parse(call("cmd", "toggle", "id", String.valueOf(licence.hashCode())));
        // The refusal comes back as a message quoting the notification's licensing id instead of
        // the page, for a single toggle as well as for markallread.
        assertEquals("No licence notification L-7", answer.get("message"));
        answer = (JSONObject) JSONValue.parse(call("cmd", "markallread"));
        assertEquals("No licence notification L-7", answer.get("message"));
        // Rows are matched by id, the hashCode as text, and the licence row must still be unread.
        for (Map<?, ?> row : rows(call()))
            if (row.get("id").equals(String.valueOf(licence.hashCode())))
                assertEquals("", row.get("cellClasses"));
    }

    private static String call(String... parameters) throws Exception
    {
        // Parameters are name, value pairs passed after the page id and role.
        return TestHost.launcher().call("notifications", "observer", parameters);
    }

    private static List<Map<?, ?>> rows(String page)
    {
        List<Map<?, ?>> rows = new ArrayList<>();
        // Takes the rows of the first section only; the casts throw if the page has no such
        // section.
        for (Object row : (List<?>) ((Map<?, ?>) ((List<?>) ((Map<?, ?>) JSONValue.parse(page)).get("sections")).get(0)).get("rows"))
            rows.add((Map<?, ?>) row);
        return rows;
    }

    private static List<Object> cells(Map<?, ?> row)
    {
        List<Object> values = new ArrayList<>();
        for (Object cell : (List<?>) row.get("cells"))
            values.add(((Map<?, ?>) cell).get("value"));
        return values;
    }

    private static INotificationSource source(final String id)
    {
        return new INotificationSource()
        {
            public String getID()
            {
                return id;
            }

            public String getName()
            {
                return id;
            }
        };
    }

    /** A notification that the licence service raised, which licensing must mark read. */
    private static class Licensing extends DefaultNotification
    {
        Licensing()
        {
            // Its source id is licenseService, unlike the "test" source of the other
            // notifications.
            super("Licence", "Licence expired", (short) 2, false, source("licenseService"));
        }

        @Override
        public String getLicensingId()
        {
            return "L-7";
        }
    }
}
