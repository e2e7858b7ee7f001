/*
 * Supplies a support chat script. It posts license and server details to a remote chat service,
 * fills placeholders in the returned script with the license key and account name, and returns the
 * script Base64-encoded in JSON with type "inject". The fetched script is cached in the code field
 * between calls: one command fetches it, the next reuses it and then clears it, so fetches
 * alternate with reuses. Any failure becomes a sticky toast error and is logged rather than
 * propagating. The service references are volatile and are copied into locals before use.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONObject;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Chat extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ILicense licenseService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IHttpFetcherService httpService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IConfiguration configService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile ISessionProvider sessionProviderService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IODLServerMeta metaData;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IODLicenseService odlService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IServerLookup serverLookup;

    public static final String LICENSE_ERROR = "license-error";
    public static final String INSTALL_ERROR = "install-error";

    /**
     * Integer.getInteger yields null when the property is absent or is not a valid integer; in
     * that case no timeout is set on the request.
     */
    private static final Integer TIMEOUT = Integer.getInteger("fr.chat.service.timeout");

    /**
     * An explicit chat endpoint property wins. Otherwise the chat path is appended to the cloud
     * endpoint property or to its built-in default.
     */
    private static final String CHAT_SERVICE_ENDPOINT = System.getProperty("fr.chat.service.endpoint", System.getProperty("fr.cloud.endpoint", "https://api.fusionreactor.io") + "/chat/v1/");

    /**
     * parseBoolean is true only for "true", ignoring case, so chat is on by default and any other
     * value turns it off.
     */
    private static final Boolean ENABLE_CHAT = Boolean.parseBoolean(System.getProperty("fr.chat.enabled", "true"));

    /**
     * Holds the script fetched on the previous call, or an empty string when the next call must
     * fetch afresh.
     */
    private String code = "";

    @Override
    protected String getPageUrlId() {
        return "chat";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    public void doCommand() throws Exception {
        boolean remove = false;
        String pageString;

        try {
            // Example: call one finds code empty and fetches. Call two finds the cached script,
            // marks it for removal and reuses it. Call three fetches again. A fetch that returns
            // an empty string leaves code empty, so every call then fetches.
            if (code.equals("")) {
                code = getChatCode();
            } else {
                remove = true;
            }

            ChatComponent chatComponent = new ChatComponent(code, licenseService, metaData, chatDisabled());
            pageString = chatComponent.toJSONString();
        } catch (Throwable t) {
            String message = "Unable to retrieve support chat. Please check your internet connection.";

            pageString = ResponsePage.errorResponse(message).setSticky(true).setLocation(ResponsePage.Location.toast).toJSONString();

            logService.log(LogService.LOG_ERROR, message, t);
        }

        setPageString(pageString);

        // Clearing happens only after the page string is set, so a cached script serves exactly
        // one reuse. If the component throws during a reuse, the cache is still cleared.
        if (remove) {
            code = "";
        }
    }

    private String getChatCode() throws IOException, HttpException {
        String result = "";

        // When chat is disabled, no request is made and the empty result is returned, which also
        // leaves the cache empty.
        if (chatDisabled()) {
            return result;
        }

        // The volatile fields are copied once so that each null check and its later use see the
        // same reference, even if a service is unbound meanwhile.
        IHttpFetcherService http = httpService;
        IConfiguration config = configService;
        LogService logger = logService;

        if (http != null && config != null) {
            IHttpRequestBuilder builder = http.builder(CHAT_SERVICE_ENDPOINT).withMethod(IHttpRequestBuilder.Method.POST).withContentType("application/json");

            Map<String, Object> body = new HashMap<>();

            IODLicenseService odl = odlService;
            ISessionProvider session = sessionProviderService;
            IServerLookup lookup = serverLookup;

            // Unless all three of these services are bound, the body stays an empty JSON object
            // and no Authorization header is sent.
            if (session != null && lookup != null && odl != null) {
                String key = licenseService.getLicenseKey();
                String sessionId = session.getSessionId();

                if (key != null && sessionId != null) {
                    // The session ID acts as the user name and the license key as the password;
                    // they are joined by a colon and Base64-encoded as Basic credentials.
                    builder.withHeader("Authorization", "Basic " + Base64Coder.encodeString(sessionId + ":" + key));
                }

                body.put("edition", licenseService.getType().name());
                body.put("trial", odl.isTrial());
                body.put("developer", odl.isDeveloper());
                body.put("cloud", licenseService.isCloud());

                IServer server = lookup.getServer();
                if (server != null) {
                    // serverType is included only when the lookup returns a server.
                    body.put("serverType", server.getServer().name());
                }
            }

            builder.withEntity(JSONObject.toJSONString(body));

            if (TIMEOUT != null) {
                builder.withTimeout(TIMEOUT);
            }

            // The proxy is used only when the configuration explicitly enables it; the default is
            // off.
            if (config.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
                builder.enableProxy();
            }

            IHttpRequest request = builder.build();

            // try-with-resources closes the response on every path. This includes the
            // HttpException thrown for a non-200 status, which propagates up to doCommand's catch.
            try (IHttpResponse response = http.execute(request)) {
                final int statusCode = response.statusCode();

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new HttpException("Non-200 response code " + statusCode);
                }

                result = response.entityToString();
            }
        } else if (logger != null) {
            logger.log(LogService.LOG_ERROR, String.format("Cannot get required OSGi services - IHttpFetcherService %s, IConfiguration %s", http, config));
        }

        return result;
    }

    private boolean chatDisabled() {
        // Chat counts as disabled when the enable property is off or when isCloudTunnelRequest
        // reports true. ChatComponent receives the same flag.
        return !ENABLE_CHAT || isCloudTunnelRequest();
    }

    protected void bindLicenseService(final ILicense licenseService) {
        this.licenseService = licenseService;
    }

    protected void unbindLicenseService(final ILicense licenseService) {
        // Each unbind clears its field only when the departing service is the one held, so a late
        // unbind of an old service does not wipe a newer binding.
        if (this.licenseService == licenseService) {
            this.licenseService = null;
        }
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService logService) {
        if (this.logService == logService) {
            this.logService = null;
        }
    }

    protected void bindHttpService(IHttpFetcherService httpService) {
        this.httpService = httpService;
    }

    protected void unbindHttpService(IHttpFetcherService httpService) {
        if (this.httpService == httpService) {
            this.httpService = null;
        }
    }

    protected void bindConfigService(IConfiguration configService) {
        this.configService = configService;
    }

    protected void unbindConfigService(IConfiguration configService) {
        if (this.configService == configService) {
            this.configService = null;
        }
    }

    protected void bindSessionProviderService(ISessionProvider sessionProviderService) {
        this.sessionProviderService = sessionProviderService;
    }

    protected void unbindSessionProviderService(ISessionProvider sessionProviderService) {
        if (this.sessionProviderService == sessionProviderService) {
            this.sessionProviderService = null;
        }
    }

    protected void bindMetaData(IODLServerMeta metaData) {
        this.metaData = metaData;
    }

    protected void unbindMetaData(IODLServerMeta metaData) {
        if (this.metaData == metaData) {
            this.metaData = null;
        }
    }

    protected void bindOdlService(IODLicenseService odlService) {
        this.odlService = odlService;
    }

    protected void unbindOdlService(IODLicenseService odlService) {
        if (this.odlService == odlService) {
            this.odlService = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup serverLookup) {
        if (this.serverLookup == serverLookup) {
            this.serverLookup = null;
        }
    }

    /**
     * Turns a fetched script into the JSON sent back by doCommand. A new instance is built per
     * command, and it works on its own reference to the script.
     */
    private static class ChatComponent implements IJson {
        private final ILicense licenseService;
        private final IODLServerMeta metaData;
        private final boolean chatDisabled;

        private String code;

        ChatComponent(String code, ILicense licenseService, IODLServerMeta metaData, boolean chatDisabled) {
            this.code = code;
            this.licenseService = licenseService;
            this.metaData = metaData;
            this.chatDisabled = chatDisabled;
        }

        @Override
        public String toJSONString() {
            Map<String, String> json = new HashMap<>();

            IODLServerMeta meta = this.metaData;

            String licenseKey = "";
            String accountName = "";

            // A null key becomes an empty string, so the placeholder is replaced with '' rather
            // than 'null'.
            String key = licenseService.getLicenseKey();
            if (key != null) {
                licenseKey = key;
            }

            if (meta != null) {
                List<IMetaInfo> infoList = meta.getMeta();

                if (infoList != null) {
                    // only the first meta entry is checked for the account name
                    Iterator<IMetaInfo> iterator = infoList.iterator();
                    if (iterator.hasNext()) {
                        IMetaInfo info = iterator.next();
                        // Only an entry titled exactly "Account Name" supplies the account;
                        // otherwise the account stays empty.
                        if (info.getTitle().equals("Account Name")) {
                            accountName = info.getMessage();
                        }
                    }
                }
            }

            // Every occurrence of each placeholder is replaced with the value in single quotes;
            // for key ABC, "start(data.license)" becomes "start('ABC')". The reassignment changes
            // only this component's field, so the script cached in Chat keeps its placeholders.
            code = code.replace("data.license", "'" + licenseKey + "'");
            code = code.replace("data.account", "'" + accountName + "'");

            json.put("code", Base64Coder.encodeString(code));

            json.put("type", "inject");

            // All map values are strings, so disabled is sent as the text "true" or "false" rather
            // than as a JSON boolean.
            json.put("disabled", String.valueOf(chatDisabled));

            return SerializeJson.serialize(json).toString();
        }
    }
}
