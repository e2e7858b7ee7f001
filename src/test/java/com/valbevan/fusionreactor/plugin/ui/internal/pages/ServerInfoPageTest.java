/*
 * Fetches the serverInfo page over HTTP as administrator. It checks that the first section has the
 * Overview, Runtime Arguments, System Properties and Environment tabs in that order, plus one more
 * tab only when /.dockerenv exists. It then checks that the java.version system property and the
 * PATH environment variable appear as table rows with their live values.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class ServerInfoPageTest
{
    @Test
    public void showsTheOverviewArgumentsPropertiesEnvironmentAndDockerTabs() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        String answer = TestHost.get(Integer.parseInt(conf.getStringValue("org.osgi.service.http.port")), "p=serverInfo", "administrator");
        assertTrue(answer, answer.startsWith("200 "));
        // substring(4) removes the status code and its space, leaving the page JSON.
        JSONObject page = (JSONObject) JSONValue.parse(answer.substring(4));
        List<Object> titles = new ArrayList<>();
        for (Object tab : (JSONArray) ((JSONObject) ((JSONArray) page.get("sections")).get(0)).get("tabs"))
            titles.add(((JSONObject) tab).get("title"));
        List<Object> expected = new ArrayList<>();
        for (String title : new String[]{"Overview", "Runtime Arguments", "System Properties", "Environment"})
            expected.add(title);
        // The extra tab is expected only where the file /.dockerenv exists, so the expectation
        // follows the machine the test runs on.
        if (new File("/.dockerenv").exists())
            expected.add("Docker Info");
        assertEquals(expected, titles);
        String text = answer.substring(4);
        // Matches the serialized text of a row, name cell then value cell, so the key order and
        // the null className in the output must be exactly these.
        assertTrue(text.contains("[{\"value\":\"java.version\",\"className\":null,\"extras\":[]},{\"value\":\"" + System.getProperty("java.version")));
        // PATH is escaped as JSON would write it, since it may hold backslashes or other escaped
        // characters.
        assertTrue(text.contains("[{\"value\":\"PATH\",\"className\":null,\"extras\":[]},{\"value\":\"" + JSONValue.escape(System.getenv("PATH"))));
    }
}
