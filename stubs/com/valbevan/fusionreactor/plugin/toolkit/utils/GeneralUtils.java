/* Stand-in for the host's toolkit utilities: finds the servers whose MBeans are registered in this JVM. */
package com.valbevan.fusionreactor.plugin.toolkit.utils;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;

import java.util.Collection;
import java.util.TreeSet;

import javax.management.MalformedObjectNameException;

public final class GeneralUtils
{
    private GeneralUtils()
    {
    }

    /** True when Cassandra's storage service MBean is registered. */
    public static boolean findCassandra(IJMXService jmx)
    {
        try
        {
            return !jmx.queryJMX("org.apache.cassandra.db:type=StorageService", null).isEmpty();
        }
        catch (MalformedObjectNameException e)
        {
            return false;
        }
    }

    /** The JMX domain that holds Vert.x's metrics (MBeans named vertx.*), or null when there is none. */
    public static String findVertx(IJMXService jmx)
    {
        try
        {
            Collection<String> names = new TreeSet<>(jmx.queryJMX("*:name=vertx.*", null));
            return names.isEmpty() ? null : names.iterator().next().split(":", 2)[0];
        }
        catch (MalformedObjectNameException e)
        {
            return null;
        }
    }
}
