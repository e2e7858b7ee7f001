/*
 * Checks GraphHelper.getGraphButtons against the test host's metrics store: for a series path that
 * is not registered, the list holds a single button, and its id is eg_none.
 */
package com.valbevan.fusionreactor.plugin.ui.helpers;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.List;

import org.junit.Test;

public class GraphHelperTest
{
    @Test
    public void aSeriesThatIsNotRegisteredGetsTheLiveButton() throws Exception
    {
        IMetro metro = TestHost.launcher().service(IMetroService.class).service();
        // The path "/no/such/series" names no registered series, which is the case this test
        // covers.
        List<ButtonControl> buttons = GraphHelper.getGraphButtons(metro, "metrotable", null, "x", null, "/no/such/series", 0);
        assertEquals(1, buttons.size());
        assertEquals("eg_none", buttons.get(0).getId());
    }
}
