/*
 * Tests whether a URL can be reached through proxy settings taken from request parameters, and
 * answers with a small JSON string. doCommand first tries the URL as given; if that fails, it
 * retries the same host, port and path over plain http. Each attempt sends a HEAD request and
 * overwrites the page string with its own outcome, so the client sees the last attempt's message.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.toolkit.http.HTTPFetcher;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.net.URL;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONValue;

/**
 * FusionReactor UI Service page that tests a connection through the given proxy settings.
 * The page URL id is "testProxy".
 * 
 * @see PageContributorImpl for the available methods
 */

@Component(policy = ConfigurationPolicy.IGNORE)
public class TestProxy extends PageContributorImpl {
    
    /**
     * Used only to fetch the stored proxy password when the request sends the mask placeholder.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    
    @Override
    protected void doCommand() throws Exception {
        
        // String.valueOf turns a missing parameter into the text "null", which the URL constructor
        // rejects with a MalformedURLException that propagates out of doCommand.
        String url = String.valueOf(parameters.get("proxyUrl"));

        URL https = new URL(url);
        if (!testConnection(https.toString())) {
            URL http = new URL("http", https.getHost(), https.getPort(), https.getFile());
            testConnection(http.toString());
        }
    }
    
    protected boolean testConnection(String url) throws Exception {
        
        HTTPFetcher httpFetcher = new HTTPFetcher(url);
        httpFetcher.setMethod("HEAD");
        
        String proxyPass = (String) parameters.get("proxyPass");
        String useProxyPass;
        if (proxyPass != null && !proxyPass.isEmpty()) {
            // The masked value means the stored password was left unchanged, so the configured
            // encoded value is used instead.
            if (proxyPass.equals("********")) {
                useProxyPass = configuration.getEncodedValue("fr.http.proxyPassword");
            } else {
                useProxyPass = proxyPass;
            }
        } else {
            useProxyPass = null;
        }
        
        try {

            // Missing parameters become the text "null" through String.valueOf; only the password
            // stays a real null when it is absent or empty.
            httpFetcher.configureProxyManual(String.valueOf(parameters.get("proxyHost")), 
                                             String.valueOf(parameters.get("proxyPort")), 
                                             String.valueOf(parameters.get("proxyUser")), 
                                             useProxyPass, 
                                             String.valueOf(parameters.get("proxyAuth")), 
                                             String.valueOf(parameters.get("proxyWork")), 
                                             String.valueOf(parameters.get("proxyDomain")));
                  
            httpFetcher.fetchData();
            int statusCode = httpFetcher.getStatusCode();

            if (statusCode == 200) {
                // Success is labeled by whether the URL text contains "https" anywhere, not by its
                // scheme.
                if(url.contains("https")) {
                    setPageString("{\"response\":\"200 OK - Connection Successful (HTTPS)\"}");
                } else {
                    setPageString("{\"response\":\"200 OK - Connection Successful (Retried with HTTP)\"}");
                }
                return true;
            } else if (httpFetcher.getCaughtException() != null) {
                // For a non-200 status, reports the fetcher's recorded exception if there is one,
                // otherwise a generic message.
                setPageString("{\"error\":true,\"response\":\" "+JSONValue.escape(httpFetcher.getCaughtException().toString())+".\"}");
            } else {
                setPageString("{\"error\":true,\"response\":\"Unable connect to license service.\"}");
            }
        } catch (Exception e) {
            setPageString("{\"error\":true,\"response\":\""+JSONValue.escape(e.toString())+"\"}");
        }
        // Reached for every non-200 outcome and for any thrown exception; the false result makes
        // doCommand retry over http.
        return false;
    }
    
    
    
    /**
     * This is the section of the URL that should be used as the page to look-up.
     *
     * @return the non-null, non-empty string unique ID for this page.
     */
    @Override
    protected String getPageUrlId() {
        return "testProxy";
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
