package com.valbevan.fusionreactor.plugin.ui;

import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

/**
 * The bundle's scripts that pages link: the web UI serves each, and it defines the functions that
 * the pages linking it name.
 */
public class BundleScriptsTest
{
    @Test
    public void eachLinkedScriptIsServedAndDefinesTheFunctionsThatItsPagesName() throws Exception
    {
        check("CPSettings.js", page("cpSettings"), "updateCPMemorySlide", "updateCPCPUSlide", "doBeforeSubmit", "doAfter");
        check("WebMetricsConfig.js", page("webMetricsConfig", "id", "0"), "resetGraph", "addSeries", "removeSeries");
        check("Webdash.js", page("webDash", "config", "1"), "changeType", "showMode");
        check("Functions.js", page("running"));
        check("Functions.js", page("slowLong"));
        check("Functions.js", page("threadList"));
        // threadList's profiling buttons name it, when a profiler is there
        assertTrue(script("Functions.js").contains("function spinDisableButton("));
    }

    private static String page(String id, String... parameters) throws Exception
    {
        return TestHost.launcher().call(id, "administrator", parameters);
    }

    private static void check(String file, String page, String... functions) throws Exception
    {
        assertTrue(page, page.contains("\"plugin\\/com.valbevan.fusionreactor.plugin.ui\\/js\\/" + file + "\""));
        String script = script(file);
        for (String function : functions)
            assertTrue(function, page.contains("\"" + function + "\"") && script.contains("function " + function + "("));
    }

    /** The script as the web UI serves it; a missing file throws. */
    private static String script(String file) throws Exception
    {
        int port = Integer.parseInt(TestHost.launcher().service(IConfiguration.class).getStringValue("org.osgi.service.http.port"));
        TestHost.get(port, "p=versionInfo", null);
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/plugin/com.valbevan.fusionreactor.plugin.ui/js/" + file).openStream();
             Scanner scanner = new Scanner(in, "UTF-8"))
        {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
