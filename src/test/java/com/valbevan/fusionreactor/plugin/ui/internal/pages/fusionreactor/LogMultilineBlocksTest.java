/*
 * Checks that submitting a multiline log block whose regular expression does not compile is
 * refused. The refusal shows on the returned page and nothing reaches the configuration. The same
 * page, fetched over plain HTTP, must be answered with a 403.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.fusionreactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class LogMultilineBlocksTest
{
    @Test
    public void aRefusedBlockShowsItsErrorOnThePageAndIsNotStored() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        // The HTTP port comes from the configuration's "org.osgi.service.http.port". Even the
        // "administrator" user gets a response starting with "403 " for this page.
        assertTrue(TestHost.get(Integer.parseInt(conf.getStringValue("org.osgi.service.http.port")), "p=log_multiline_blocks", "administrator").startsWith("403 "));
        // "^[0-9" leaves a character class unclosed, so java.util.regex cannot compile it. The
        // call goes through the launcher as "observer" with "cmd" set to "submit".
        JSONObject page = (JSONObject) JSONValue.parse(TestHost.launcher().call("log_multiline_blocks", "observer", "cmd", "submit",
            "log__multiline__blocks__id__logs_filepaths", "/app.log", "log__multiline__blocks__id__regex_pattern", "^[0-9",
            "log__multiline__blocks__id__positive_lookahead", "true"));
        JSONObject response = (JSONObject) page.get("response");
        assertEquals(Boolean.FALSE, response.get("success"));
        // Form fields write dots as "__" and the block index as "id", but the error message names
        // the stored key with index 0.
        assertTrue(response.toJSONString(), ((String) response.get("message")).contains("log.multiline.blocks.0.regex_pattern is not a valid regular expression"));
        // Sections index 1 is the blocks table. Its empty message shows that the refused block was
        // not listed.
        assertEquals("No blocks have been defined.", ((JSONObject) ((JSONArray) page.get("sections")).get(1)).get("emptyMessage"));
        // The count stays "0", which assumes no block was stored before this test ran.
        assertEquals("0", conf.getStringValue("log.multiline.blocks.count"));
    }
}
