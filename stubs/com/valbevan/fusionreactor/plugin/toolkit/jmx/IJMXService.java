/* Stand-in for the host's JMX toolkit: the service that reads MBeans by object name. */
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.Collection;

import javax.management.MalformedObjectNameException;
import javax.management.QueryExp;

public interface IJMXService
{
    /** The names of the MBeans that match the name (a pattern may hold wildcards) and the query (null for all). */
    Collection<String> queryJMX(String name, QueryExp query) throws MalformedObjectNameException;

    /** The MBeans that match, each with the values of these attributes. */
    Collection<JMXResult> queryJMX(String name, QueryExp query, String[] attributes) throws MalformedObjectNameException;

    /** The attribute's value, or null when the MBean or the attribute is absent. */
    Object getAttribute(String objectName, String attribute) throws MalformedObjectNameException;
}
