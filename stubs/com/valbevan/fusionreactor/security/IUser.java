/* Stand-in for the host's security API: one user of the web UI. */
package com.valbevan.fusionreactor.security;

public interface IUser
{
    String getHomeUrl();
}
