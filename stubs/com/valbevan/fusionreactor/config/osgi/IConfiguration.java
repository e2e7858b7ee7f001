/* Stand-in for the host's configuration API: the reactor.conf store as the pages call it. */
package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Properties;

public interface IConfiguration
{
    String getStringValue(String key);

    boolean getBooleanValue(String key);

    long getLongValue(String key);

    String getEncodedValue(String key);

    String getEncodedValue(String key, String defaultValue);

    void setValue(String key, String value) throws ConfigurationInvalidException;

    Properties getAsProperties();
}
