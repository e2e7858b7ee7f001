/*
 * Stand-in for the host's reactor.conf: a key/value store in <instance>/conf/reactor.conf, seeded
 * from reactor.conf.defaults. A change of a key that a registered IConfigurationEvent watches
 * posts that event's topic through EventAdmin.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.events.IConfigurationEvent;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ReactorConf implements com.valbevan.fusionreactor.config.osgi.IConfiguration,
    com.valbevan.fusionreactor.osgi.configuration.IConfiguration
{
    private final BundleContext context;
    private final File file;
    private final Properties values = new Properties();

    ReactorConf(BundleContext context, File instance, Map<String, String> settings) throws IOException
    {
        this.context = context;
        this.file = new File(instance, "conf/reactor.conf");
        try (InputStream in = ReactorConf.class.getResourceAsStream("reactor.conf.defaults"))
        {
            values.load(in);
        }
        if (file.exists())
            try (InputStream in = new FileInputStream(file))
            {
                values.load(in);
            }
        values.putAll(settings);
        values.setProperty("instance_location", instance.getAbsolutePath());
        values.setProperty("server.start.time", String.valueOf(System.currentTimeMillis()));
        save();
    }

    private synchronized void save() throws IOException
    {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            values.store(out, "reactor.conf");
        }
    }

    public String getStringValue(String key)
    {
        return values.getProperty(key);
    }

    public boolean getBooleanValue(String key)
    {
        return Boolean.parseBoolean(values.getProperty(key));
    }

    public boolean getBooleanValue(String key, boolean defaultValue)
    {
        String value = values.getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public long getLongValue(String key)
    {
        String value = values.getProperty(key);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    public String getEncodedValue(String key)
    {
        return getEncodedValue(key, null);
    }

    public String getEncodedValue(String key, String defaultValue)
    {
        String value = values.getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : Des.dec(value);
    }

    public void setValue(String key, String value) throws ConfigurationInvalidException
    {
        Map<String, String> changes = new HashMap<>();
        changes.put(key, value);
        store(changes);
    }

    public String getStringValue(String key, String defaultValue)
    {
        return values.getProperty(key, defaultValue);
    }

    public int getIntValue(String key)
    {
        return getIntValue(key, 0);
    }

    public int getIntValue(String key, int defaultValue)
    {
        String value = values.getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Apply a submitted form as the host does: a name {@code a__b__c} is the key {@code a.b.c}
     * (a name with a "." is a key already, e.g. a count key); a name with neither is a request
     * parameter and is left out. {@code __DELETE__} removes the key. The fields that the form
     * names in {@code ignore_encrypt_des} are stored DES-encoded, unless they hold the mask that
     * the form shows for a stored secret, which leaves the stored value. All changes are checked
     * before any is stored: a count must be a whole number of at least 0 and a regex pattern must
     * compile.
     */
    public void applyChanges(Map changes) throws ConfigurationInvalidException
    {
        Set<String> encoded = new TreeSet<>();
        Object encrypt = changes.get("ignore_encrypt_des");
        if (encrypt != null)
            for (String name : String.valueOf(encrypt).split(","))
                encoded.add(name.trim());
        Map<String, String> store = new HashMap<>();
        for (Object o : changes.entrySet())
        {
            Map.Entry<?, ?> change = (Map.Entry<?, ?>) o;
            String name = String.valueOf(change.getKey());
            if (!name.contains("__") && !name.contains("."))
                continue;
            String key = name.replace("__", ".");
            String value = change.getValue() == null ? "" : String.valueOf(change.getValue());
            if (value.equals("__DELETE__"))
                value = null;
            else if (key.endsWith(".count") && !value.trim().matches("[0-9]+"))
                throw new ConfigurationInvalidException(key + " must be a whole number of at least 0, not '" + value + "'");
            else if (key.endsWith(".regex_pattern"))
                try
                {
                    java.util.regex.Pattern.compile(value);
                }
                catch (java.util.regex.PatternSyntaxException e)
                {
                    throw new ConfigurationInvalidException(key + " is not a valid regular expression: " + e.getDescription());
                }
            else if (encoded.contains(name) && value.equals("********"))
                continue;
            else if (encoded.contains(name) && !value.isEmpty())
                value = Des.enc(value);
            store.put(key, value);
        }
        store(store);
    }

    /**
     * Store the values, then post the topic of each IConfigurationEvent that watches a changed
     * key.
     */
    synchronized void store(Map<String, String> changes) throws ConfigurationInvalidException
    {
        Set<String> changed = new TreeSet<>();
        for (Map.Entry<String, String> change : changes.entrySet())
        {
            if (change.getKey() == null || change.getKey().isEmpty())
                throw new ConfigurationInvalidException("A key is required");
            Object old = change.getValue() == null ? values.remove(change.getKey()) : values.setProperty(change.getKey(), change.getValue());
            if (old == null ? change.getValue() != null : !old.equals(change.getValue()))
                changed.add(change.getKey());
        }
        try
        {
            save();
        }
        catch (IOException e)
        {
            throw new ConfigurationInvalidException("Could not save reactor.conf: " + e.getMessage());
        }
        if (!changed.isEmpty())
            postChangeEvents(changed);
    }

    private void postChangeEvents(Set<String> changed)
    {
        try
        {
            ServiceReference<?>[] watchers = context.getServiceReferences(IConfigurationEvent.class.getName(), null);
            ServiceReference<EventAdmin> bus = context.getServiceReference(EventAdmin.class);
            if (watchers == null || bus == null)
                return;
            for (ServiceReference<?> reference : watchers)
            {
                IConfigurationEvent watcher = (IConfigurationEvent) context.getService(reference);
                for (String key : watcher.buildWatcherKeys())
                    if (changed.contains(key))
                    {
                        context.getService(bus).postEvent(new Event(watcher.getEventTopic(), new HashMap<String, Object>()));
                        break;
                    }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Properties getAsProperties()
    {
        Properties copy = new Properties();
        copy.putAll(values);
        return copy;
    }

    public boolean getBooleanValueOrDefault(String key, boolean defaultValue)
    {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getStringValueOrDefault(String key, String defaultValue)
    {
        return values.getProperty(key, defaultValue);
    }

    public long getLongValueOrDefault(String key, long defaultValue)
    {
        String value = values.getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value.trim());
    }
}
