/*
 * Checks that the mimeRestrictions page refuses an administrator over HTTP with 403. It then
 * stores one compression type rule through applyChanges and checks the page called as a manager:
 * the form comes first, and the rule appears in the table after it. The rule keys are indexed by
 * position with a separate count, and the finally block marks them for removal again.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.compression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class MIMERestrictionsTest
{
    @Test
    public void showsTheFormAndTheStoredTypesAndNeedsALicenceOverHttp() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        assertTrue(TestHost.get(Integer.parseInt(conf.getStringValue("org.osgi.service.http.port")), "p=mimeRestrictions", "administrator").startsWith("403 "));
        Map<String, String> rule = new HashMap<>();
        // The angle brackets let the test check that the type is HTML-escaped in the table, as
        // text/&lt;html&gt;.
        rule.put("gzip.response.typelist.type.0.string", "text/<html>");
        rule.put("gzip.response.typelist.type.0.regex", "true");
        // The count of 1 goes with the single entry at index 0.
        rule.put("gzip.response.typelist.count", "1");
        conf.applyChanges(rule);
        try
        {
            JSONArray sections = (JSONArray) ((JSONObject) JSONValue.parse(TestHost.launcher().call("mimeRestrictions", "manager"))).get("sections");
            assertEquals("mimeRestrictions_form", ((JSONObject) sections.get(0)).get("id"));
            JSONObject table = (JSONObject) sections.get(1);
            assertEquals("Existing FusionReactor Restriction - Compress types that match these rules", table.get("title"));
            JSONArray cells = (JSONArray) ((JSONObject) ((JSONArray) table.get("rows")).get(0)).get("cells");
            assertEquals("text/&lt;html&gt;", ((JSONObject) cells.get(0)).get("value"));
            // A regex flag of true is shown as Yes.
            assertEquals("Yes", ((JSONObject) cells.get(1)).get("value"));
        }
        finally
        {
            // The same map is reused: both entry keys become __DELETE__ and the count goes back to
            // 0 in a single applyChanges.
            rule.put("gzip.response.typelist.type.0.string", "__DELETE__");
            rule.put("gzip.response.typelist.type.0.regex", "__DELETE__");
            rule.put("gzip.response.typelist.count", "0");
            conf.applyChanges(rule);
        }
    }
}
