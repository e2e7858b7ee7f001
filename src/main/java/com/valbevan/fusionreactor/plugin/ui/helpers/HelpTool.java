/*
 * Publishes one help-home entry into the UX table of contents and gives static access to the help
 * provider for code that holds no component reference. The OSGi runtime binds the mandatory
 * provider through bindHelpProvider, then calls activate, which copies it into a static field.
 * getHelp and getLink read that static field, and until activation has run they fall back to a
 * placeholder provider.
 */
package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.help.IHelpCatalog;
import com.valbevan.help.ex.HelpConfigurationException;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IUxTocContributor.class)
public class HelpTool implements IUxTocContributor {
    /**
     * Shared copy of the bound provider, set only in activate; static callers reach it through
     * getHelp.
     */
    private static ILinkedHelpProvider HELP_PROVIDER;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILinkedHelpProvider helpProvider;

    protected ComponentContext context;

    @Activate
    protected void activate(ComponentContext ctxt) {
        // The mandatory reference is already bound when activate runs, so helpProvider is set
        // here; storing it statically lets getLink work from code outside the component.
        HELP_PROVIDER = helpProvider;
    }

    @Override
    public List<TOCElement> getTocContributions() {
        // The label and the URL both come from the same help key, so the entry's text matches the
        // page it opens.
        List<TOCElement> elements = new ArrayList<TOCElement>();

        TOCItem helpLink = new TOCItem(helpProvider.getDisplayText("general.help.home"),
                null, true, helpProvider.getURL("general.help.home").toString(), true, "_blank");
        // Ordinal 1, top placement and the About position name mark this as a top-level item in
        // the About area.
        helpLink.setPositionOrdinal(1);
        helpLink.setTop(true);
        helpLink.setPositionName("About");
        elements.add(helpLink);
        return elements;
    }

    public static String getLink(String key) {
        // Builds an HTML anchor that opens in a new window; before activation it yields the
        // placeholder text and the localhost URL.
        return "<a href='" + getHelp().getURL(key).toString() + "' target='_blank'>" + getHelp().getDisplayText(key) + "</a>";
    }

    public static ILinkedHelpProvider getHelp() {
        if (HELP_PROVIDER == null) {
            // Fallback used before activate has run: every text lookup answers "*Help Missing*",
            // locales and catalogs are empty, and configure does nothing, so callers get harmless
            // output instead of a null provider.
            return new ILinkedHelpProvider() {
                @Override
                public void setDefaultLocale(Locale locale) {
                }

                @Override
                public List<Locale> getSupportedLocales() {
                    return new ArrayList<Locale>();
                }

                @Override
                public String getName() {
                    return "*Help Missing*";
                }

                @Override
                public String getDisplayText(String key, Locale locale)
                        throws IllegalArgumentException {
                    return "*Help Missing*";
                }

                @Override
                public String getDisplayText(String key)
                        throws IllegalArgumentException {
                    return "*Help Missing*";
                }

                @Override
                public List<IHelpCatalog> getCatalogs() {
                    return new ArrayList<IHelpCatalog>();
                }

                @Override
                public void configure(Map settings)
                        throws HelpConfigurationException {
                }

                @Override
                public URL getURL(String key, Locale locale) {
                    // The locale is ignored; the call delegates to the single-argument form.
                    return getURL(key);
                }

                @Override
                public URL getURL(String key) {
                    try {
                        // This fixed URL is well-formed, so the catch branch and the null return
                        // are not reached in practice.
                        return new URL("http://localhost/");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };
        }
        return HELP_PROVIDER;
    }

    /**
     * Invoked by the runtime for the mandatory reference before activate.
     */
    protected void bindHelpProvider(ILinkedHelpProvider provider) {
        this.helpProvider = provider;
    }

    protected void unbindHelpProvider(ILinkedHelpProvider provider) {
        // Clears the field only when the provider being removed is the one held, so an unbind for
        // another instance leaves the current binding in place.
        if (this.helpProvider == provider) {
            this.helpProvider = null;
        }
    }
}
