/*
 * Reuses the transaction history page for JDBC under its own page id and title, and renders every
 * flavour with the JDBC row-count renderer.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.jdbc;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.requests.TransactionHistory;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCTransactionHistory extends TransactionHistory {

    @Override
    protected String getPageUrlId() {
        return "historyJDBC";
    }

    @Override
    public ITransactionRenderer getRenderer(String flavour) {
        // The flavour argument is ignored; the renderer name is fixed.
        return getTransit().getRenderer("JDBCRequestRowCountRenderer");
    }

    @Override
    public String getPageTitle() {
        return "JDBC Transaction History";
    }
}
