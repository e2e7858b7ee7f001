/*
 * Stand-in for the host's toolkit HTTP client: one request to a URL, directly or through the
 * proxy given, on the JDK's HttpURLConnection. Proxy credentials are sent for Basic; Digest and
 * NTLM proxies get none and answer 407.
 */
package com.valbevan.fusionreactor.plugin.toolkit.http;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HTTPFetcher
{
    private final String url;
    private String method = "GET";
    private Proxy proxy = Proxy.NO_PROXY;
    private String proxyAuthorization;
    private int statusCode = -1;
    private Throwable caughtException;

    public HTTPFetcher(String url)
    {
        this.url = url;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * Send through the proxy given. Callers pass every value as text, so an absent one may come as
     * null, "" or "null"; with no host the request goes direct, with no port it uses 1080.
     */
    public void configureProxyManual(String host, String port, String user, String password, String auth, String workstation, String domain)
    {
        if (!given(host))
            return;
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, given(port) ? Integer.parseInt(port.trim()) : 1080));
        if ("basic".equalsIgnoreCase(auth) && given(user))
            proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + (given(password) ? password : ""))
                .getBytes(StandardCharsets.UTF_8));
    }

    private static boolean given(String value)
    {
        return value != null && !value.trim().isEmpty() && !value.equals("null");
    }

    /**
     * Send the request; the status code, or the exception that stopped it, is kept.
     */
    public void fetchData()
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (proxyAuthorization != null)
                connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
            statusCode = connection.getResponseCode();
            connection.disconnect();
        }
        catch (Exception e)
        {
            caughtException = e;
        }
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public Throwable getCaughtException()
    {
        return caughtException;
    }
}
