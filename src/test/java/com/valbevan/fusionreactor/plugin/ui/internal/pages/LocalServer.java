package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server on 127.0.0.1 and a free port that answers every request with one status
 * and body, and keeps each request's method and URI (as a proxy it gets absolute URIs).
 */
public final class LocalServer implements AutoCloseable
{
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(final int status, final String body) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
            if (!head)
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(bytes);
                }
            exchange.close();
        });
        server.start();
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + port() + path;
    }

    public void close()
    {
        server.stop(0);
    }
}
