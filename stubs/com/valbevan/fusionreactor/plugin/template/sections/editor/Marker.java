/* Stand-in for the host's template library: a marked range of an editor section. */
package com.valbevan.fusionreactor.plugin.template.sections.editor;

import java.util.LinkedHashMap;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

/**
 * A range of text (0-based rows and columns) shown with a CSS class, either over whole lines or
 * the text only, in front of or behind the text.
 */
public class Marker implements IJson {

    private final int startRow;
    private final int startColumn;
    private final int endRow;
    private final int endColumn;
    private final String className;
    private final boolean fullLine;
    private final boolean inFront;

    public Marker(int startRow, int startColumn, int endRow, int endColumn, String className, boolean fullLine,
            boolean inFront) {
        this.startRow = startRow;
        this.startColumn = startColumn;
        this.endRow = endRow;
        this.endColumn = endColumn;
        this.className = className;
        this.fullLine = fullLine;
        this.inFront = inFront;
    }

    @Override
    public String toJSONString() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("startRow", startRow);
        json.put("startColumn", startColumn);
        json.put("endRow", endRow);
        json.put("endColumn", endColumn);
        json.put("className", className);
        json.put("fullLine", fullLine);
        json.put("inFront", inFront);
        return SerializeJson.serialize(json);
    }
}
