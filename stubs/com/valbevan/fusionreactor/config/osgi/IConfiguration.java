/* Stand-in for the host's configuration API: the reactor.conf store as the pages call it. */
package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.util.Map;
import java.util.Properties;

public interface IConfiguration
{
    String getStringValue(String key);

    String getStringValue(String key, String defaultValue);

    int getIntValue(String key);

    int getIntValue(String key, int defaultValue);

    boolean getBooleanValue(String key);

    boolean getBooleanValue(String key, boolean defaultValue);

    long getLongValue(String key);

    String getEncodedValue(String key);

    String getEncodedValue(String key, String defaultValue);

    void setValue(String key, String value) throws ConfigurationInvalidException;

    Properties getAsProperties();

    /**
     * Apply the changes of a submitted form: names {@code a__b__c} are keys {@code a.b.c}, a value
     * {@code __DELETE__} removes its key.
     */
    void applyChanges(Map changes) throws ConfigurationInvalidException;
}
