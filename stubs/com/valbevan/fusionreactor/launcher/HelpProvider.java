/*
 * Stand-in for the host's help provider: the web address of a help topic is the help base URL
 * (reactor.conf help.base.url) followed by the topic key, with "/" for "."; its text is the key's
 * words, capitalised.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HelpProvider implements ILinkedHelpProvider
{
    private final ReactorConf conf;
    private volatile Locale locale = Locale.ENGLISH;

    HelpProvider(ReactorConf conf)
    {
        this.conf = conf;
    }

    public void setDefaultLocale(Locale locale)
    {
        this.locale = locale;
    }

    public List<Locale> getSupportedLocales()
    {
        return Collections.singletonList(Locale.ENGLISH);
    }

    public String getName()
    {
        return "Help";
    }

    public String getDisplayText(String key, Locale locale)
    {
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("A help key is required");
        StringBuilder text = new StringBuilder();
        for (String word : key.split("[._]"))
            if (!word.isEmpty())
                text.append(text.length() == 0 ? "" : " ").append(word.substring(0, 1).toUpperCase(locale)).append(word.substring(1));
        return text.toString();
    }

    public String getDisplayText(String key)
    {
        return getDisplayText(key, locale);
    }

    public List<IHelpCatalog> getCatalogs()
    {
        return new ArrayList<>();
    }

    /** The settings come from reactor.conf. */
    public void configure(Map settings)
    {
    }

    public URL getURL(String key, Locale locale)
    {
        return getURL(key);
    }

    public URL getURL(String key)
    {
        String base = conf.getStringValue("help.base.url", "");
        try
        {
            return new URL((base.endsWith("/") ? base : base + "/") + key.replace('.', '/'));
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("Bad help base URL in reactor.conf: " + base, e);
        }
    }
}
