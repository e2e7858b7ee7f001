/* Stand-in for the host's JMX service (IJMXService): reads the MBeans of this JVM's platform MBean server. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

public class PlatformJmx implements IJMXService
{
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Override
    public Collection<String> queryJMX(String name, QueryExp query) throws MalformedObjectNameException
    {
        List<String> names = new ArrayList<>();
        for (ObjectName found : server.queryNames(new ObjectName(name), query))
            names.add(found.toString());
        return names;
    }

    @Override
    public Collection<JMXResult> queryJMX(String name, QueryExp query, String[] attributes) throws MalformedObjectNameException
    {
        List<JMXResult> results = new ArrayList<>();
        for (ObjectName found : server.queryNames(new ObjectName(name), query))
        {
            Map<String, Object> values = new HashMap<>();
            try
            {
                for (Attribute attribute : server.getAttributes(found, attributes).asList())
                    values.put(attribute.getName(), attribute.getValue());
            }
            catch (InstanceNotFoundException | ReflectionException e)
            {
                // unregistered since the query: no values
            }
            results.add(new JMXResult(found.toString(), values));
        }
        return results;
    }

    @Override
    public Object getAttribute(String objectName, String attribute) throws MalformedObjectNameException
    {
        try
        {
            return server.getAttribute(new ObjectName(objectName), attribute);
        }
        catch (MalformedObjectNameException e)
        {
            throw e;
        }
        catch (JMException e)
        {
            // no such MBean or attribute, or the MBean failed to give it
            return null;
        }
    }
}
