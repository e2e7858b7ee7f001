/*
 * Sets one configuration value, opens the transactionSettings page as a manager and checks that
 * the form shows it and another key's current value, then puts the old value back.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.transactions;

import static com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson.field;
import static org.junit.Assert.assertEquals;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.junit.Test;

public class TransactionSettingsTest
{
    @Test
    public void showsTheFormFilledFromReactorConf() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        IConfiguration conf = launcher.service(IConfiguration.class);
        String before = conf.getStringValue("mongo.queryplan.verbosity");
        // executionStats is set first so that the field check shows the page reads the live
        // configuration and not a fixed value.
        conf.setValue("mongo.queryplan.verbosity", "executionStats");
        try
        {
            String page = launcher.call("transactionSettings", "manager");
            assertEquals("executionStats", field(page, "mongo__queryplan__verbosity").get("value"));
            assertEquals(conf.getStringValue("transaction.tracking.cpu.byte"), field(page, "transaction__tracking__cpu__byte").get("value"));
        }
        finally
        {
            // Restoring in finally keeps later tests from seeing the changed verbosity even when
            // an assertion fails.
            conf.setValue("mongo.queryplan.verbosity", before);
        }
    }
}
