/*
 * Stand-in for the host's HTTP service (IHttpFetcherService) on the JDK's HttpURLConnection:
 * sends a request directly, through the proxy given, or, with enableProxy(), through the proxy
 * that reactor.conf names (fr.http.proxyHost, fr.http.proxyPort, fr.http.proxyAuthType,
 * fr.http.proxyUser, fr.http.proxyPassword). Proxy credentials are sent for Basic only.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpFetcher implements IHttpFetcherService
{
    private final ReactorConf conf;

    HttpFetcher(ReactorConf conf)
    {
        this.conf = conf;
    }

    public IHttpRequestBuilder builder(String url)
    {
        return new Request(url);
    }

    public IHttpResponse execute(IHttpRequest request) throws IOException
    {
        Request r = (Request) request;
        HttpURLConnection connection = (HttpURLConnection) new URL(r.url).openConnection(r.proxy);
        connection.setConnectTimeout(r.timeout);
        connection.setReadTimeout(r.timeout);
        connection.setRequestMethod(r.method.name());
        for (Map.Entry<String, String> header : r.headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        if (r.entity != null)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(r.entity.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Response(connection, connection.getResponseCode());
    }

    /** The request and its builder. */
    private class Request implements IHttpRequestBuilder, IHttpRequest
    {
        final String url;
        Method method = Method.POST;
        final Map<String, String> headers = new LinkedHashMap<>();
        String entity;
        int timeout = 10000;
        Proxy proxy = Proxy.NO_PROXY;

        Request(String url)
        {
            this.url = url;
        }

        public IHttpRequestBuilder withMethod(Method method)
        {
            this.method = method;
            return this;
        }

        public IHttpRequestBuilder withContentType(String contentType)
        {
            return withHeader("Content-Type", contentType);
        }

        public IHttpRequestBuilder withHeader(String name, String value)
        {
            headers.put(name, value);
            return this;
        }

        public IHttpRequestBuilder withEntity(String entity)
        {
            this.entity = entity;
            return this;
        }

        public IHttpRequestBuilder withTimeout(int millis)
        {
            this.timeout = millis;
            return this;
        }

        public IHttpRequestBuilder enableProxy()
        {
            String type = conf.getStringValueOrDefault("fr.http.proxyAuthType", "None");
            String port = conf.getStringValue("fr.http.proxyPort");
            return enableProxy(conf.getStringValue("fr.http.proxyHost"), port == null || port.trim().isEmpty() ? 1080 : Integer.parseInt(port.trim()),
                Auth.valueOf(type.isEmpty() ? "NONE" : type.toUpperCase()), conf.getStringValue("fr.http.proxyUser"),
                conf.getEncodedValue("fr.http.proxyPassword"), conf.getStringValue("fr.http.proxyWorkstation"),
                conf.getStringValue("fr.http.proxyDomain"));
        }

        public IHttpRequestBuilder enableProxy(String host, int port, Auth auth, String user, String password, String workstation, String domain)
        {
            if (host == null || host.trim().isEmpty())
                return this;
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.trim(), port));
            if (auth == Auth.BASIC && user != null && !user.isEmpty())
                headers.put("Proxy-Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
            return this;
        }

        public IHttpRequest build()
        {
            return this;
        }
    }

    private static class Response implements IHttpResponse
    {
        private final HttpURLConnection connection;
        private final int status;

        Response(HttpURLConnection connection, int status)
        {
            this.connection = connection;
            this.status = status;
        }

        public int statusCode()
        {
            return status;
        }

        public String entityToString() throws IOException
        {
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null)
                try (InputStream body = in)
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = body.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        public void close()
        {
            connection.disconnect();
        }
    }
}
