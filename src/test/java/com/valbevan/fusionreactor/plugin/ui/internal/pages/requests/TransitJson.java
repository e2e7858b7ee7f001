package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reads the transaction pages' JSON: sections by id and the rows of a table.
 */
public final class TransitJson
{
    public static TransitRegistry transit() throws Exception
    {
        return (TransitRegistry) TestHost.launcher().service(ITransit.class);
    }

    /** The section of that id, or null. */
    public static JSONObject section(String page, String id)
    {
        for (Object section : (JSONArray) ((JSONObject) JSONValue.parse(page)).get("sections"))
            if (id.equals(((JSONObject) section).get("id")))
                return (JSONObject) section;
        return null;
    }

    /** The cells' values of each row of the table, in order. */
    public static List<List<String>> rows(JSONObject table)
    {
        List<List<String>> rows = new ArrayList<>();
        for (Object row : (JSONArray) table.get("rows"))
        {
            List<String> cells = new ArrayList<>();
            for (Object cell : (JSONArray) ((JSONObject) row).get("cells"))
                cells.add(String.valueOf(((JSONObject) cell).get("value")));
            rows.add(cells);
        }
        return rows;
    }

    /** The transaction ids (the second column) of the table's rows, in order. */
    public static List<String> ids(String page, String tableId)
    {
        List<String> ids = new ArrayList<>();
        for (List<String> row : rows(section(page, tableId)))
            ids.add(row.get(1));
        return ids;
    }
}
