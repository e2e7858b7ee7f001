/* Stand-in for the host's licence: there is no key, so it reports no licence. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;

public class Licence implements ILicense
{
    public LicenseType getType()
    {
        return LicenseType.NONE;
    }

    public LicenseState getState()
    {
        return LicenseState.NOTFOUND;
    }

    public boolean isLicensed()
    {
        return false;
    }

    public String getLicenseKey()
    {
        return null;
    }

    public String getLicenseName()
    {
        return null;
    }

    public boolean isManualActivation()
    {
        return false;
    }

    public boolean isHosting()
    {
        return false;
    }

    public boolean isCloud()
    {
        return false;
    }

    /** No lease: 0 is unset. */
    public long getLeaseExpiry()
    {
        return 0;
    }

    /** Never checked: 0 is unset. */
    public long getLastChecked()
    {
        return 0;
    }
}
