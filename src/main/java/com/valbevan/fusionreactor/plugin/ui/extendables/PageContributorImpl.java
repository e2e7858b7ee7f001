package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Abstract implementation of {@link IPageContributor}
 */
public abstract class PageContributorImpl implements IPageContributor
{
    /**
     * The mime type of the output
     */
    private String mime = "application/json";
    /**
     * The response status
     */
    private String status = "200 OK";
    /**
     * Any headers that will be send in the response
     */
    protected Map<String, String> responseHeaders = null;
    /**
     * The content of th overall page response
     */
    private InputStream content;
    /**
     * Any headers that will be in the request
     */
    protected Map requestHeaders = null;
    /**
     * The parameters of the command
     */
    protected Map parameters = null;
    /**
     * The name of the user that has requested the command
     */
    protected String currentUser;
    /**
     * The address of the request
     */
    protected InetAddress clientAddress;
    /**
     * The URL of the request
     */
    protected String url;
    /**
     * the method of the request
     */
    protected String method;
    /**
     * the OSGI Component Context
     */
    protected ComponentContext context;
    /**
     * Registration of this service
     */
    protected ServiceRegistration myRegistration;

    /**
     * Activate this service (called by OSGi when the Component is loaded)
     *
     * @param componentContext the context of the activating Component
     */
    protected void activate(ComponentContext componentContext)
    {
        context = componentContext;

        Dictionary<String, Object> dictionary = getDictionary();
        myRegistration = context.getBundleContext().registerService(IPageContributor.class.getName(), this, dictionary);
    }

    /**
     * Deactivate this service (called by OSGi when the Component is deactivated)
     *
     * @param componentContext the context of the deactivating Component
     */
    protected void deactivate(ComponentContext componentContext)
    {
        try
        {
            if (myRegistration != null)
                myRegistration.unregister();
        }
        catch (IllegalStateException e)
        { }
    }

    /**
     * Generate a JSON error message. This will generate the message with the {@code error} label
     *
     * @param errorMsg the message to display
     * @return the generated JSON string
     */
    protected static final String generateCommandError(String errorMsg)
    {
        return String.format("{\"error\":  \"%s\"}", errorMsg);
    }

    public Dictionary<String, Object> getDictionary()
    {
        Dictionary<String, Object> dictionary = new Hashtable<>();
        try
        {
            dictionary.put("__srv_guid", context.getBundleContext().createFilter("(__page_guid=" + getPageUrlId() + ")"));
            dictionary.put("license", getRequiredLicenceLevel());
            dictionary.put("user", getRequiredUserLevel());
            dictionary.put("enterprise_edition", getEditionRequiredKey());
        }
        catch (InvalidSyntaxException ex)
        {
            /* Shouldn't happen */
        }

        return dictionary;
    }

    /**
     * The required license key for this extension.
     *
     * @return always {@code activeLicense}
     */
    protected String getRequiredLicenceLevel()
    {
        return "activeLicense";
    }

    /**
     * The required user level to run this command.
     *
     * @return always {@code observer}
     */
    protected String getRequiredUserLevel()
    {
        return "observer";
    }

    /**
     * The required edition that this command is available in.
     *
     * @return always {@code universal_edition}
     */
    protected String getEditionRequiredKey()
    {
        return "universal_edition";
    }

    public final IPageContributor.IResponse doCommand(Map pmap, Map hmap, String user, InetAddress address, String url, String method) throws Exception
    {
        configure(pmap, hmap, user, address, url, method);
        doCommand();
        final Map<String, String> responseHeaders = getResponseHeaders();
        final String mime = getResponseMime();
        final String status = getResponseStatus();
        final InputStream stream = getResponseInputStream();
        return new IPageContributor.IResponse()
        {
            @Override
            public Map<String, String> getHeaders()
            {
                return responseHeaders;
            }

            @Override
            public String getMime()
            {
                return mime;
            }

            @Override
            public String getStatus()
            {
                return status;
            }

            @Override
            public InputStream getInputStream()
            {
                return stream;
            }
        };
    }

    /**
     * Transform the passed parameters into a bulk encoded string without url encoding values.
     *
     * @param pmap the parameters to parse
     * @return a encoded string
     */
    protected String parametersAsString(Map pmap)
    {
        return parametersAsString(pmap, false);
    }

    /**
     * Transform the passed parameters into a bulk encoded string.
     *
     * @param pmap      the parameters to parse
     * @param urlencode if the values should be url encoded
     * @return a encoded string
     */
    protected String parametersAsString(Map pmap, boolean urlencode)
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('&');
        Iterator<Map.Entry> entries = pmap.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = entries.next();
            stringBuilder.append(entry.getKey());
            if (entry.getValue() != null && !entry.getValue().equals(""))
            {
                stringBuilder.append('=');
                if (urlencode)
                    stringBuilder.append(Formatter.urlEscape(entry.getValue().toString()));
                else
                    stringBuilder.append(entry.getValue());
            }
            stringBuilder.append('&');
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    /**
     * Transform the passed parameters into a bulk encoded string.
     *
     * @return a encoded string
     */
    protected String parametersAsString()
    {
        return parametersAsString(parameters);
    }

    /**
     * Process the command request
     *
     * @throws Exception if an error occurs
     */
    protected abstract void doCommand() throws Exception;

    /**
     * Configure the runtime variables
     *
     * @param parameters the parameters passed
     * @param headers    the headers passed
     * @param user       the user
     * @param addr       the source IP
     * @param url        the url of the request
     * @param method     the HTTP method of the request
     */
    protected void configure(Map parameters, Map headers, String user, InetAddress addr, String url, String method)
    {
        this.parameters = parameters;
        this.requestHeaders = headers;
        this.currentUser = user;
        this.clientAddress = addr;
        this.url = url;
        this.method = method;
        this.responseHeaders = new HashMap<>();
    }

    /**
     * Get the page id for this UI extension
     *
     * @return a id string
     */
    protected abstract String getPageUrlId();

    /**
     * Put a header in the response
     *
     * @param key   the headers key
     * @param value the headers value
     */
    protected void putHeader(String key, String value)
    {
        responseHeaders.put(key, value);
    }

    /**
     * Put all headers into the response
     *
     * @param headerMap the headers to add
     */
    protected void putAllHeaders(Map<String, String> headerMap)
    {
        if (headerMap != null)
            responseHeaders.putAll(headerMap);
    }

    /**
     * Get the response input stream and set to null
     *
     * @return the response stream
     */
    private InputStream getResponseInputStream()
    {
        InputStream ret = content;
        content = null;
        parameters = null;
        requestHeaders = null;
        currentUser = null;
        clientAddress = null;
        return ret;
    }

    /**
     * Get the response headers and set the local copy to null
     *
     * @return the response headers
     */
    private Map<String, String> getResponseHeaders()
    {
        Map<String, String> heads = responseHeaders;
        responseHeaders = null;
        return heads;
    }

    /**
     * Get the response mime type
     *
     * @return the type
     */
    private String getResponseMime()
    {
        return mime;
    }

    /**
     * Get the response status
     *
     * @return the status
     */
    private String getResponseStatus()
    {
        return status;
    }

    /**
     * Set the response from another response object
     *
     * @param response the response object
     */
    protected void setPageResponse(IPageContributor.IResponse response)
    {
        responseHeaders = response.getHeaders();
        setResponseContent(response.getInputStream(), response.getMime(), response.getStatus());
    }

    /**
     * Set a JSON string that will be used as the response
     *
     * @param content the contnet of the response
     */
    protected void setPageString(String content)
    {
        this.setPageString(content, "application/json");
    }

    /**
     * Set a response String with a mime type
     *
     * @param content the contnet of the response
     * @param mime    the mime type
     */
    protected void setPageString(String content, String mime)
    {
        setPageString(content, mime, "200 OK");
    }

    /**
     * Set a response String with a mime type and a status
     *
     * @param content the contnet of the response
     * @param mime    the mime type
     * @param status  the status of the response
     */
    protected void setPageString(String content, String mime, String status)
    {
        String cont = content;
        if (mime.equals("application/json"))
        {
            if (parameters.containsKey("callback"))
            {
                String callback = (String) parameters.get("callback");
                // only plain JavaScript identifiers are accepted as JSONP callbacks
                if (callback != null && callback.matches("[A-Za-z_$][\\w$.]*"))
                    cont = callback + "(" + cont + ")";
            }
        }
        this.mime = mime;
        this.status = status;
        try
        {
            this.content = new ByteArrayInputStream(cont.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            this.content = new ByteArrayInputStream(cont.getBytes());
        }
    }

    /**
     * Set the response
     *
     * @param inputStream the response stream
     * @param mime        the mime type
     * @param status      the status of the response
     */
    protected void setResponseContent(InputStream inputStream, String mime, String status)
    {
        this.mime = mime;
        this.content = inputStream;
        this.status = status;
    }

    /**
     * The user level
     */
    protected enum UserLevel
    {
        administrator(3),
        manager(2),
        observer(1),;
        private int level;

        UserLevel(int level)
        {
            this.level = level;
        }
    }

    /**
     * Check if the supplied user level is sufficient to run the command.
     *
     * @param userLevel the required level
     * @return if the current user is the same or higher level the {@code true}
     */
    protected boolean isUserSufficient(UserLevel userLevel)
    {
        if (currentUser == null || currentUser.length() == 0)
            return false;
        UserLevel currentLevelEnum = Enum.valueOf(UserLevel.class, currentUser.toLowerCase());
        return currentLevelEnum.level >= userLevel.level;
    }

    /**
     * Check if the current user holds the supplied role: an instance administrator is a manager or
     * higher, an administrator an administrator.
     *
     * @param role the required role
     * @return if the current user is the same or higher level the {@code true}
     */
    protected boolean isUserSufficient(Role role)
    {
        return isUserSufficient(role == Role.Administrator ? UserLevel.administrator : UserLevel.manager);
    }

    /**
     * Check if the request came through the cloud tunnel.
     *
     * @return {@code true} if the request carries the cloud tunnel header
     */
    protected boolean isCloudTunnelRequest()
    {
        return requestHeaders != null && requestHeaders.containsKey("x-cloud-tunnel");
    }

    /**
     * Build a link to a resource in this bundle.
     *
     * @param relativePath the path of the resource in the jar
     * @return a link to the file, starting with {@code plugin/} and the bundle's symbolic name
     */
    public String buildBundleResourceLink(String relativePath)
    {
        return "plugin/" + context.getBundleContext().getBundle().getSymbolicName() + relativePath;
    }

    /**
     * Read a file from supplied context.
     *
     * @param context  the context ot search
     * @param filename the file to read
     * @return the contents of the file as a string
     */
    public static String readPartial(BundleContext context, String filename)
    {
        URL resource = context.getBundle().getResource(filename);
        try (InputStream inputStream = resource.openStream())
        {
            Scanner s = new Scanner(inputStream, Charset.forName("UTF-8").name()).useDelimiter("\\A");
            return s.next();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the current user for this command
     *
     * @return the current user
     */
    protected String getCurrentUser()
    {
        return currentUser;
    }
}
