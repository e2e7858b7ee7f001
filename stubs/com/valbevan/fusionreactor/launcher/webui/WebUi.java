/*
 * Stand-in for the host's web UI: a servlet on the OSGi HttpService that dispatches
 * ?p=<page id>&k=v... to the IPageContributor whose __srv_guid filter matches the page id, behind
 * the host's licence and user gate. It also tells the plug-in's JettyServiceController how the web
 * server started, by posting jetty-startup-complete and jetty-startup-error as the host does.
 * It records each request that a page serves as a WebRequest transaction of the stand-in registry.
 */
package com.valbevan.fusionreactor.launcher.webui;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Acts as both bundle activator and servlet: start tracks the HttpService and registers this
 * servlet at / when one appears, which clears the starting flag and posts the completion event.
 * Meanwhile a log listener passes each Jetty error logged while starting to failed, which restarts
 * a one-second timer on every entry and posts only the first message once the timer fires. A
 * removed HttpService sets the flag again, so the errors of a restart count. Each request either
 * serves a bundle file under /plugin/, or resolves p to a page and checks the licence, then the
 * user level; a page with no user property gives index -1, so any caller passes. The servlet then
 * copies the first value of each parameter and the lower-cased headers, and calls doCommand while
 * holding the page's own lock, so each page serves one request at a time. The WebRequest
 * transaction is finished in finally with the page's status, or with 500 when the call throws.
 */
public class WebUi extends HttpServlet implements BundleActivator
{
    /** The user levels of the host, lowest first. */
    private static final List<String> LEVELS = Arrays.asList("none", "observer", "manager", "administrator");

    private BundleContext context;
    private ServiceTracker<HttpService, HttpService> http;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pendingError;
    private String firstError;
    /**
     * Whether Jetty is starting: from the launch and from each stop (the controller restarts it
     * with new settings) until the servlet is registered. Only errors logged then are a failed start.
     */
    private volatile boolean starting = true;

    public void start(final BundleContext context) throws Exception
    {
        this.context = context;
        http = new ServiceTracker<HttpService, HttpService>(context, HttpService.class, null)
        {
            @Override
            public HttpService addingService(ServiceReference<HttpService> reference)
            {
                HttpService service = context.getService(reference);
                try
                {
                    service.registerServlet("/", WebUi.this, null, null);
                    starting = false;
                    post("jetty-startup-complete", null);
                }
                catch (Exception e)
                {
                    post("jetty-startup-error", e.getMessage());
                }
                return service;
            }

            @Override
            public void removedService(ServiceReference<HttpService> reference, HttpService service)
            {
                starting = true;
                super.removedService(reference, service);
            }
        };
        http.open();
        ServiceReference<LogReaderService> logs = context.getServiceReference(LogReaderService.class);
        if (logs != null)
            context.getService(logs).addLogListener(entry -> {
                // Jetty logs a failed start as errors and registers no HttpService. The host reports
                // the attempt once, when Jetty has been quiet for a moment, with its first message.
                // Errors of a running server (a page that throws) are no failed start.
                if (starting && entry.getLevel() == LogService.LOG_ERROR && entry.getBundle() != null
                    && "org.apache.felix.http.jetty".equals(entry.getBundle().getSymbolicName()))
                    failed(message(entry));
            });
    }

    private synchronized void failed(String message)
    {
        if (pendingError != null)
            pendingError.cancel(false);
        if (firstError == null)
            firstError = message;
        pendingError = timer.schedule(() -> {
            synchronized (WebUi.this)
            {
                post("jetty-startup-error", firstError);
                firstError = null;
            }
        }, 1, TimeUnit.SECONDS);
    }

    private static String message(LogEntry entry)
    {
        return entry.getException() == null ? entry.getMessage() : entry.getMessage() + ": " + entry.getException().getMessage();
    }

    public void stop(BundleContext context)
    {
        http.close();
        timer.shutdownNow();
    }

    private void post(String topic, String message)
    {
        ServiceReference<EventAdmin> bus = context.getServiceReference(EventAdmin.class);
        Map<String, Object> properties = new HashMap<>();
        if (message != null)
            properties.put("message", message);
        if (bus != null)
            context.getService(bus).postEvent(new Event(topic, properties));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        if (request.getRequestURI().startsWith("/plugin/"))
        {
            resource(request.getRequestURI().substring("/plugin/".length()), response);
            return;
        }
        String pageId = request.getParameter("p");
        ServiceReference<?> reference;
        try
        {
            reference = pageId == null ? null : Launcher.pageReference(context, pageId, 0);
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        if (reference == null)
        {
            response.sendError(404, "No page " + pageId);
            return;
        }
        if (!"noLicense".equals(reference.getProperty("license")) && !licensed())
        {
            response.sendError(403, "This page needs a licence");
            return;
        }
        String user = user(request);
        int required = LEVELS.indexOf(String.valueOf(reference.getProperty("user")));
        if (LEVELS.indexOf(user == null ? "none" : user) < required)
        {
            response.setHeader("WWW-Authenticate", "Basic realm=\"agent\"");
            response.sendError(401, "This page needs a " + reference.getProperty("user"));
            return;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet())
            if (!parameter.getKey().equals("p"))
                parameters.put(parameter.getKey(), parameter.getValue()[0]);
        Map<String, String> headers = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames()))
            headers.put(name.toLowerCase(), request.getHeader(name));
        String url = request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        IPageContributor page = (IPageContributor) context.getService(reference);
        IPageContributor.IResponse answer;
        TransitRegistry transit = transit();
        BaseTransaction transaction = transit == null ? null : transit.start("WebRequest", url, url, null, null);
        int status = 500;
        try
        {
            synchronized (page)
            {
                answer = page.doCommand(parameters, headers, user, InetAddress.getByName(request.getRemoteAddr()), url, request.getMethod());
            }
            status = Integer.parseInt(answer.getStatus().split(" ")[0]);
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        finally
        {
            context.ungetService(reference);
            if (transaction != null)
                transit.finish(transaction, status);
        }
        response.setStatus(Integer.parseInt(answer.getStatus().split(" ")[0]));
        if (answer.getHeaders() != null)
            for (Map.Entry<String, String> header : answer.getHeaders().entrySet())
                response.setHeader(header.getKey(), header.getValue());
        response.setContentType(answer.getMime());
        InputStream in = answer.getInputStream();
        if (in != null)
        {
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }

    private TransitRegistry transit()
    {
        ServiceReference<ITransit> reference = context.getServiceReference(ITransit.class);
        return reference == null ? null : (TransitRegistry) context.getService(reference);
    }

    /**
     * A file of a bundle, linked as {@code plugin/<symbolic name>/<path>}.
     */
    private void resource(String path, HttpServletResponse response) throws IOException
    {
        int slash = path.indexOf('/');
        for (org.osgi.framework.Bundle bundle : context.getBundles())
            if (slash > 0 && bundle.getSymbolicName().equals(path.substring(0, slash)) && bundle.getEntry(path.substring(slash)) != null)
            {
                response.setContentType(getServletContext().getMimeType(path));
                try (InputStream in = bundle.getEntry(path.substring(slash)).openStream())
                {
                    OutputStream out = response.getOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
                return;
            }
        response.sendError(404, "No file " + path);
    }

    private boolean licensed()
    {
        ServiceReference<ILicense> reference = context.getServiceReference(ILicense.class);
        return reference != null && context.getService(reference).isLicensed();
    }

    /**
     * The user named by HTTP basic auth: a sign-in stand-in that checks no password.
     */
    private static String user(HttpServletRequest request)
    {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return null;
        String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        String name = decoded.split(":", 2)[0];
        return name.isEmpty() ? null : name;
    }
}
