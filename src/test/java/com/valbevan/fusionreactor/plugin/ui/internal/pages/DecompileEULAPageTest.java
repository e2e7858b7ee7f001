/*
 * Renders the EULA page as an observer and checks that its first section has the id eula and a
 * known phrase in its HTML.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class DecompileEULAPageTest
{
    @Test
    public void showsTheEulaInAPopUp() throws Exception
    {
        JSONObject page = (JSONObject) JSONValue.parse(TestHost.launcher().call("decompile-eula", "observer"));
        // Only the first section is inspected, and a page with no sections fails here with
        // IndexOutOfBoundsException.
        JSONObject paragraph = (JSONObject) ((JSONArray) page.get("sections")).get(0);
        assertEquals("eula", paragraph.get("id"));
        assertTrue((String) paragraph.get("html"), ((String) paragraph.get("html")).contains("rebuilt from the bytecode"));
    }
}
