/*
 * Exercises the about page and the licence activation flow over HTTP through the test host,
 * reading the values of the page's first section. The activation tests point the configured
 * licence service URL either at a local server or at a free port with nothing listening, and
 * restore the old URL in a finally block so other tests see it unchanged.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.LocalServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class AboutTest
{
    static IConfiguration conf() throws Exception
    {
        return TestHost.launcher().service(IConfiguration.class);
    }

    static int port() throws Exception
    {
        // The port the web UI listens on, read from the host configuration's HTTP service setting.
        return Integer.parseInt(conf().getStringValue("org.osgi.service.http.port"));
    }

    /** The values of the page's odlAbout section. */
    private static JSONObject about(String answer)
    {
        // The answer is the status code, a space and the body, so after checking "200 " the first
        // four characters are skipped before parsing.
        assertTrue(answer, answer.startsWith("200 "));
        JSONObject page = (JSONObject) JSONValue.parse(answer.substring(4));
        return (JSONObject) ((JSONObject) ((JSONArray) page.get("sections")).get(0)).get("values");
    }

    @Test
    public void aboutShowsThatNoLicenceIsInstalled() throws Exception
    {
        JSONObject values = about(TestHost.get(port(), "p=about", "observer"));
        assertEquals("No license installed", values.get("linktext"));
        assertEquals(false, values.get("showUpload"));
    }

    @Test
    public void activateIsRefusedByTheLicenceServer() throws Exception
    {
        String url = conf().getStringValue("frlicenseservice.url");
        // A local server that answers with status 200 and the body "no", which the page reports as
        // a refused activation.
        try (LocalServer server = new LocalServer(200, "no"))
        {
            conf().setValue("frlicenseservice.url", server.url("/licence"));
            String errors = (String) about(TestHost.get(port(), "p=about&cmd=activate", "administrator")).get("errors");
            assertTrue(errors, errors.contains("Failed to Activate License") && errors.contains("refused to activate"));
            // Exactly one POST to /licence reached the server.
            assertEquals("[POST /licence]", server.requests.toString());
        }
        finally
        {
            conf().setValue("frlicenseservice.url", url);
        }
    }

    @Test
    public void anUnreachableLicenceServerLeadsToManualActivation() throws Exception
    {
        String url = conf().getStringValue("frlicenseservice.url");
        try
        {
            // Nothing listens on a free port, so the connection fails.
            conf().setValue("frlicenseservice.url", "http://127.0.0.1:" + TestHost.freePort() + "/licence");
            // The failed connection answers with a redirect to the manual activation page.
            assertEquals("200 {\"redirect\":\"?p=odlManual\"}", TestHost.get(port(), "p=about&cmd=activate", "administrator"));
            String manual = TestHost.get(port(), "p=odlManual", "administrator");
            assertTrue(manual, manual.contains("Connection Exception") && manual.contains("could not be reached"));
            // The connection error is shown once: a second visit no longer contains it.
            assertTrue(!TestHost.get(port(), "p=odlManual", "administrator").contains("Connection Exception"));
        }
        finally
        {
            conf().setValue("frlicenseservice.url", url);
        }
    }
}
