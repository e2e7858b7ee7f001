/*
 * Exercises the conventions page as an administrator. The send action must post an OSGi event on
 * the force-upload topic. The table action must list the configuration's property names, without
 * the key named secret, in the order requested. Event delivery is watched through a temporary
 * EventHandler that counts down a latch, and the listing is read from the first section's rows.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class ConventionsPageTest
{
    @Test
    public void sendPostsTheForceUploadEvent() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // OSGi EventAdmin posting is asynchronous, so the test waits on this latch for up to 10
        // seconds instead of checking right after the call.
        final CountDownLatch posted = new CountDownLatch(1);
        Hashtable<String, Object> topics = new Hashtable<>();
        topics.put(EventConstants.EVENT_TOPIC, "com/valbevan/conventions/forceupload");
        // The topic property limits the handler to events on that one topic, so unrelated events
        // cannot release the latch.
        ServiceRegistration<?> handler = launcher.context().registerService(EventHandler.class.getName(), (EventHandler) event -> posted.countDown(), topics);
        try
        {
            JSONObject answer = (JSONObject) JSONValue.parse(launcher.call("conventions", "administrator", "send", "1"));
            assertEquals("Success!", answer.get("title"));
            assertTrue(posted.await(10, TimeUnit.SECONDS));
        }
        finally
        {
            // Unregistering in finally keeps the handler from outliving the test even when the
            // wait times out.
            handler.unregister();
        }
    }

    @Test
    public void listsReactorConfLessTheSecretInTheOrderAsked() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        IConfiguration conf = launcher.service(IConfiguration.class);
        // Adds a key named secret so the listing can be checked for leaving it out.
        conf.setValue("secret", "hidden");
        try
        {
            // "desc:0" asks for column 0 descending. The expected list below is the same names
            // sorted case-insensitively and then reversed, so any other order fails the
            // comparison.
            List<String> names = names(launcher.call("conventions", "administrator", "order_tbl", "desc:0"));
            assertFalse(names.contains("secret"));
            // Every other property must appear: the row count is the property count less the one
            // hidden key.
            assertEquals(conf.getAsProperties().size() - 1, names.size());
            List<String> expected = new ArrayList<>(names);
            Collections.sort(expected, String.CASE_INSENSITIVE_ORDER);
            Collections.reverse(expected);
            assertEquals(expected, names);
        }
        finally
        {
            conf.setValue("secret", null);
        }
    }

    private static List<String> names(String page)
    {
        // Walks sections[0].rows[*].cells[0].value in the page JSON. Any other shape fails with a
        // ClassCastException or NullPointerException.
        JSONObject table = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(page)).get("sections")).get(0);
        List<String> names = new ArrayList<>();
        for (Object row : (JSONArray) table.get("rows"))
            names.add((String) ((JSONObject) ((JSONArray) ((JSONObject) row).get("cells")).get(0)).get("value"));
        return names;
    }
}
