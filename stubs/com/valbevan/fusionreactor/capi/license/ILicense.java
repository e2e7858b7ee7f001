/* Stand-in for the host's licence API: what the installed licence is. */
package com.valbevan.fusionreactor.capi.license;

public interface ILicense
{
    LicenseType getType();

    LicenseState getState();

    boolean isLicensed();

    enum LicenseType
    {
        NONE, TRIAL, STANDARD, ENTERPRISE, ULTIMATE, DEVELOPER
    }
}
