/*
 * Drives the testProxy action as administrator against LocalServer instances in three cases:
 * direct to a URL, through a proxy with an https URL, and with an unparsable proxy port. The
 * answer is a JSON object whose response text reports the outcome, and the server's request log
 * shows what was actually sent.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class TestProxyTest
{
    /**
     * Exact answer expected on success, naming a retry with HTTP.
     */
    private static final String SUCCESS = "{\"response\":\"200 OK - Connection Successful (Retried with HTTP)\"}";

    @Test
    public void sendsAHeadRequestToTheUrl() throws Exception
    {
        try (LocalServer server = new LocalServer(200, ""))
        {
            assertEquals(SUCCESS, TestHost.launcher().call("testProxy", "administrator", "proxyUrl", server.url("/licence")));
            // The check is a HEAD request, so the server logs just the method and path.
            assertEquals("[HEAD /licence]", server.requests.toString());
        }
    }

    /** The proxy opens no https tunnel, so the test is retried over http through it. */
    @Test
    public void throughTheProxyGivenAnHttpsUrlIsRetriedOverHttp() throws Exception
    {
        // A free port with nothing listening: the https URL itself is never reached, only the
        // proxy is.
        String url = "127.0.0.1:" + TestHost.freePort() + "/licence";
        try (LocalServer proxy = new LocalServer(200, ""))
        {
            assertEquals(SUCCESS, TestHost.launcher().call("testProxy", "administrator", "proxyUrl", "https://" + url, "proxyHost", "127.0.0.1",
                "proxyPort", String.valueOf(proxy.port()), "proxyAuth", "None"));
            // The proxy sees the retry as HEAD with an absolute http URI to the same host, port
            // and path.
            assertTrue(proxy.requests.toString(), proxy.requests.contains("HEAD http://" + url));
        }
    }

    @Test
    public void aFailureWithQuotesIsValidJson() throws Exception
    {
        // JSONParser throws on malformed text, unlike JSONValue.parse, which answers null. So the
        // quotes in the exception message must be escaped for this parse to succeed.
        JSONObject answer = (JSONObject) new JSONParser().parse(TestHost.launcher().call("testProxy", "administrator",
            "proxyUrl", "http://127.0.0.1:" + TestHost.freePort() + "/licence", "proxyHost", "127.0.0.1", "proxyPort", "abc"));
        assertEquals("java.lang.NumberFormatException: For input string: \"abc\"", answer.get("response"));
    }
}
