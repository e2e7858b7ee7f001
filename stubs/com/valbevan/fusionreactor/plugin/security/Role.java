/* Stand-in for the host's security API: the roles that a page checks the current user against. */
package com.valbevan.fusionreactor.plugin.security;

public enum Role
{
    Administrator,
    InstanceAdministrator
}
