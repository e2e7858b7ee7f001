/* Stand-in for the host's page contributor API: the service that every page registers. */
package com.valbevan.fusionreactor.plugin.ux;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;

public interface IPageContributor
{
    IResponse doCommand(Map parameters, Map headers, String user, InetAddress address, String url, String method) throws Exception;

    interface IResponse
    {
        Map<String, String> getHeaders();

        String getMime();

        String getStatus();

        InputStream getInputStream();
    }
}
