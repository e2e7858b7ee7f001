/* Stand-in for the host's configuration API: a refused configuration value. */
package com.valbevan.fusionreactor.config.Validation;

public class ConfigurationInvalidException extends Exception
{
    public ConfigurationInvalidException(String message)
    {
        super(message);
    }
}
