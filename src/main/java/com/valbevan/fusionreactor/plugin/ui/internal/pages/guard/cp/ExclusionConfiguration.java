package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The values that prefill a new protection restriction: the request text of the rule and whether
 * the rule checks the host name and the parameters.
 */
public class ExclusionConfiguration {

    /** The request text of the rule. */
    public String url;

    /** Whether the rule text starts with the host name. */
    public boolean useHostname;

    /** Whether the rule text ends with the query string. */
    public boolean useParams;

    /**
     * Derives a rule from a request URL: the path, and the query string when there is one, which
     * then turns parameter checking on. The host is not checked, so the rule holds on every host
     * name of the server. For example, "http://host/app/index.cfm?a=1" gives "/app/index.cfm?a=1"
     * with parameters checked.
     *
     * @param url the full URL of a request
     * @param configuration the configuration (this derivation does not read it)
     * @return the prefill for the rule
     * @throws MalformedURLException when the text is not a URL
     */
    public static ExclusionConfiguration getExclusionConfiguration(String url, IConfiguration configuration)
            throws MalformedURLException {
        URL parsed = new URL(url);
        ExclusionConfiguration exclusion = new ExclusionConfiguration();
        String path = parsed.getPath().length() == 0 ? "/" : parsed.getPath();
        String query = parsed.getQuery();
        exclusion.useHostname = false;
        exclusion.useParams = query != null && query.length() > 0;
        exclusion.url = exclusion.useParams ? path + "?" + query : path;
        return exclusion;
    }
}
