/* Stand-in for the host's licence API: the online licence service, which talks to the licence server. */
package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.capi.http.HttpException;

public interface IODLicenseService
{
    void renew() throws HttpException, LicenseException;

    void activate() throws HttpException, LicenseException;

    void deactivate() throws HttpException, LicenseException;

    void apply(String licenseKey) throws HttpException, LicenseException;

    boolean isLicensed();

    boolean isTrial();

    boolean isDeveloper();

    LicenseKeyLocation getLicenseKeyLocation();

    /** The licence server's address; {@code secure} gives it over https. */
    String getUrl(boolean secure);

    enum LicenseKeyLocation
    {
        NONE, REACTOR_CONF, SYSTEM_PROPERTY
    }
}
