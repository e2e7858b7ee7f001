/*
 * Stand-in for the host's licence service and the licence server behind it. It always refuses:
 * each request goes to the licence server address in reactor.conf (frlicenseservice.url, on this
 * machine), through the configured proxy when fr.http.proxy.enabled; no answer is an HttpException,
 * any answer a LicenseException. No key is kept and nothing is licensed. It also reports its state
 * (IODLInfo), keeps its refusals as notifications (IODLNotifications), sends no licence details
 * (IODLServerMeta) and finds no licensed cloud image (IAmiImageChecker).
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.api.IAmiImageChecker;
import com.valbevan.fusionreactor.plugin.api.IManualLicensing;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.IODLNotifications;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.api.LicenseException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LicenceServer implements IODLicenseService, IManualLicensing, IODLInfo, IODLServerMeta, IODLNotifications, IAmiImageChecker,
    INotificationSource
{
    private static final int KEPT = 10;

    private final ReactorConf conf;
    private final HttpFetcher http;
    private Date lastRequest;
    private Exception lastAnswer;
    /** The refusals, newest last, by their licensing id. */
    private final Map<String, DefaultNotification> notifications = new LinkedHashMap<>();
    private int nextId = 1;

    LicenceServer(ReactorConf conf, HttpFetcher http)
    {
        this.conf = conf;
        this.http = http;
    }

    public void renew() throws HttpException, LicenseException
    {
        ask("renew");
    }

    public void activate() throws HttpException, LicenseException
    {
        ask("activate");
    }

    public void deactivate() throws HttpException, LicenseException
    {
        ask("deactivate");
    }

    public void apply(String licenseKey) throws HttpException, LicenseException
    {
        ask("apply");
    }

    /**
     * Send the request to the licence server, which refuses whatever it is asked.
     */
    private synchronized void ask(String what) throws HttpException, LicenseException
    {
        String url = getUrl(false);
        lastRequest = new Date();
        int status;
        try
        {
            IHttpRequestBuilder builder = http.builder(url).withMethod(IHttpRequestBuilder.Method.POST).withContentType("text/plain")
                .withEntity(what);
            if (conf.getBooleanValueOrDefault("fr.http.proxy.enabled", false))
                builder.enableProxy();
            try (IHttpResponse response = http.execute(builder.build()))
            {
                status = response.statusCode();
            }
        }
        catch (IOException | RuntimeException e)
        {
            HttpException unreachable = new HttpException("The licence server " + url + " could not be reached: " + e);
            refused("Licence server unreachable", unreachable);
            throw unreachable;
        }
        LicenseException refusal = new LicenseException("The licence server refused to " + what + " (HTTP " + status + "): it grants no licence");
        refused("Licence refused", refusal);
        throw refusal;
    }

    private void refused(String title, Exception answer)
    {
        lastAnswer = answer;
        notifications.put(String.valueOf(nextId++), new DefaultNotification(title, answer.getMessage(), (short) 2, true, this));
        while (notifications.size() > KEPT)
            notifications.remove(notifications.keySet().iterator().next());
    }

    public boolean isLicensed()
    {
        return false;
    }

    public boolean isTrial()
    {
        return false;
    }

    public boolean isDeveloper()
    {
        return false;
    }

    public LicenseKeyLocation getLicenseKeyLocation()
    {
        return LicenseKeyLocation.NONE;
    }

    public String getUrl(boolean secure)
    {
        String url = conf.getStringValue("frlicenseservice.url");
        return secure ? url.replaceFirst("^http:", "https:") : url;
    }

    /**
     * What the licence portal needs to make an activation key: the key and this instance, Base64.
     */
    public String getActivationInputString(String licenseKey)
    {
        return portalString("activate\nkey=" + (licenseKey == null ? "" : licenseKey));
    }

    public String getDeactivationInputString()
    {
        return portalString("deactivate");
    }

    private String portalString(String request)
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            host = "localhost";
        }
        String text = request + "\ninstance=" + conf.getStringValue("instance_location") + "\nhost=" + host + "\ntime=" + System.currentTimeMillis();
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An activation key from the portal is refused: no key is valid here.
     */
    public synchronized void activate(String licenseKey, String activationKey) throws LicenseException
    {
        lastRequest = new Date();
        LicenseException refusal = new LicenseException("The activation key was refused: this licence server grants no licence");
        refused("Licence refused", refusal);
        throw refusal;
    }

    public String getTitle()
    {
        return "Licence Service";
    }

    public synchronized Map<String, Object> getInfo()
    {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("Licence Server", getUrl(false));
        info.put("Licensed", isLicensed());
        info.put("Last Request", lastRequest);
        info.put("Last Answer", lastAnswer);
        return info;
    }

    /** The licence server sends its details with a licence; there is none. */
    public List<IMetaInfo> getMeta()
    {
        return Collections.emptyList();
    }

    public synchronized List<DefaultNotification> getLastNotifications()
    {
        return new ArrayList<>(notifications.values());
    }

    public synchronized String markAsRead(String licensingId)
    {
        return notifications.remove(licensingId) == null ? "No licence notification " + licensingId : null;
    }

    /** A cloud image that carries a licence is a licence check: never found here. */
    public boolean isRunningOnValidAMIImage()
    {
        return false;
    }

    public String getAMITypeString()
    {
        return "AMI";
    }

    public String getID()
    {
        return "licenseService";
    }

    public String getName()
    {
        return "Licence service";
    }
}
