/* Stand-in for the host's template library: a dashboard widget listing labelled values. */
package com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of label/value rows.
 */
public class ListWidget extends DashboardWidget {

    private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    public ListWidget(String id, String title) {
        super(id, title, "list");
    }

    public void addRow(String label, String value) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("label", label);
        row.put("value", value);
        rows.add(row);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("rows", rows);
        return json;
    }
}
