/* Stand-in for the host's licence API: the licence was activated by hand, so it is deactivated by hand too. */
package com.valbevan.fusionreactor.plugin.api;

public class LicenseIsManualException extends LicenseException
{
    public LicenseIsManualException(String message)
    {
        super(message);
    }
}
