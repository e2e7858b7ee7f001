/* Stand-in for the host's licence API: the licence server refused a request. */
package com.valbevan.fusionreactor.plugin.api;

public class LicenseException extends Exception
{
    public LicenseException(String message)
    {
        super(message);
    }
}
