/* Stand-in for the host's template library: a dashboard widget of six figures. */
package com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Six slots (top and bottom, each left, middle, right), each a label, a value and how prominent
 * it is shown. Setting a slot again replaces it.
 */
public class TileWidget extends DashboardWidget {

    public enum Prominence {
        low, medium, high
    }

    private final Map<String, Object> slots = new LinkedHashMap<String, Object>();

    public TileWidget(String id, String title) {
        super(id, title, "tile");
    }

    /**
     * @return high from the danger level up, medium from the warning level up, low below it
     */
    public static Prominence determineProminence(long value, long warning, long danger) {
        if (value >= danger) {
            return Prominence.high;
        }
        return value >= warning ? Prominence.medium : Prominence.low;
    }

    public void setTopLeft(String label, String value, Prominence prominence) {
        slot("topLeft", label, value, prominence);
    }

    public void setTopMid(String label, String value, Prominence prominence) {
        slot("topMid", label, value, prominence);
    }

    public void setTopRight(String label, String value, Prominence prominence) {
        slot("topRight", label, value, prominence);
    }

    public void setBottomLeft(String label, String value, Prominence prominence) {
        slot("bottomLeft", label, value, prominence);
    }

    public void setBottomMid(String label, String value, Prominence prominence) {
        slot("bottomMid", label, value, prominence);
    }

    public void setBottomRight(String label, String value, Prominence prominence) {
        slot("bottomRight", label, value, prominence);
    }

    private void slot(String slot, String label, String value, Prominence prominence) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("label", label);
        json.put("value", value);
        json.put("prominence", prominence);
        slots.put(slot, json);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("slots", slots);
        return json;
    }
}
