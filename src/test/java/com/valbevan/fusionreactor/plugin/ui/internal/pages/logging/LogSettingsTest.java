/*
 * Checks the logging settings form called as "manager". The page loads "js/functions.js", the
 * level follows the configuration, "framMode" is "PERIODIC", and capturing exceptions defaults to
 * "true" when the configuration has no value for it.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.logging;

import static com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class LogSettingsTest
{
    @Test
    public void showsTheFormFilledFromReactorConfOnAJavaServer() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String page = TestHost.launcher().call("logSettings", "manager");
        // "jsSources" is a top-level array of the parsed page.
        assertTrue(((JSONArray) ((JSONObject) JSONValue.parse(page)).get("jsSources")).contains("js/functions.js"));
        // The level is compared with the live configuration value, not with a fixed default.
        assertEquals(conf.getStringValue("logging.level"), field(page, "logging__level").get("value"));
        assertEquals("PERIODIC", field(page, "framMode").get("value"));
        // not set in reactor.conf: on a server other than ColdFusion exceptions are captured
        assertNull(conf.getStringValue("logging.capture.exceptions"));
        assertEquals("true", field(page, "logging__capture__exceptions").get("value"));
    }
}
