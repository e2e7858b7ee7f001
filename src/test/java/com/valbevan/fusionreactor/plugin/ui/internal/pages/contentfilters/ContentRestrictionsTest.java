/*
 * Checks the contentRestrictions page the same way. An administrator over HTTP gets 403, then one
 * request rule is stored through applyChanges and read back from the page as a manager. The form's
 * submit button must carry validateURL under before, and the rule's row must show the pattern and
 * three flags as Yes or No. values() collects each cell's value in column order.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.contentfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ContentRestrictionsTest
{
    @Test
    public void showsTheFormAndTheStoredRequestsAndNeedsALicenceOverHttp() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        assertTrue(TestHost.get(Integer.parseInt(conf.getStringValue("org.osgi.service.http.port")), "p=contentRestrictions", "administrator").startsWith("403 "));
        Map<String, String> rule = new HashMap<>();
        // Per-entry keys use double underscores as separators while the count key uses dots; both
        // are stored as written.
        rule.put("stringfilter__pagelist__0__string", "/shop/.*");
        rule.put("stringfilter__pagelist__0__regex", "true");
        rule.put("stringfilter__pagelist__0__prepend_hostname", "true");
        rule.put("stringfilter__pagelist__0__append_parameters", "false");
        rule.put("stringfilter.pagelist.count", "1");
        conf.applyChanges(rule);
        try
        {
            JSONArray sections = (JSONArray) ((JSONObject) JSONValue.parse(TestHost.launcher().call("contentRestrictions", "manager"))).get("sections");
            JSONObject form = (JSONObject) sections.get(0);
            assertEquals("contentRestrictions_form", form.get("id"));
            assertEquals("validateURL", ((JSONObject) form.get("submitButton")).get("before"));
            JSONArray cells = (JSONArray) ((JSONObject) ((JSONArray) ((JSONObject) sections.get(1)).get("rows")).get(0)).get("cells");
            // With regex true, append_parameters false and prepend_hostname true, the row reads
            // pattern, Yes, No, Yes. So the columns run regex, append parameters, prepend
            // hostname.
            assertEquals(Arrays.asList("/shop/.*", "Yes", "No", "Yes"), values(cells));
        }
        finally
        {
            // Every key, count included, is first set to __DELETE__, then the count is overwritten
            // with 0. That way one applyChanges both removes the entries and resets the count.
            for (String key : rule.keySet())
                rule.put(key, "__DELETE__");
            rule.put("stringfilter.pagelist.count", "0");
            conf.applyChanges(rule);
        }
    }

    /**
     * Keeps the raw value objects, so the list equals Arrays.asList of strings only when every
     * value is a String.
     */
    private static List<Object> values(JSONArray cells)
    {
        List<Object> values = new ArrayList<>();
        for (Object cell : cells)
            values.add(((JSONObject) cell).get("value"));
        return values;
    }
}
