/* Stand-in for the host's session provider (ISessionProvider): a new random id for each run of the launcher. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.capi.license.ISessionProvider;

import java.util.UUID;

public class SessionProvider implements ISessionProvider
{
    private final String id = UUID.randomUUID().toString();

    public String getSessionId()
    {
        return id;
    }
}
