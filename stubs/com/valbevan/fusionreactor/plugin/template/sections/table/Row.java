/* Stand-in for the host's template library: a row of a table. */
package com.valbevan.fusionreactor.plugin.template.sections.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;

/**
 * A table row: cells, action buttons (shown in a last column), a row CSS class and a CSS class
 * for all its cells.
 */
public class Row implements IJson {

    private final String id;
    final List<Cell> cells = new ArrayList<Cell>();
    List<ButtonControl> actions = new ArrayList<ButtonControl>();
    private String rowClass;
    private String cellClasses;

    public Row() {
        this(null);
    }

    public Row(String id) {
        this.id = id;
    }

    public void addCell(Cell cell) {
        cells.add(cell);
    }

    public List<Cell> getCells() {
        return cells;
    }

    public void addAction(ButtonControl action) {
        actions.add(action);
    }

    public void setActions(List<ButtonControl> actions) {
        this.actions = actions == null ? new ArrayList<ButtonControl>() : actions;
    }

    public void setRowClass(String rowClass) {
        this.rowClass = rowClass;
    }

    public void setCellClasses(String cellClasses) {
        this.cellClasses = cellClasses;
    }

    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("rowClass", rowClass);
        json.put("cellClasses", cellClasses);
        json.put("cells", cells);
        json.put("actions", actions);
        return json;
    }

    @Override
    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject());
    }
}
