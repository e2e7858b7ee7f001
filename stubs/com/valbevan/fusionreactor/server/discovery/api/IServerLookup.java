/* Stand-in for the host's server discovery API: finds the application server that the agent runs in. */
package com.valbevan.fusionreactor.server.discovery.api;

public interface IServerLookup
{
    IServer getServer();
}
