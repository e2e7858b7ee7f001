/* Stand-in for the host's configuration API: the read-only view of the settings with defaults. */
package com.valbevan.fusionreactor.osgi.configuration;

public interface IConfiguration
{
    boolean getBooleanValueOrDefault(String key, boolean defaultValue);

    String getStringValueOrDefault(String key, String defaultValue);

    long getLongValueOrDefault(String key, long defaultValue);
}
