package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * Drives the class view page as a manager in four cases. It is opened as a popup for one method
 * with a line to mark, as a full page for an unknown class, with an extra filename parameter, and
 * with a class name holding angle brackets. The nested Sample class gives a loaded method whose
 * runtime line number is captured so the marker can be checked against it. editor() takes the
 * first section, which holds the text, its markers and its gutter values.
 */
public class DecompilerPageTest
{
    public static class Sample
    {
        /**
         * Filled by twice() at run time with the line of its own statement, so no line number is
         * hard-coded in the test.
         */
        static int line;

        int twice(int x)
        {
            // Frame 0 of a fresh Throwable's stack trace is this method, so getLineNumber gives
            // the line of this very statement.
            line = new Throwable().getStackTrace()[0].getLineNumber();
            return x * 2;
        }
    }

    private static JSONObject editor(JSONObject page)
    {
        return (JSONObject) ((JSONArray) page.get("sections")).get(0);
    }

    @Test
    public void popUpShowsTheMethodWithItsLineMarked() throws Exception
    {
        // twice must run first; until then line holds 0 and would be passed as lineNo.
        new Sample().twice(1);
        JSONObject page = (JSONObject) JSONValue.parse(TestHost.launcher().call("decompile", "manager", "classname", Sample.class.getName(),
            "method", "twice", "lineNo", String.valueOf(Sample.line)));
        assertEquals("popup", page.get("type"));
        assertTrue(String.valueOf(page.get("footer")).contains("?p=decompile-eula"));
        JSONObject editor = editor(page);
        String[] lines = ((String) editor.get("content")).split("\n");
        // startRow is zero-based, so lines[row] must hold the marked statement. The gutter key is
        // row + 1, e.g. row 4 is key "5", and maps that shown row to the method's real line.
        long row = (Long) ((JSONObject) ((JSONArray) editor.get("markers")).get(0)).get("startRow");
        assertTrue(lines[(int) row], lines[(int) row].contains("new Throwable().getStackTrace()[0].getLineNumber()"));
        // json-simple parses integers as Long, so the expected line is widened to long for equals
        // to match.
        assertEquals((long) Sample.line, ((JSONObject) editor.get("gutterValues")).get(String.valueOf(row + 1)));
    }

    @Test
    public void fullPageSaysWhenTheClassIsNotLoaded() throws Exception
    {
        JSONObject page = (JSONObject) JSONValue.parse(TestHost.launcher().call("decompile", "manager", "classname", "no.such.Clazz", "full", ""));
        assertEquals("page", page.get("type"));
        assertTrue(String.valueOf(editor(page).get("content")).contains("Class no.such.Clazz not found."));
    }

    @Test
    public void aFileNamedInTheRequestIsNotShownInsteadOfTheClass() throws Exception
    {
        // A temp file with unrelated text is named in the filename parameter, yet the content must
        // still be the class's own code with the twice signature.
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
        JSONObject page = (JSONObject) JSONValue.parse(TestHost.launcher().call("decompile", "manager", "classname", Sample.class.getName(),
            "full", "", "filename", file.getPath()));
        String content = String.valueOf(editor(page).get("content"));
        assertTrue(content, content.contains("int twice(int x)"));
    }

    @Test
    public void theClassNameIsEscapedInTheTitle() throws Exception
    {
        JSONObject page = (JSONObject) JSONValue.parse(TestHost.launcher().call("decompile", "manager", "classname", "a<b>", "full", ""));
        // Angle brackets in the class name come back as &lt; and &gt; in both the page title and
        // the editor title.
        assertEquals("a&lt;b&gt;", page.get("title"));
        assertEquals("a&lt;b&gt;", editor(page).get("title"));
    }
}
