/* Stand-in for the host's configuration API: how the licence was activated. */
package com.valbevan.fusionreactor.osgi.configuration;

public interface ILicenseAccess
{
    boolean isManualActivation();
}
