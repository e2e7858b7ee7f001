/* Stand-in for the host's server discovery API: the application server found. */
package com.valbevan.fusionreactor.server.discovery.api;

public interface IServer
{
    Server getServer();

    String getVersion();

    Object getHome();

    java.util.Map<String, String> getServerProperties();
}
