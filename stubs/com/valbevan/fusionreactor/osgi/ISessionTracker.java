/*
 * Stand-in for the host's session tracker API: the HTTP sessions of the server's applications.
 * Application names start with "/"; "/total" stands for all of them. Long.MIN_VALUE is an unknown
 * figure.
 */
package com.valbevan.fusionreactor.osgi;

import java.util.Collection;

public interface ISessionTracker
{
    /** The applications seen so far and "/total"; a new collection. */
    Collection<String> getApplicationNames();

    /** The sessions alive now, of all applications. */
    long getActive();

    /** The sessions created so far, of all applications. */
    long getTotalCount();

    long getActive(String application);

    /** Created so far. */
    long getCreated(String application);

    /** Destroyed so far. */
    long getDestroyed(String application);

    /** Refused so far. */
    long getRejected(String application);

    long getTotalCount(String application);
}
