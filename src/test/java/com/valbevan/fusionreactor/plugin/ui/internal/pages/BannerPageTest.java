/*
 * Submits the banner form as an observer and checks two results. A notification with the given
 * title and message is registered with the notification service, and the page answered for the
 * submission shows INFO in its priority field, not the submitted WARN. The notification is found
 * by title and deregistered before the last assertion, so it does not stay registered after the
 * test.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.Notifications;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.junit.Test;

public class BannerPageTest
{
    @Test
    public void submitRegistersABannerNotification() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // The cast to Notifications exposes its registered list, which the loop below scans by
        // title.
        Notifications notifications = (Notifications) launcher.service(INotificationService.class);
        String page = launcher.call("banner", "observer", "submit", "true", "bannerTitle", "Maintenance", "bannerText", "Down at noon",
            "bannerPriority", "WARN");
        // The field comes back as INFO even though WARN was posted with the form.
        assertEquals("INFO", field(page, "bannerPriority").get("value"));
        INotification banner = null;
        // If several notifications share the title, the last one in the list is the one kept.
        for (INotification notification : notifications.registered)
            if ("Maintenance".equals(notification.getTitle()))
                banner = notification;
        assertNotNull(banner);
        notifications.deregisterNotification(banner);
        assertEquals("Down at noon", banner.getMessage());
    }
}
