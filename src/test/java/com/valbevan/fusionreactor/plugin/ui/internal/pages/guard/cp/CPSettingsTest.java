/*
 * Checks that the crash protection settings form, called as "manager", is filled from the live
 * configuration. The test sets "crashprotection.freemem", compares the form values and a help
 * link, and restores the original value in finally.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import static com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.junit.Test;

public class CPSettingsTest
{
    @Test
    public void showsTheFormFilledFromReactorConf() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        // The previous value is kept so the finally block can put it back for later tests.
        String before = conf.getStringValue("crashprotection.freemem");
        conf.setValue("crashprotection.freemem", "20");
        try
        {
            String page = TestHost.launcher().call("cpSettings", "manager");
            // the slider shows the heap used, the setting holds the heap free
            assertEquals("80", field(page, "crashprotection__freemem").get("value"));
            // The value is compared with whatever the configuration holds, so the check does not
            // depend on a particular default.
            assertEquals(conf.getStringValue("guard.threadtrace"), field(page, "guard__threadtrace").get("value"));
            // the help link comes from the help provider
            String info = (String) field(page, "crashprotection__zombies__exempt").get("info");
            assertTrue(info, info.contains(conf.getStringValue("help.base.url") + "cp/helplink"));
        }
        finally
        {
            // Runs even when an assertion fails, so the changed freemem does not leak into other
            // tests.
            conf.setValue("crashprotection.freemem", before);
        }
    }
}
