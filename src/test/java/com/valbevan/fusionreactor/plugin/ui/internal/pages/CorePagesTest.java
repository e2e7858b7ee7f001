/*
 * Checks several built-in pages. Some are fetched over the real HTTP port with TestHost.get,
 * others rendered through launcher.call with a role. Over HTTP, versionInfo answers with no user,
 * and scr lists problem components, or every component with the all flag. Over HTTP, args and
 * cmConfig refuse an administrator with 403. When called directly, args shows the JVM's arguments
 * and cmConfig lists a configuration the test creates through ConfigurationAdmin.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.osgi.service.cm.ConfigurationAdmin;

public class CorePagesTest
{
    /**
     * Reads the HTTP port from the org.osgi.service.http.port key of the configuration service.
     */
    private static int port() throws Exception
    {
        return Integer.parseInt(TestHost.launcher().service(IConfiguration.class).getStringValue("org.osgi.service.http.port"));
    }

    @Test
    public void versionInfoAnswersAnyone() throws Exception
    {
        // The null user argument shows this page answers without any role.
        String answer = TestHost.get(port(), "p=versionInfo", null);
        assertTrue(answer, answer.startsWith("200 "));
        // substring(4) drops the three-digit status and its space before parsing.
        JSONObject json = (JSONObject) JSONValue.parse(answer.substring(4));
        assertEquals("100", json.get("frVersion"));
        assertEquals("fusionreactor.1.0", json.get("buildNumber"));
        assertEquals("notfound", json.get("state"));
    }

    @Test
    public void scrListsProblemsAndWithAllEveryComponent() throws Exception
    {
        String issues = TestHost.get(port(), "p=scr", null);
        // The section id is matched with the spelling "unsatified_table" as it stands.
        assertTrue(issues, issues.startsWith("200 ") && issues.contains("unsatified_table"));
        String all = TestHost.get(port(), "p=scr&all", null);
        assertTrue(all, all.contains("JettyServiceController") && all.contains("IConfiguration @reactorConf"));
    }

    @Test
    public void argsAndCmConfigNeedALicenceOverHttp() throws Exception
    {
        // Over HTTP both pages answer 403 even for an administrator, while launcher.call in the
        // tests below renders them.
        assertTrue(TestHost.get(port(), "p=args", "administrator").startsWith("403 "));
        assertTrue(TestHost.get(port(), "p=cmConfig", "administrator").startsWith("403 "));
    }

    @Test
    public void argsShowsTheJvmArguments() throws Exception
    {
        String page = TestHost.launcher().call("args", "observer");
        // The expected text is the JVM's first input argument, or, when the JVM was started with
        // none, the sun.java.command property.
        String first = ManagementFactory.getRuntimeMXBean().getInputArguments().isEmpty() ? System.getProperty("sun.java.command")
            : ManagementFactory.getRuntimeMXBean().getInputArguments().get(0);
        // JSONValue.escape gives the argument as it appears inside the page's JSON strings, e.g.
        // with quotes and backslashes escaped.
        assertTrue(page, page.contains("args_code") && page.contains(JSONValue.escape(first)));
    }

    @Test
    public void cmConfigListsTheConfigurations() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        ConfigurationAdmin admin = launcher.context().getService(launcher.context().getServiceReference(ConfigurationAdmin.class));
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("colour", "blue");
        // A null location and update store the colour property under test.pid, which the page must
        // then show as colour=blue.
        admin.getConfiguration("test.pid", null).update(properties);
        String page = launcher.call("cmConfig", "observer");
        assertTrue(page, page.contains("_cm_adm") && page.contains("test.pid") && page.contains("colour=blue"));
    }
}
