/* Stand-in for the host's template library: a cell of a table row. */
package com.valbevan.fusionreactor.plugin.template.sections.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A cell: its (HTML) value, CSS classes and extra HTML shown after the value.
 */
public class Cell implements IJson {

    private final String value;
    private String className;
    private final List<String> extras = new ArrayList<String>();

    public Cell(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void addExtra(String extra) {
        extras.add(extra);
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("value", value);
        json.put("className", className);
        json.put("extras", extras);
        return SerializeJson.serialize(json);
    }
}
