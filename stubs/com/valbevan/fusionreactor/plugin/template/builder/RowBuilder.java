/* Stand-in for the host's template library: fills one row of a table. */
package com.valbevan.fusionreactor.plugin.template.builder;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

/**
 * Adds cells and actions to a row that is already in its table.
 */
public class RowBuilder {

    private final Row row;

    public RowBuilder(Row row) {
        this.row = row;
    }

    public Cell addCell(String value) {
        Cell cell = new Cell(value);
        row.addCell(cell);
        return cell;
    }

    public void addAction(ButtonControl action) {
        row.addAction(action);
    }

    public ButtonControl addAction(String id, String label, IControl.Icon icon, String link) {
        ButtonControl action = new ButtonControl(id, label, link, icon);
        row.addAction(action);
        return action;
    }

    public void setRowClass(String rowClass) {
        row.setRowClass(rowClass);
    }
}
