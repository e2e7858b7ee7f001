package com.valbevan.fusionreactor.plugin.ui.internal.pages.fusionreactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class LogObfuscationRulesTest
{
    @Test
    public void showsTheAddFormAndTheEmptyTableAndNeedsALicenceOverHttp() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        // The port is read from the configuration, and the request as "administrator" must come
        // back starting with "403 ".
        assertTrue(TestHost.get(Integer.parseInt(conf.getStringValue("org.osgi.service.http.port")), "p=log_obfuscation_rules", "administrator").startsWith("403 "));
        JSONArray sections = (JSONArray) ((JSONObject) JSONValue.parse(TestHost.launcher().call("log_obfuscation_rules", "observer"))).get("sections");
        JSONObject form = (JSONObject) sections.get(0);
        assertEquals("Add Log Obfuscation Rule", form.get("title"));
        // The field name is matched with its quotes so that a longer name containing it does not
        // pass.
        assertTrue(form.toJSONString(), form.toJSONString().contains("\"obfuscated_information\""));
        // Sections index 1 is the rules table. Its empty message holds only while no rule has been
        // configured.
        assertEquals("No rules have been defined.", ((JSONObject) sections.get(1)).get("emptyMessage"));
    }
}
