package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import static com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class RequestSettingsTest
{
    @Test
    public void reloadObfuscatorPostsTheEventAndShowsTheNotice() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // The handler counts this latch down, so the test can wait for an event delivered on
        // another thread.
        final CountDownLatch posted = new CountDownLatch(1);
        Hashtable<String, Object> topics = new Hashtable<>();
        topics.put(EventConstants.EVENT_TOPIC, "obfuscationEvent");
        // The handler is registered before the page is called, so an event posted during the call
        // is not missed.
        ServiceRegistration<?> handler = launcher.context().registerService(EventHandler.class.getName(), (EventHandler) event -> posted.countDown(), topics);
        try
        {
            String plain = launcher.call("requestSettings", "manager");
            // Without the reload parameter the notice must be absent, which shows that the notice
            // comes from the reload.
            assertFalse(plain.contains("The Obfuscator has been refreshed"));
            String page = launcher.call("requestSettings", "manager", "reload.obfuscator", "true");
            // Waits up to ten seconds for the event and fails if none arrives.
            assertTrue(posted.await(10, TimeUnit.SECONDS));
            assertTrue(page.contains("The Obfuscator has been refreshed"));
            // The form field shows the value stored in the configuration.
            assertEquals(launcher.service(IConfiguration.class).getStringValue("request.obfuscate.variable"),
                field(page, "request__obfuscate__variable").get("value"));
        }
        finally
        {
            handler.unregister();
        }
    }

    @Test
    public void lockedFieldsFollowTheirSystemProperties() throws Exception
    {
        System.setProperty("fr.request.obfuscate.ip", "false");
        System.setProperty("fr.json.interposer.limit", "4096");
        try
        {
            String page = TestHost.launcher().call("requestSettings", "manager");
            assertEquals(true, field(page, "request__obfuscate__ip").get("disabled"));
            // A field whose property is not set stays editable.
            assertEquals(false, field(page, "request__obfuscate__parameters").get("disabled"));
            assertEquals("4096", field(page, "request__jsondata__limit").get("value"));
            assertEquals(true, field(page, "request__jsondata__limit").get("disabled"));
        }
        finally
        {
            // Cleared so later tests render these fields unlocked.
            System.clearProperty("fr.request.obfuscate.ip");
            System.clearProperty("fr.json.interposer.limit");
        }
    }
}
