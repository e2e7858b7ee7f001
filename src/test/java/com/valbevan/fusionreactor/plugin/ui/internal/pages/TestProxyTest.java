package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.junit.Test;

public class TestProxyTest
{
    @Test
    public void anHttpsUrlThatFailsIsRetriedOverHttp() throws Exception
    {
        try (LocalServer server = new LocalServer(200, ""))
        {
            String answer = TestHost.launcher().call("testProxy", "administrator", "proxyUrl", server.url("/licence").replace("http:", "https:"));
            assertEquals("{\"response\":\"200 OK - Connection Successful (Retried with HTTP)\"}", answer);
            assertEquals("[HEAD /licence]", server.requests.toString());
        }
    }

    @Test
    public void goesThroughTheProxyGivenAndShowsItsRefusal() throws Exception
    {
        String url = "http://127.0.0.1:" + TestHost.freePort() + "/licence";
        try (LocalServer proxy = new LocalServer(407, ""))
        {
            String answer = TestHost.launcher().call("testProxy", "administrator", "proxyUrl", url, "proxyHost", "127.0.0.1",
                "proxyPort", String.valueOf(proxy.port()), "proxyAuth", "None");
            assertEquals("{\"error\":true,\"response\":\"Unable connect to license service.\"}", answer);
            assertEquals("[HEAD " + url + "]", proxy.requests.toString());
        }
    }
}
