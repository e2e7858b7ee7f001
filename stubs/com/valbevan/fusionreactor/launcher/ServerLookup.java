/*
 * Stand-in for the host's server discovery: the agent runs in the launcher, a plain Java program
 * and no known application server, so the server found is a generic Java server.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

public class ServerLookup implements IServerLookup
{
    private final IServer server = new IServer()
    {
        public Server getServer()
        {
            return Server.JAVA;
        }

        /** A plain Java server's version is the JVM's. */
        public String getVersion()
        {
            return System.getProperty("java.version");
        }

        /** Its home is the folder that it was started in. */
        public Object getHome()
        {
            return new java.io.File(System.getProperty("user.dir"));
        }

        /** What it was started with: the command and its class path. */
        public java.util.Map<String, String> getServerProperties()
        {
            java.util.Map<String, String> properties = new java.util.LinkedHashMap<>();
            properties.put("command", System.getProperty("sun.java.command"));
            properties.put("class.path", System.getProperty("java.class.path"));
            return properties;
        }
    };

    public IServer getServer()
    {
        return server;
    }
}
