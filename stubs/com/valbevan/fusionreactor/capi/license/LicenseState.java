/* Stand-in for the host's licence API: the state of the installed licence. */
package com.valbevan.fusionreactor.capi.license;

public enum LicenseState
{
    ACTIVE, DEACTIVATED, DISABLED, EXPIRED, NOTFOUND
}
