/* Stand-in for the host's help API: gives the text and the web address of a help topic by its key. */
package com.valbevan.help.linked;

import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface ILinkedHelpProvider
{
    void setDefaultLocale(Locale locale);

    List<Locale> getSupportedLocales();

    String getName();

    String getDisplayText(String key, Locale locale) throws IllegalArgumentException;

    String getDisplayText(String key) throws IllegalArgumentException;

    List<IHelpCatalog> getCatalogs();

    void configure(Map settings) throws HelpConfigurationException;

    URL getURL(String key, Locale locale);

    URL getURL(String key);
}
