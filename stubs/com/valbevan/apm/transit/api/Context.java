/* Stand-in for the host's transaction registry API: a named set of data attached to a transaction. */
package com.valbevan.apm.transit.api;

public interface Context
{
}
