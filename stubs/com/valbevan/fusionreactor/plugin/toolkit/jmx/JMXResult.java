/* Stand-in for the host's JMX toolkit: one MBean found by a query, with the attribute values read. */
package com.valbevan.fusionreactor.plugin.toolkit.jmx;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JMXResult
{
    private final String objectName;
    private final Map<String, Object> attributes;

    public JMXResult(String objectName, Map<String, Object> attributes)
    {
        this.objectName = objectName;
        this.attributes = attributes;
    }

    /** The pattern's first group in the object name, or the whole name when the pattern does not match it. */
    public String cutObjectName(Pattern pattern)
    {
        Matcher matcher = pattern.matcher(objectName);
        return matcher.matches() ? matcher.group(1) : objectName;
    }

    /** The value read for the attribute, or null. */
    public Object getAttributeObject(String attribute)
    {
        return attributes.get(attribute);
    }
}
