/*
 * Stand-in for the host's licence access: whether the licence was activated by hand (offline),
 * as reactor.conf records it in license.activation.manual.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;

public class LicenceAccess implements ILicenseAccess
{
    private final ReactorConf conf;

    LicenceAccess(ReactorConf conf)
    {
        this.conf = conf;
    }

    public boolean isManualActivation()
    {
        return conf.getBooleanValue("license.activation.manual");
    }
}
