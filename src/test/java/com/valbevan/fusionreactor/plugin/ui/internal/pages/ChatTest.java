/*
 * Checks the support chat page fetched over the plain HTTP port in two cases. With no proxy set,
 * the JSON answer is an error toast. Through a LocalServer acting as proxy, the answer carries the
 * fetched script Base64-encoded with its data references emptied, and a second fetch answers the
 * same JSON.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ChatTest
{
    /**
     * TestHost.get answers the status code, a space and the body, e.g. "200 {...}". So charAt(0)
     * requires a 2xx status, and substring(4) drops the three digits and the space to leave the
     * JSON.
     */
    private static String get() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String answer = TestHost.get(Integer.parseInt(conf.getStringValue("org.osgi.service.http.port")), "p=chat", null);
        assertEquals('2', answer.charAt(0));
        return answer.substring(4);
    }

    @Test
    public void withNothingAnsweringShowsTheError() throws Exception
    {
        // Nothing answers the fetch here, so the page answers a toast placed in the toast location
        // instead of the script.
        JSONObject toast = (JSONObject) JSONValue.parse(get());
        assertEquals("Unable to retrieve support chat. Please check your internet connection.", toast.get("message"));
        assertEquals("toast", toast.get("location"));
    }

    /** Through the proxy that reactor.conf names; the fetched snippet is shown once more, then fetched again. */
    @Test
    public void fetchesTheSnippetThroughTheProxyAndEncodesIt() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        try (LocalServer proxy = new LocalServer(200, "chat(data.license, data.account);"))
        {
            conf.setValue("fr.http.proxyHost", "127.0.0.1");
            conf.setValue("fr.http.proxyPort", String.valueOf(proxy.port()));
            conf.setValue("fr.http.proxy.enabled", "true");
            // The served text "chat(data.license, data.account);" decodes back as "chat('', '');".
            // Both data references are replaced by empty quoted strings before the code is
            // encoded.
            JSONObject chat = (JSONObject) JSONValue.parse(get());
            assertEquals("chat('', '');", new String(Base64.getDecoder().decode((String) chat.get("code")), StandardCharsets.UTF_8));
            assertEquals("inject", chat.get("type"));
            // The second get answers equal JSON while the proxy log below holds a single POST, so
            // the second answer is served without a new request to the proxy.
            assertEquals(chat, JSONValue.parse(get()));
            // Through a proxy the logged request is the method plus the absolute endpoint URI
            // taken from the fr.chat.service.endpoint system property.
            assertEquals("[POST " + System.getProperty("fr.chat.service.endpoint") + "]", proxy.requests.toString());
        }
        finally
        {
            // Turning the proxy off and blanking host and port runs even when an assertion fails,
            // so later fetches go direct again.
            conf.setValue("fr.http.proxy.enabled", "false");
            conf.setValue("fr.http.proxyHost", "");
            conf.setValue("fr.http.proxyPort", "");
        }
    }
}
