/*
 * Drives the proxy settings page over HTTP as administrator, against the shared configuration from
 * AboutTest.conf(). Saving writes the proxy host, port and password into the configuration and
 * echoes them in the form with the password masked. Activation first contacts the configured
 * licence service URL. Each activation test points that URL at a local server or an unused port
 * and restores it afterwards. call checks for a 200 status and parses the body; field and message
 * read the form and the response message from it.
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

public class ManualProxySettingsTest
{
    /** The value of a field of the proxy form. */
    private static Object field(JSONObject page, String name)
    {
        // Fields are read from the first section only. Returns null when no field has the given
        // name.
        for (Object field : (JSONArray) ((JSONObject) ((JSONArray) page.get("sections")).get(0)).get("fields"))
            if (name.equals(((JSONObject) field).get("name")))
                return ((JSONObject) field).get("value");
        return null;
    }

    private static JSONObject call(String query) throws Exception
    {
        // The page parameter is prepended here, so callers pass only their own query parameters.
        String answer = TestHost.get(AboutTest.port(), "p=manProxySettings&" + query, "administrator");
        // The answer is used as the assertion message, so a wrong status shows the whole body.
        assertTrue(answer, answer.startsWith("200 "));
        return (JSONObject) JSONValue.parse(answer.substring(4));
    }

    private static String message(JSONObject page)
    {
        return (String) ((JSONObject) page.get("response")).get("message");
    }

    @Test
    public void saveProxyStoresTheForm() throws Exception
    {
        IConfiguration conf = AboutTest.conf();
        try
        {
            // Form names use double underscores where configuration keys use dots, as the
            // assertions below show: fr__http__proxyHost is stored as fr.http.proxyHost.
            // ignore_encrypt_des names the password field, and getEncodedValue then returns
            // exactly the posted text.
            JSONObject page = call("saveProxy&save&fr__http__proxyHost=proxy.test&fr__http__proxyPort=3128&fr__http__proxyPassword=secret"
                + "&ignore_encrypt_des=fr__http__proxyPassword");
            assertEquals("Proxy settings saved successfully", message(page));
            assertEquals("proxy.test", conf.getStringValue("fr.http.proxyHost"));
            assertEquals("secret", conf.getEncodedValue("fr.http.proxyPassword"));
            assertEquals("3128", field(page, "fr__http__proxyPort"));
            // The stored password is not sent back; the form shows eight asterisks instead.
            assertEquals("********", field(page, "fr__http__proxyPassword"));
        }
        finally
        {
            // The keys are reset to empty strings even on failure.
            // offlineActivationKeepsThePostedValues expects an empty stored host.
            conf.setValue("fr.http.proxyHost", "");
            conf.setValue("fr.http.proxyPort", "");
            conf.setValue("fr.http.proxyPassword", "");
        }
    }

    @Test
    public void activationTestsTheLicenceServerFirstAndIsRefused() throws Exception
    {
        IConfiguration conf = AboutTest.conf();
        String url = conf.getStringValue("frlicenseservice.url");
        // The local server answers every request with status 200 and body "no", and records each
        // request. try-with-resources closes it.
        try (LocalServer server = new LocalServer(200, "no"))
        {
            conf.setValue("frlicenseservice.url", server.url("/licence"));
            JSONObject page = call("submitActivate&activate&fr__http__proxy__enabled=false");
            assertTrue(message(page), message(page).startsWith("Activation attempt failed."));
            // The licence service is probed with HEAD before the activation POST, both at
            // /licence, and there is no other request.
            assertEquals("[HEAD /licence, POST /licence]", server.requests.toString());
        }
        finally
        {
            // Restored even when an assertion fails, because the configuration is shared by every
            // test in the run.
            conf.setValue("frlicenseservice.url", url);
        }
    }

    /** Offline nothing is saved, and the form shows what was posted, not what is stored. */
    @Test
    public void offlineActivationKeepsThePostedValues() throws Exception
    {
        IConfiguration conf = AboutTest.conf();
        String url = conf.getStringValue("frlicenseservice.url");
        try
        {
            // A free port has nothing listening, so the connection fails and the page takes its
            // offline path.
            conf.setValue("frlicenseservice.url", "http://127.0.0.1:" + TestHost.freePort() + "/licence");
            JSONObject page = call("submitActivate&activate&fr__http__proxy__enabled=false&fr__http__proxyHost=posted.test");
            assertEquals("Could not communicate to the internet.", message(page));
            assertEquals("posted.test", field(page, "fr__http__proxyHost"));
            // An empty stored host proves nothing was saved. This relies on the save test's
            // cleanup leaving the key as "".
            assertEquals("", conf.getStringValue("fr.http.proxyHost"));
        }
        finally
        {
            conf.setValue("frlicenseservice.url", url);
        }
    }
}
