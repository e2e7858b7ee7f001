/*
 * Reuses the slow and long transactions page under its own page id and renders every flavour with
 * the JDBC row-count renderer.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.jdbc;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.requests.SlowLongTransactions;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCSlowLongTransactions extends SlowLongTransactions {

    @Override
    protected String getPageUrlId() {
        return "slowLongJDBC";
    }

    @Override
    public ITransactionRenderer getRenderer(String flavour) {
        // The flavour argument is ignored, so every flavour is shown with the same fixed renderer.
        return getTransit().getRenderer("JDBCRequestRowCountRenderer");
    }
}
