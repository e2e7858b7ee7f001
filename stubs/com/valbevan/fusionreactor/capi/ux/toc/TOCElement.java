/*
 * Stand-in for the host's UI API: an entry of the web UI's table of contents. The host sends the
 * table of contents to the browser as JSON; json-simple writes it.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

public abstract class TOCElement implements JSONAware
{
    protected final Map<String, Object> json = new LinkedHashMap<>();

    public String toJSONString()
    {
        return JSONObject.toJSONString(json);
    }
}
