/* Stand-in for the host's security API: the users who sign in to the web UI. */
package com.valbevan.fusionreactor.security;

public interface IUserManager
{
    IUser getUser(String name);
}
