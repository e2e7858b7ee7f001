/*
 * Drives the log rules page on the shared test host as the observer user and checks the stored
 * configuration after each step. The tests cover four behaviours: a plain submit appends a row; a
 * submit with id and remove_id replaces that row; a delete removes a row and moves the later ones
 * down; and the update command returns the table alone. A page answer is JSON whose "sections"
 * array holds the form first and the table last. The @After method clears rows 0 to 2 and sets the
 * count to 0, so each test starts from an empty page.
 */
package com.valbevan.fusionreactor.plugin.ui.extendables.formtable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
import org.junit.After;
import org.junit.Test;

/**
 * The add, edit, delete and update rules of FormTablePage, on the log obfuscation rules page.
 */
public class FormTablePageTest
{
    private static final String PAGE = "log_obfuscation_rules";
    /**
     * A form field name is this prefix plus a row's key suffix, such as regex_pattern, and the
     * stored keys for a row end in the same suffix.
     */
    private static final String FIELD = "log__obfuscation__rules__id__";

    private static IConfiguration conf() throws Exception
    {
        return TestHost.launcher().service(IConfiguration.class);
    }

    /**
     * The arguments alternate between a request parameter name and its value.
     */
    private static String call(String... parameters) throws Exception
    {
        return TestHost.launcher().call(PAGE, "observer", parameters);
    }

    /** Submit the form: a new rule, or with an id the edit of that rule. */
    private static String submit(String id, String paths, String pattern) throws Exception
    {
        String[] fields = {"cmd", "submit", FIELD + "logs_filepaths", paths, FIELD + "regex_pattern", pattern, FIELD + "replacement_text", "x"};
        if (id == null)
            return call(fields);
        // An edit sends the same fields plus id and remove_id, both set to the row number, so the
        // page replaces that row instead of appending a new one.
        List<String> edit = new ArrayList<>(Arrays.asList(fields));
        edit.addAll(Arrays.asList("id", id, "remove_id", id));
        return call(edit.toArray(new String[0]));
    }

    private static JSONArray sections(String page)
    {
        return (JSONArray) ((JSONObject) JSONValue.parse(page)).get("sections");
    }

    /** The first cell (the log paths) of each row of the page's table. */
    private static List<Object> paths(String page)
    {
        JSONArray sections = sections(page);
        List<Object> paths = new ArrayList<>();
        // The table is the last section; each of its rows is a JSON object with a "cells" array,
        // and cell 0 holds the log paths.
        for (Object row : (JSONArray) ((JSONObject) sections.get(sections.size() - 1)).get("rows"))
            paths.add(((JSONObject) ((JSONArray) ((JSONObject) row).get("cells")).get(0)).get("value"));
        return paths;
    }

    @After
    public void removeTheRules() throws Exception
    {
        Map<String, String> changes = new HashMap<>();
        // No test here stores more than three rows, so passing __DELETE__ for every key of rows 0
        // to 2 and setting the count to 0 empties the page.
        for (int i = 0; i < 3; i++)
            for (String field : new String[] {"logs_filepaths", "regex_pattern", "replacement_text"})
                changes.put("log.obfuscation.rules." + i + "." + field, "__DELETE__");
        changes.put("log.obfuscation.rules.count", "0");
        conf().applyChanges(changes);
    }

    @Test
    public void submitAddsARuleAndIdOpensARuleThatSubmitWithIdEdits() throws Exception
    {
        submit(null, "/a.log", "a+");
        String page = submit(null, "/b.log", "b+");
        assertEquals(Arrays.asList("/a.log", "/b.log"), paths(page));
        assertEquals("Saved", ((JSONObject) ((JSONObject) JSONValue.parse(page)).get("response")).get("message"));

        // Opening id 1 returns the edit form as the first section, prefilled from row 1 and with
        // remove_id set to 1.
        JSONObject form = (JSONObject) sections(call("id", "1")).get(0);
        assertEquals("Edit Log Obfuscation Rule", form.get("title"));
        Map<Object, Object> fields = new HashMap<>();
        for (Object field : (JSONArray) form.get("fields"))
            fields.put(((JSONObject) field).get("name"), ((JSONObject) field).get("value"));
        assertEquals("/b.log", fields.get(FIELD + "logs_filepaths"));
        assertEquals("1", fields.get("remove_id"));

        // After editing row 1 there are still two rows: /c.log takes the place of /b.log and the
        // count stays at 2.
        assertEquals(Arrays.asList("/a.log", "/c.log"), paths(submit("1", "/c.log", "c+")));
        assertEquals("2", conf().getStringValue("log.obfuscation.rules.count"));
    }

    @Test
    public void deleteRemovesTheRuleAndMovesTheLaterOnesDown() throws Exception
    {
        submit(null, "/a.log", "a+");
        submit(null, "/b.log", "b+");
        submit(null, "/c.log", "c+");
        // A delete answers with a redirect back to the page rather than with a page body.
        assertEquals("?p=" + PAGE, ((JSONObject) JSONValue.parse(call("cmd", "delete", "id", "1"))).get("redirect"));
        assertEquals(Arrays.asList("/a.log", "/c.log"), paths(call()));
        // Row 2's values moved down to index 1 and row 2's keys are gone.
        assertEquals("c+", conf().getStringValue("log.obfuscation.rules.1.regex_pattern"));
        assertNull(conf().getStringValue("log.obfuscation.rules.2.logs_filepaths"));
    }

    @Test
    public void deleteOfARowThatIsNotStoredChangesNothing() throws Exception
    {
        // A delete of id 0 with nothing stored still redirects. Later, the second delete of id 1
        // finds only row 0, so the count stays at 1.
        assertEquals("?p=" + PAGE, ((JSONObject) JSONValue.parse(call("cmd", "delete", "id", "0"))).get("redirect"));
        submit(null, "/a.log", "a+");
        submit(null, "/b.log", "b+");
        call("cmd", "delete", "id", "1");
        call("cmd", "delete", "id", "1");
        assertEquals(Arrays.asList("/a.log"), paths(call()));
        assertEquals("1", conf().getStringValue("log.obfuscation.rules.count"));
    }

    @Test
    public void updateReturnsTheTableAlone() throws Exception
    {
        submit(null, "/a.log", "a+");
        String table = call("cmd", "update");
        // The update command returns a single section, whose id is the page id followed by
        // "_table".
        assertEquals(1, sections(table).size());
        assertEquals(PAGE + "_table", ((JSONObject) sections(table).get(0)).get("id"));
        assertEquals(Arrays.asList("/a.log"), paths(table));
    }
}
