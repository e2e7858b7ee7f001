/* Stand-in for the host's template library: a code editor section. */
package com.valbevan.fusionreactor.plugin.template.sections.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * Text shown in a code editor in a language mode, with markers, breakpoints, gutter values (the
 * line number shown for each row) and a client function called on a gutter click with its data.
 */
public class EditorSection extends Section {

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Breakpoint> breakpoints = new ArrayList<Breakpoint>();

    public EditorSection(String id, String title, String content, String mode) {
        super(id, title, "editor");
        addValue("content", content);
        addValue("mode", mode);
    }

    public void setReadOnly(boolean readOnly) {
        addValue("readOnly", readOnly);
    }

    public void setHighlightActiveLine(boolean highlight) {
        addValue("highlightActiveLine", highlight);
    }

    public void setHighlightGutterLine(boolean highlight) {
        addValue("highlightGutterLine", highlight);
    }

    public void setMinLines(Integer minLines) {
        addValue("minLines", minLines);
    }

    public void setMaxLines(Integer maxLines) {
        addValue("maxLines", maxLines);
    }

    public void setGutterValues(Map<Integer, Integer> gutterValues) {
        addValue("gutterValues", gutterValues);
    }

    public void setScrollToLine(int line) {
        addValue("scrollToLine", line);
    }

    public void setGutterClickFunction(String function) {
        addValue("gutterClickFunction", function);
    }

    public void setGutterClickData(Map<String, Object> data) {
        addValue("gutterClickData", data);
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
    }

    public void addBreakpoint(Breakpoint breakpoint) {
        breakpoints.add(breakpoint);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("markers", markers);
        json.put("breakpoints", breakpoints);
        return json;
    }
}
