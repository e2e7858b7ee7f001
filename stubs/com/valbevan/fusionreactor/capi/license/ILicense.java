/* Stand-in for the host's licence API: what the installed licence is. */
package com.valbevan.fusionreactor.capi.license;

public interface ILicense
{
    LicenseType getType();

    LicenseState getState();

    boolean isLicensed();

    String getLicenseKey();

    String getLicenseName();

    boolean isManualActivation();

    boolean isHosting();

    boolean isCloud();

    long getLeaseExpiry();

    long getLastChecked();

    enum LicenseType
    {
        NONE, TRIAL, STANDARD, ENTERPRISE, ULTIMATE, DEVELOPER
    }
}
