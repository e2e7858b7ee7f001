/*
 * Opens the resourceSettings page as a manager and checks that its form fields carry the values
 * now in the configuration, and that a logger-dependent field is absent.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import static com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.junit.Test;

public class ResourceSettingsTest
{
    @Test
    public void showsTheFormFilledFromReactorConf() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String page = TestHost.launcher().call("resourceSettings", "manager");
        // Field names are the configuration keys with each dot replaced by two underscores, so
        // mbean.memory appears as mbean__memory.
        assertEquals(conf.getStringValue("mbean.memory"), field(page, "mbean__memory").get("value"));
        assertEquals(conf.getStringValue("resource.logfile.dumpsize"), field(page, "resource__logfile__dumpsize").get("value"));
        // the rotated-file fields belong to the old loggers only
        assertEquals("true", conf.getStringValue("loggers.new"));
        assertNull(field(page, "resource__logfile__size"));
    }
}
