/*
 * Specialises the transaction history page to show JDBC errors for the current request flavour.
 * The transit, configuration and metro service references are injected through overridden
 * bind/unbind pairs, and the getters hand them to the base class. The profiler and debug thread
 * getters return null. Every flavour gets the JDBC row-count renderer, and the metric series id
 * points at the flavour's error counter.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.jdbc;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.requests.TransactionHistory;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCErrorHistory extends TransactionHistory {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    @Override
    protected ITransit getTransit() {
        return transit;
    }

    @Override
    protected IProfiler getProfiler() {
        return null;
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected IMetro getMetro() {
        // Looks the metric store up on every call, without caching; it throws NullPointerException
        // while the metro service is unbound.
        return metroService.service();
    }

    @Override
    protected IJvmtiThreadStatus getDebugThread() {
        return null;
    }

    @Override
    public ITransactionRenderer getRenderer(String flavour) {
        // The flavour argument is ignored; the renderer is always looked up by the same fixed
        // name.
        return getTransit().getRenderer("JDBCRequestRowCountRenderer");
    }

    @Override
    protected String getMetroSeriesId() {
        // For a flavour "a.b.Query" this gives "/transit/txntracker/a.b.Query/error".
        return "/transit/txntracker/" + getRequestFlavor() + "/error";
    }

    @Override
    public String getPageTitle() {
        // Keeps only the text after the last dot, e.g. "a.b.Query" gives "JDBC Error History:
        // Query"; with no dot, lastIndexOf returns -1, so the whole flavour is used.
        return "JDBC Error History: "
                + getRequestFlavor().substring(getRequestFlavor().lastIndexOf(".") + 1);
    }

    @Override
    protected String getPageUrlId() {
        return "errorsJDBC";
    }

    @Override
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only when the instance being unbound is the one currently held.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    @Override
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    @Override
    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    @Override
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    @Override
    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }
}
