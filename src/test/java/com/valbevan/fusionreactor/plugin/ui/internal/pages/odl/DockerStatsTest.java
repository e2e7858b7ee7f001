/*
 * Checks that the dockerdata page reports this machine's own container markers. The test reads
 * /.dockerenv and the kernel boot id itself and compares them with the rows the page renders. row
 * finds a table row by the text in its first cell.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class DockerStatsTest
{
    /** The value in the row of table sd whose first cell is the label. */
    private static Object row(String page, String label)
    {
        // The page must be JSON with a "sections" array whose first element is the table. Any
        // other layout fails with a cast or index exception rather than returning null.
        JSONObject table = (JSONObject) ((JSONArray) ((JSONObject) JSONValue.parse(page)).get("sections")).get(0);
        for (Object row : (JSONArray) table.get("rows"))
        {
            JSONArray cells = (JSONArray) ((JSONObject) row).get("cells");
            if (label.equals(((JSONObject) cells.get(0)).get("value")))
                return ((JSONObject) cells.get(1)).get("value");
        }
        // Returns null when no row carries the label, so the caller's assertEquals then fails
        // showing null.
        return null;
    }

    @Test
    public void listsWhatThisMachineSays() throws Exception
    {
        // Over HTTP the administrator gets a 403 status prefix for this page, so the content below
        // is fetched through the launcher directly.
        assertTrue(TestHost.get(AboutTest.port(), "p=dockerdata", "administrator").startsWith("403 "));
        String page = TestHost.launcher().call("dockerdata", "administrator");
        assertEquals(new File("/.dockerenv").exists() ? "true" : "false", row(page, "Dockerenv - exists"));
        File bootId = new File("/proc/sys/kernel/random/boot_id");
        // The page shows the string "null" when the boot id file is missing. Otherwise it shows
        // the file's contents trimmed of the trailing newline.
        assertEquals(bootId.exists() ? new String(Files.readAllBytes(bootId.toPath())).trim() : "null", row(page, "Boot id"));
    }
}
