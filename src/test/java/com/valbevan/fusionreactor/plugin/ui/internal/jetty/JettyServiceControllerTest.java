/*
 * Checks the web server controller on the shared test host. The server serves on the configured
 * port and follows a port change. The legacy osgi/fr-osgi.conf is migrated so that only legacy.key
 * remains in the file. A start on a taken port reverts to the last good settings and raises a
 * notification. A disabled controller raises no plug-in errors when the start level changes, and a
 * page that throws leaves the server up with no notification. All tests share one launcher, so
 * each test that changes the port puts the original back in a finally block.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.Notifications;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.startlevel.FrameworkStartLevel;

public class JettyServiceControllerTest
{
    @Test
    public void startsFromReactorConfAndMovesWithThePort() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        IConfiguration conf = launcher.service(IConfiguration.class);
        int port = Integer.parseInt(conf.getStringValue("org.osgi.service.http.port"));
        // versionInfo needs no user, so a 200 shows the server is answering; TestHost.get retries
        // for up to ten seconds while the server starts.
        assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));

        int moved = TestHost.freePort();
        // After the port setting changes, get polls the new port until the server answers there.
        conf.setValue("org.osgi.service.http.port", String.valueOf(moved));
        try
        {
            assertTrue(TestHost.get(moved, "p=versionInfo", null).startsWith("200 "));
        }
        finally
        {
            // The later tests read the port from the configuration, so it has to be set back to
            // the original.
            conf.setValue("org.osgi.service.http.port", String.valueOf(port));
        }
        assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));
    }

    @Test
    public void migratesTheLegacyOsgiConf() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        IConfiguration conf = launcher.service(IConfiguration.class);
        // The migrated password reads back through getEncodedValue, while getStringValue gives
        // something other than the plain text.
        assertEquals("secret", conf.getEncodedValue("org.apache.felix.https.keystore.password"));
        assertFalse("secret".equals(conf.getStringValue("org.apache.felix.https.keystore.password")));
        Properties left = new Properties();
        try (FileInputStream in = new FileInputStream(new File(launcher.instance(), "osgi/fr-osgi.conf")))
        {
            left.load(in);
        }
        assertEquals("kept", left.getProperty("legacy.key"));
        // Only legacy.key is left in the file, since the password key was moved out of it.
        assertEquals(1, left.size());
        // the migration leaves the file closed
        String legacy = new File(launcher.instance(), "osgi/fr-osgi.conf").getCanonicalPath();
        // On Linux, /proc/self/fd holds one link per file this process has open, so no link
        // resolving to the conf file means no stream on it was left open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(legacy.equals(fd.getCanonicalPath()));
    }

    @Test
    public void aFailedStartFallsBackToTheLastGoodSettingsAndNotifies() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        IConfiguration conf = launcher.service(IConfiguration.class);
        Notifications notifications = (Notifications) launcher.service(INotificationService.class);
        int port = Integer.parseInt(conf.getStringValue("org.osgi.service.http.port"));
        assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));
        // Both sockets stay bound for the whole block, so the server cannot start on either of
        // their ports.
        try (ServerSocket taken = new ServerSocket(0); ServerSocket alsoTaken = new ServerSocket(0))
        {
            conf.setValue("org.osgi.service.http.port", String.valueOf(taken.getLocalPort()));
            long until = System.currentTimeMillis() + 10000;
            // Polls for up to ten seconds until the failure notification is registered.
            while (notifications.registered.isEmpty() && System.currentTimeMillis() < until)
                Thread.sleep(100);
            assertEquals("Jetty has failed to start", notifications.registered.get(0).getTitle());
            assertTrue(notifications.registered.get(0).getMessage(), notifications.registered.get(0).getMessage().contains("reverted to the previous configuration"));
            // the last good settings are back on the old port
            assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));

            // a second failed change reverts to them again, not to the first failed settings
            INotification first = notifications.registered.get(0);
            conf.setValue("org.osgi.service.http.port", String.valueOf(alsoTaken.getLocalPort()));
            // The wait ends once the first notification is gone, or ten seconds past the first
            // deadline, and 2.5 more seconds then pass before the checks.
            while (notifications.registered.contains(first) && System.currentTimeMillis() < until + 10000)
                Thread.sleep(100);
            Thread.sleep(2500);
            // The message again speaks of the previous configuration and the old port answers, so
            // the revert went back to the last good settings, not to the first failed port.
            assertTrue(notifications.registered.get(0).getMessage(), notifications.registered.get(0).getMessage().contains("reverted to the previous configuration"));
            assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));
        }
        finally
        {
            conf.setValue("org.osgi.service.http.port", String.valueOf(port));
        }
    }

    @Test
    public void aDeactivatedControllerLeavesStartLevelChangesAlone() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        int port = Integer.parseInt(launcher.service(IConfiguration.class).getStringValue("org.osgi.service.http.port"));
        // the test's class path has its own copy of SCR's API, so the service is looked up unfiltered
        Object scr = launcher.context().getService(launcher.context().getAllServiceReferences("org.apache.felix.scr.ScrService", null)[0]);
        ClassLoader loader = scr.getClass().getClassLoader();
        Class<?> component = loader.loadClass("org.apache.felix.scr.Component");
        // getComponents, called with the controller's class name, returns its component; element 0
        // is used.
        Object controller = ((Object[]) loader.loadClass("org.apache.felix.scr.ScrService").getMethod("getComponents", String.class)
            .invoke(scr, JettyServiceController.class.getName()))[0];
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Collects the ERROR framework events raised by the plug-in bundle while the start level
        // changes.
        FrameworkListener listener = event -> {
            if (event.getType() == FrameworkEvent.ERROR && event.getBundle().getSymbolicName().equals("com.valbevan.fusionreactor.plugin.ui"))
                errors.add(event.getThrowable());
        };
        launcher.context().addFrameworkListener(listener);
        FrameworkStartLevel startLevel = launcher.context().getBundle(0).adapt(FrameworkStartLevel.class);
        try
        {
            // With the controller disabled, the start-level change must raise no error from the
            // plug-in; the one-second sleep gives any such error time to arrive.
            component.getMethod("disable").invoke(controller);
            startLevel.setStartLevel(10);
            Thread.sleep(1000);
        }
        finally
        {
            component.getMethod("enable").invoke(controller);
            Object active = component.getField("STATE_ACTIVE").get(null);
            long until = System.currentTimeMillis() + 10000;
            // Waits up to ten seconds, checking every 20 ms, for the component to be active again
            // before the next start-level change.
            while (!active.equals(component.getMethod("getState").invoke(controller)) && System.currentTimeMillis() < until)
                Thread.sleep(20);
            // the controller starts the web server again on the next start level change
            startLevel.setStartLevel(10);
            launcher.context().removeFrameworkListener(listener);
        }
        assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));
        // An empty list means the plug-in bundle raised no framework error.
        assertEquals(new ArrayList<Throwable>(), errors);
    }

    @Test
    public void aPageThatThrowsLeavesTheRunningServerAlone() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        Notifications notifications = (Notifications) launcher.service(INotificationService.class);
        int port = Integer.parseInt(launcher.service(IConfiguration.class).getStringValue("org.osgi.service.http.port"));
        // The count taken now lets the test compare only the notifications added after the failing
        // page requests.
        int before = notifications.registered.size();
        // a manual activation without a key throws in the page: Jetty logs it as an error
        assertTrue(TestHost.get(port, "p=odlManual&submit", "administrator").startsWith("500 "));
        assertTrue(TestHost.get(port, "p=odlManual&submit", "administrator").startsWith("500 "));
        Thread.sleep(2500);
        // After 2.5 seconds the notification count is unchanged, so the page's exception raised no
        // notification.
        assertEquals(before, notifications.registered.size());
        assertTrue(TestHost.get(port, "p=versionInfo", null).startsWith("200 "));
    }
}
