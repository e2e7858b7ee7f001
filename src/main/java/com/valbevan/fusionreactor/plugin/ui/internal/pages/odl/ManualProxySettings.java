package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.PasswordField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Pop-up page for editing the stored proxy configuration and testing it. A retry of online
 * activation or deactivation is offered when the request carries the "activate" or "deactivate"
 * flag.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ManualProxySettings extends PageContributorImpl {
    
    /**
     The {@link IODLicenseService} OSGi service.

     @see ManualProxySettings#bindOdl(IODLicenseService) injection method
     @see ManualProxySettings#unbindOdl(IODLicenseService) removal method
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService odl;
    
    /**
     The {@link IConfiguration} OSGi service.

     @see ManualProxySettings#bindConfiguration(IConfiguration) injection method
     @see ManualProxySettings#unbindConfiguration(IConfiguration) removal method
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    
    /**
     The {@link IFusionLoggerService} OSGi service.

     @see ManualProxySettings#bindLog(IFusionLoggerService) injection method
     @see ManualProxySettings#unbindLog(IFusionLoggerService) removal method
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService log;
    
    /**
     The {@link IVersion} OSGi service.

     @see ManualProxySettings#bindVersion(IVersion) injection method
     @see ManualProxySettings#unbindVersion(IVersion) removal method
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;
    
    /**
     The {@link IHttpFetcherService} OSGi service.

     @see ManualProxySettings#bindHttpFetcherService(IHttpFetcherService) injection method
     @see ManualProxySettings#unbindHttpFetcherService(IHttpFetcherService) removal method
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHttpFetcherService httpFetcherService;

    private static final String PROXY_HOST_INFO = "The hostname or IP address of your configured proxy.";
    private static final String PROXY_PORT_INFO = "The port for your configured proxy. <b>Optional</b>, if " +
            "left blank, 1080 will be used";
    private static final String PROXY_USER_INFO = "The username required for your configured proxy. " +
            "<b>Optional</b>";
    private static final String PROXY_PASSWORD_INFO = "The password required for your configured proxy. " +
            "<b>Optional</b>";
    private static final String PROXY_AUTH_TYPE_INFO = "The authentication scheme being used by your proxy," +
            " if applicable. <b>Optional</b>";
    private static final String PROXY_WORKSTATION_INFO = "The workstation name of the client that <b>NTLM</b> " +
            "authentication will be attempted with.<br/>This only applies to <b>NTLM</b> authentication";
    private static final String PROXY_DOMAIN_INFO = "The domain name that will be sent with the <b>NTLM</b>" +
            " authentication.<br/>This only applies to <b>NTLM</b> authentication";
    private static final String PROXY_URL = "The url that the test proxy button will attempt to connect too.";
    
    /**
     Return the user level needed to access this page.
     
     @return - User level.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "administrator";
    }
    
    /**
     Return the licence level needed to access this page.
     
     @return - Licence level.
     */
    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }
    
    /**
     Method override used to build code for this page.
     
     @exception Exception - Standard exception
     
     @see PopUpPageBuilder PopUpPageBuilder
     */
    @Override
    protected void doCommand()
            throws Exception {
        // The first matching flag wins. Each action builds a ResponsePage that buildPage shows, or
        // turns into a redirect on success. With no flag, the plain form is rendered without a
        // response.
        if (parameters.containsKey("submitActivate")) {
            buildPage(attemptActivation());
        } else if (parameters.containsKey("submitDeactivate")) {
            buildPage(attemptDeactivation());
        } else if (parameters.containsKey("saveProxy")) {
            buildPage(saveProxySettings());
        } else {
            buildPage(null);
        }
    }
    
    private void buildPage(ResponsePage responsePage) {
        //  Build and start a default page.
        PopUpPageBuilder builder = new PopUpPageBuilder(getPageUrlId(), "Configure Proxy");

        builder.hideClose();
    
        builder.addJsSource("js/functions.js");

        builder.setResponse(responsePage);

        FormSectionBuilder fsb = builder.addFormSection("proxy_settings", "Proxy Settings");
        fsb.setShowHeader(false);

        // Stored configuration supplies the initial field values.
        String proxyHost = configuration.getStringValue("fr.http.proxyHost");
        String proxyPort = configuration.getStringValue("fr.http.proxyPort");
        String proxyUsername = configuration.getStringValue("fr.http.proxyUser");
        String proxyPassword = configuration.getStringValue("fr.http.proxyPassword");
        String proxyAuthType = configuration.getStringValue("fr.http.proxyAuthType");
        String proxyWorkstation = configuration.getStringValue("fr.http.proxyWorkstation");
        String proxyDomain = configuration.getStringValue("fr.http.proxyDomain");

        if (parameters.containsKey("fr__http__proxyHost")) proxyHost =
                String.valueOf(parameters.get("fr__http__proxyHost"));
        if (parameters.containsKey("fr__http__proxyPort")) proxyPort =
                String.valueOf(parameters.get("fr__http__proxyPort"));
        if (parameters.containsKey("fr__http__proxyUser")) proxyUsername =
                String.valueOf(parameters.get("fr__http__proxyUser"));
        if (parameters.containsKey("fr__http__proxyPassword")) proxyPassword =
                String.valueOf(parameters.get("fr__http__proxyPassword"));
        if (parameters.containsKey("fr__http__proxyAuthType")) proxyAuthType =
                String.valueOf(parameters.get("fr__http__proxyAuthType"));
        if (parameters.containsKey("fr__http__proxyWorkstation")) proxyWorkstation =
                String.valueOf(parameters.get("fr__http__proxyWorkstation"));
        if (parameters.containsKey("fr__http__proxyDomain")) proxyDomain =
                String.valueOf(parameters.get("fr__http__proxyDomain"));

        boolean isOverridden = false;

        fsb.addDescriptionField("By default FusionReactor will use any system properties that are set for HTTP/S " +
                "connections. So if any of the java system properties for proxies are set then they are used even " +
                "if the 'Proxy Enabled' setting is set to 'Disabled'.<br/><br/>");
        boolean proxyEnabled = configuration.getBooleanValue("fr.http.proxy.enabled");
        // Form field ids use double underscores where the configuration keys use dots.
        SelectField proxyEnabledField = fsb.addBooleanSelector("fr__http__proxy__enabled", "Enable Proxy",
                "Use this setting to Enable/Disable the use of the proxy server, when enabled all license " +
                        "activations will use these settings to communicate with our license services.",
                "Enabled", "Disabled", proxyEnabled);

        // A JVM system property with the same key takes precedence, so the field is disabled and
        // the override notice is added at the end. Every field below repeats this check.
        if (System.getProperty("fr.http.proxy.enabled") != null) {
            isOverridden = true;
            proxyEnabledField.setDisabled(true);
        }

        TextField proxyHostField = fsb.addTextField("fr__http__proxyHost", "Proxy HostName/IP Address",
                PROXY_HOST_INFO, proxyHost);
        proxyHostField.addKnownValidation(IControl.Validation.isComputerNameOrIp);
        if (System.getProperty("fr.http.proxyHost") != null) {
            isOverridden = true;
            proxyHostField.setDisabled(true);
        }

        TextField proxyPortField = fsb.addTextField("fr__http__proxyPort", "Proxy Port", PROXY_PORT_INFO,
                proxyPort);
        proxyPortField.addKnownValidation(IControl.Validation.isPort);
        if (System.getProperty("fr.http.proxyPort") != null) {
            isOverridden = true;
            proxyPortField.setDisabled(true);
        }

        // LinkedHashMap keeps insertion order, and setSort(false) below keeps the dropdown in this
        // order. The values must match IHttpRequestBuilder.Auth names once upper-cased, because
        // isOnline converts them with valueOf.
        Map<String, String> proxyValues = new LinkedHashMap<String, String>();
        proxyValues.put("None", "None");
        proxyValues.put("Basic", "Basic");
        proxyValues.put("Digest", "Digest");
        proxyValues.put("NTLM", "NTLM");

        SelectField proxyAuthSelector = fsb.addDropDownSelector("fr__http__proxyAuthType", "Proxy " +
                "Authentication Type", PROXY_AUTH_TYPE_INFO, proxyValues, proxyAuthType);
        proxyAuthSelector.setSort(false);
        proxyAuthSelector.setEventFunction("proxyAuthChange", new String[0]);

        if (System.getProperty("fr.http.proxyAuthType") != null) {
            isOverridden = true;
            proxyAuthSelector.setDisabled(true);
        }

        TextField proxyUsernameField =
                fsb.addTextField("fr__http__proxyUser", "Proxy Username", PROXY_USER_INFO,
                        proxyUsername);
        if (System.getProperty("fr.http.proxyUser") != null) {
            isOverridden = true;
            proxyUsernameField.setDisabled(true);
        }

        PasswordField proxyPasswordField =
                fsb.addPasswordTextField("fr__http__proxyPassword", "Proxy Password", PROXY_PASSWORD_INFO);

        //  Never echo the stored password, only a mask when one is set.
        proxyPasswordField.setValue(proxyPassword == null || proxyPassword.isEmpty() ? "" : "********");
        fsb.addHiddenTextField("ignore_encrypt_des", "fr__http__proxyPassword");
        if (System.getProperty("fr.http.proxyPassword") != null) {
            isOverridden = true;
            proxyPasswordField.setDisabled(true);
        }

        TextField proxyDomainField = fsb.addTextField("fr__http__proxyDomain", "Proxy Domain", PROXY_DOMAIN_INFO
                , proxyDomain);
        if (System.getProperty("fr.http.proxyDomain") != null) {
            isOverridden = true;
            proxyDomainField.setDisabled(true);
        }

        TextField proxyWorkstationField = fsb.addTextField("fr__http__proxyWorkstation", "Proxy Workstation",
                PROXY_WORKSTATION_INFO, proxyWorkstation);
        if (System.getProperty("fr.http.proxyWorkstation") != null) {
            isOverridden = true;
            proxyWorkstationField.setDisabled(true);
        }

        // The notice is added once, no matter how many fields are overridden.
        if (isOverridden) {
            fsb.addDescriptionField("One or more of the proxy settings above are being overridden via system " +
                    "properties. If you want to change these settings, Please <b>remove</b> them from " +
                    "your system properties");
        }
        fsb.addDescriptionField("Use the 'Test Proxy' button to perform a test connection to the URL below.");

        // Pre-filled with the same URL isOnline tries second.
        fsb.addTextField("fr__http__proxyUrl", "Test Url", PROXY_URL, odl.getUrl(true));

        ButtonField buttonField = fsb.addButtonField("fr__http__proxy__test", "Test Proxy", "", "testProxyConnection");
        buttonField.setHideButtonLabel(true);

        // Carries the activate or deactivate flag through a save, so the rebuilt page still offers
        // the matching retry button.
        String pageType = "";
        if (parameters.containsKey("activate")) {
            pageType = "&activate";
        } else if (parameters.containsKey("deactivate")) {
            pageType = "&deactivate";
        }

        IControl saveBtn = builder.addBottomButton("save_proxy_configuration", "Save Proxy Configuration",
                getPageUrlId());
        saveBtn.setEventFunction("submitFormStatic",
                new String[]{Link.reactorCommand(getPageUrlId()) + "&saveProxy&save" + pageType});
        saveBtn.setIcon(IControl.Icon.upload);

        // Only one retry button is shown. "activate" is checked first, so it wins if both flags
        // are present.
        if (parameters.containsKey("activate")) {

            IControl control = builder.addBottomButton("attempt_online_activation", "Attempt Online Activation",
                    getPageUrlId());

            control.setEventFunction("submitFormStatic",
                    new String[]{Link.reactorCommand(getPageUrlId()) + "&submitActivate&activate"});
            control.setIcon(IControl.Icon.upload);
        } else if (parameters.containsKey("deactivate")) {
            IControl control = builder.addBottomButton("attempt_online_deactivation", "Attempt Online Deactivation",
                    getPageUrlId());
            control.setEventFunction("submitFormStatic",
                    new String[]{Link.reactorCommand(getPageUrlId()) + "&submitDeactivate&deactivate"});
            control.setIcon(IControl.Icon.upload);
        }

        // A successful activation or deactivation leaves the pop-up for the about page. A
        // successful save keeps the pop-up open to show its message, because saveProxy is still in
        // the parameters.
        if (responsePage != null && responsePage.isSuccess() && !parameters.containsKey("saveProxy")) {
            String location = Link.reactorCommand("about");

            // This redirect replaces the page JSON, so the builder output above is discarded in
            // this branch.
            setPageString(Link.redirectCommand(location), "text/html", "200 OK");

        } else {
            //  Add the page command and set the output.
            setPageString(builder.toJSONString());
        }
    }
    
    /**
     Return the command id used to reference this page.  This will usually be a unique id (only contains
     letters and numbers) that can also be used on the url to reference the correct class to run for this
     page.
     
     @return - Command id.
     */
    @Override
    protected String getPageUrlId() {
        return "manProxySettings";
    }
    
    /**
     * The reachability check runs before applyChanges, so it uses the stored proxy settings, with
     * only the enabled flag taken from the request. Nothing is saved when the check fails.
     */
    private ResponsePage attemptActivation() {
        if (isOnline()) {
            try {
                configuration.applyChanges(parameters);
            } catch (ConfigurationInvalidException ex) {
                // A validation failure stops here, before any licence call is made.
                return ResponsePage.errorResponse("Config failed validation");
            }
            try {
                odl.activate();
                return ResponsePage.successResponse("License was activated successfully");
            } catch (LicenseException ex) {
                return ResponsePage.errorResponse(
                        "Activation attempt failed. Proxy settings were correct, however, the license provided is not valid");
            } catch (HttpException e) {
                return ResponsePage.errorResponse(
                        "The current proxy settings configured via System Property are incorrect. Please revise these " +
                                "settings and try again.");

            }
        } else {
            return ResponsePage.errorResponse("Could not communicate to the internet.");
        }
    }
    
    /**
     * Same order as attemptActivation: check reachability, save the posted settings, then call the
     * licence service.
     */
    private ResponsePage attemptDeactivation() {
        if (isOnline()) {
            try {
                configuration.applyChanges(parameters);
            } catch (ConfigurationInvalidException ex) {
                return ResponsePage.errorResponse("Config failed validation");
            }
            try {
                odl.deactivate();
                return ResponsePage.successResponse("License was deactivated successfully");
            } catch (LicenseException ex) {
                return ResponsePage.errorResponse(
                        "Deactivation attempt failed. Proxy settings were correct, however, the license provided is not valid");
            } catch (HttpException e) {
                return ResponsePage.errorResponse(
                        "The current proxy settings configured via System Property are incorrect. Please revise these " +
                                "settings and try again.");

            }
        } else {
            return ResponsePage.errorResponse("Could not communicate to the internet.");
        }
    }
    
    /**
     * The settings are saved without any reachability check.
     */
    private ResponsePage saveProxySettings() {
        try {
            configuration.applyChanges(parameters);
            return ResponsePage.successResponse("Proxy settings saved successfully");
        } catch (ConfigurationInvalidException e) {
            return ResponsePage.errorResponse("Error saving proxy settings.");
        }
    }
    
    /**
     * Tries getUrl(false) first and falls back to getUrl(true). The page counts as online if
     * either answers.
     */
    private boolean isOnline() {
        if (isOnline(odl.getUrl(false))) {
            return true;
        } else {
            return isOnline(odl.getUrl(true));
        }
    }
    
    private boolean isOnline(String url) {
        String proxyHost = configuration.getStringValue("fr.http.proxyHost");
        String proxyPort = configuration.getStringValue("fr.http.proxyPort");
        String proxyUsername = configuration.getStringValue("fr.http.proxyUser");
        String proxyPass = configuration.getStringValue("fr.http.proxyPassword");
        String proxyAuthType = configuration.getStringValue("fr.http.proxyAuthType");
        String proxyWorkstation = configuration.getStringValue("fr.http.proxyWorkstation");
        String proxyDomain = configuration.getStringValue("fr.http.proxyDomain");
        // Only the enabled flag comes from the request. If it is absent, Boolean.valueOf yields
        // false and the request goes out without a proxy.
        String proxyEnabled = (String) parameters.get("fr__http__proxy__enabled");

        String useProxyPass;
        if (proxyPass != null && !proxyPass.isEmpty()) {
            // "********" is the mask the form shows instead of a stored password. When that mask
            // is what is stored, the real value is fetched through getEncodedValue.
            if (proxyPass.equals("********")) {
                useProxyPass = configuration.getEncodedValue("fr.http.proxyPassword");
            } else {
                useProxyPass = proxyPass;
            }
        } else {
            useProxyPass = null;
        }

        // The stored name is upper-cased to match the enum constant, e.g. "Ntlm" to NTLM. This
        // sits outside the try, so an exception here propagates instead of returning false.
        IHttpRequestBuilder.Auth auth = IHttpRequestBuilder.Auth.valueOf(proxyAuthType.toUpperCase());
        IHttpRequestBuilder builder;

        try {
            builder = httpFetcherService.builder(url);

            //  Add the http method type.
            builder.withMethod(IHttpRequestBuilder.Method.HEAD);

            if (Boolean.valueOf(proxyEnabled)) {
                // Integer.parseInt throws on a blank or non-numeric port. The catch below turns
                // that into an offline result.
                builder.enableProxy(proxyHost, Integer.parseInt(proxyPort), auth, proxyUsername, useProxyPass,
                        proxyWorkstation, proxyDomain);
            }

            IHttpRequest request = builder.build();

            //  Send the request and return the response.
            IHttpResponse response = httpFetcherService.execute(request);

            // Only an exact 200 counts. Redirects and other 2xx codes are treated as offline.
            return response.statusCode() == 200;
        } catch (Exception e) {
            // Any failure while building or sending the request reports offline, and the cause is
            // discarded.
            return false;
        }
    }
    
    /**
     Method called by OSGi to inject the odl service.
     Called by the system when there is a registered IODLicenseService service available.
     
     @param odl - The odl service.
     
     @see IODLicenseService#getUrl(boolean) getUrl
     */
    protected void bindOdl(IODLicenseService odl) {
        this.odl = odl;
    }
    
    /**
     Method called by OSGi to remove the odl service.
     Called by the system when an IODLicenseService service has been removed.
     
     @param service - The odl service.
     */
    protected void unbindOdl(IODLicenseService service) {
        // Only clear the field if it still holds the service being removed, so an unbind arriving
        // after a rebind keeps the newer service. The other unbind methods follow the same rule.
        if (this.odl == service) {
            this.odl = null;
        }
    }
    
    /**
     Method called by OSGi to inject the configuration service.
     Called by the system when there is a registered IConfiguration service available.
     
     @param configuration - The configuration service.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }
    
    /**
     Method called by OSGi to remove the configuration service.
     Called by the system when an IConfiguration service has been removed.
     
     @param configuration - The configuration service.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
    
    /**
     Method called by OSGI to inject the log service.
     Called by the system when there is a registered IFusionLoggerService service available.
     
     @param log - The log service.
     */
    protected void bindLog(IFusionLoggerService log) {
        this.log = log;
    }
    
    /**
     Method called by OSGI to remove the log service.
     Called by the system when an IFusionLoggerService service has been removed.
     
     @param service - The log service.
     */
    protected void unbindLog(IFusionLoggerService service) {
        if (this.log == service) {
            this.log = null;
        }
    }
    
    /**
     Method called by OSGI to inject the version service.
     Called by the system when there is a registered IVersion service available.
     
     @param version - The version service.
     */
    protected void bindVersion(IVersion version) {
        this.version = version;
    }
    
    /**
     Method called by OSGI to remove the version service.
     Called by the system when an IVersion service has been removed.
     
     @param version - The version service.
     */
    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }
    
    /**
     Method called by OSGI to inject the httpFetcherService service.
     Called by the system when there is a registered IHttpFetcherService service available.
     
     @param httpFetcherService - The httpFetcherService service.
     */
    protected void bindHttpFetcherService(IHttpFetcherService httpFetcherService) {
        this.httpFetcherService = httpFetcherService;
    }
    
    /**
     Method called by OSGI to remove the httpFetcherService service.
     Called by the system when an IHttpFetcherService service has been removed.
     
     @param service - The httpFetcherService service.
     */
    protected void unbindHttpFetcherService(IHttpFetcherService service) {
        if (this.httpFetcherService == service) {
            this.httpFetcherService = null;
        }
    }
}
