package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reads a page's JSON: its form fields by name.
 */
public final class FormJson
{
    /** The field of that name in any form section of the page, or null. */
    public static JSONObject field(String page, String name)
    {
        for (Object section : (JSONArray) ((JSONObject) JSONValue.parse(page)).get("sections"))
        {
            Object fields = ((JSONObject) section).get("fields");
            if (fields != null)
                for (Object field : (JSONArray) fields)
                    if (name.equals(((JSONObject) field).get("name")))
                        return (JSONObject) field;
        }
        return null;
    }
}
