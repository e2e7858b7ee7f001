/*
 * Exercises the manual activation page. The page shows a Base64 code section whose decoded text
 * begins with an activate request for an empty key. Submitting a key produces a license-error
 * response. The static code helper is shared with ManualDeactivationTest.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ManualActivationTest
{
    /** The content of the page's code section. */
    static String code(String page)
    {
        // Scans every section and returns the content of the first one of type "code". It returns
        // null if there is none, and the Base64 decode in the caller would then throw.
        for (Object section : (JSONArray) ((JSONObject) JSONValue.parse(page)).get("sections"))
            if ("code".equals(((JSONObject) section).get("type")))
                return (String) ((JSONObject) ((JSONObject) section).get("values")).get("content");
        return null;
    }

    @Test
    public void showsTheActivationCodeAndRefusesTheKey() throws Exception
    {
        // substring(4) drops the four-character status prefix of the TestHost answer, for example
        // "200 ", leaving the JSON body.
        String page = TestHost.get(AboutTest.port(), "p=odlManual", "administrator").substring(4);
        assertTrue(new String(Base64.getDecoder().decode(code(page)), StandardCharsets.UTF_8).startsWith("activate\nkey=\n"));
        // Submitting a key here must be refused. The answer is an error response that carries a
        // license-error chat event.
        JSONObject refusal = (JSONObject) JSONValue.parse(TestHost.get(AboutTest.port(), "p=odlManual&submit&ak=+KEY+", "administrator").substring(4));
        assertEquals("Error", refusal.get("responseType"));
        assertEquals("license-error", refusal.get("chatEvent"));
        assertTrue(String.valueOf(refusal.get("message")).contains("refused"));
    }
}
