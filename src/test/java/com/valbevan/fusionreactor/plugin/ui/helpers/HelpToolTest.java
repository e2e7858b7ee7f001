/*
 * Finds HelpTool among the IUxTocContributor services of the test host and checks its first
 * table-of-contents entry. That entry should link to the configured help.base.url followed by
 * general/help/home, sit at the About position, and use the _blank target, which opens a new
 * window.
 */
package com.valbevan.fusionreactor.plugin.ui.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

public class HelpToolTest
{
    @Test
    public void contributesTheHelpEntryFromTheHelpBaseUrl() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        List<TOCElement> entries = null;
        // Matching on the class name rather than on the Class object still finds HelpTool when the
        // bundle loads it through a different class loader from the test's. If nothing matches,
        // entries stays null and assertNotNull fails.
        for (ServiceReference<IUxTocContributor> reference : launcher.context().getServiceReferences(IUxTocContributor.class, null))
            if (launcher.context().getService(reference).getClass().getName().equals(HelpTool.class.getName()))
                entries = launcher.context().getService(reference).getTocContributions();
        assertNotNull(entries);
        // The entry is read back through its JSON form, so the assertions check the keys as the UI
        // receives them.
        JSONObject entry = (JSONObject) JSONValue.parse(entries.get(0).toJSONString());
        String base = launcher.service(IConfiguration.class).getStringValue("help.base.url");
        assertEquals(base + "general/help/home", entry.get("link"));
        assertEquals("About", entry.get("positionName"));
        assertEquals("_blank", entry.get("target"));
    }
}
