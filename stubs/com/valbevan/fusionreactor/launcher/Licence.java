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
}
