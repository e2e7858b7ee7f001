/* Stand-in for the host's template library: a breakpoint mark in an editor's gutter. */
package com.valbevan.fusionreactor.plugin.template.sections.editor;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A gutter mark on a row (0-based) with a CSS class.
 */
public class Breakpoint implements IJson {

    private final int row;
    private final String className;

    public Breakpoint(int row, String className) {
        this.row = row;
        this.className = className;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("row", row);
        json.put("className", className);
        return SerializeJson.serialize(json);
    }
}
