/* Stand-in for the host's licence API: the id of this run of the agent. */
package com.valbevan.fusionreactor.capi.license;

public interface ISessionProvider
{
    String getSessionId();
}
