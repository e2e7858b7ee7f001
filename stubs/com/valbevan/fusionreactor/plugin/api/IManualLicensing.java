/* Stand-in for the host's licence API: activation and deactivation by hand, through the licence portal. */
package com.valbevan.fusionreactor.plugin.api;

public interface IManualLicensing
{
    String getActivationInputString(String licenseKey);

    void activate(String licenseKey, String activationKey) throws LicenseException;

    String getDeactivationInputString();
}
