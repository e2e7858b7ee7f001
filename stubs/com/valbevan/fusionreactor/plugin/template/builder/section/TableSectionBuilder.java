/* Stand-in for the host's template library: fills a table section. */
package com.valbevan.fusionreactor.plugin.template.builder.section;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

/**
 * Sets up a table section and adds its rows. Settings are stored as the section's values
 * (headers, widths, emptyMessage, showColumnHeadings, orderable, orderLink, ascending,
 * orderByColumn, topControls).
 */
public class TableSectionBuilder {

    private final TableSection section;
    private List<IControl> topControls;

    public TableSectionBuilder(String id) {
        this(new TableSection(id, ""));
    }

    public TableSectionBuilder(TableSection section) {
        this.section = section;
    }

    public TableSection getSection() {
        return section;
    }

    public void setHeaders(String[] headers, double[] widths) {
        section.addValue("headers", headers);
        section.addValue("widths", widths);
    }

    public void setEmptyMessage(String message) {
        section.addValue("emptyMessage", message);
    }

    public void setShowHeader(boolean showHeader) {
        section.setShowHeader(showHeader);
    }

    public void setShowColumnHeadings(boolean show) {
        section.addValue("showColumnHeadings", show);
    }

    /**
     * @param link the page link that each column heading extends with this table's order
     *             parameter (see TableSection)
     */
    public void setOrderable(boolean orderable, String link) {
        section.addValue("orderable", orderable);
        section.addValue("orderLink", link);
    }

    public void setAscending(boolean ascending) {
        section.addValue("ascending", ascending);
    }

    public void setOrderByColumn(int column) {
        section.addValue("orderByColumn", column);
    }

    /**
     * The rows are shown in the comparator's order.
     */
    public void sortTable(Comparator<Row> comparator) {
        section.addValue("sort", comparator);
    }

    /**
     * Rows shorter than the table (the action column counted for rows with actions) are shown
     * padded with empty cells.
     */
    public void resizeRowSpan() {
        section.addValue("resizeRowSpan", true);
    }

    public RowBuilder addRow(String... cells) {
        Row row = new Row();
        for (String cell : cells) {
            row.addCell(new Cell(cell));
        }
        section.addRowToTable(row);
        return new RowBuilder(row);
    }

    public RowBuilder addRow(String[] cells, String rowClass) {
        RowBuilder builder = addRow(cells);
        builder.setRowClass(rowClass);
        return builder;
    }

    public void addRow(Row row) {
        section.addRowToTable(row);
    }

    public void addTopControl(IControl control) {
        if (topControls == null) {
            topControls = new ArrayList<IControl>();
            section.addValue("topControls", topControls);
        }
        topControls.add(control);
    }

    public ButtonControl addTopButton(String id, String label, String link) {
        ButtonControl button = new ButtonControl(id, label, link);
        addTopControl(button);
        return button;
    }

    public ButtonControl addTopButton(String id, String label, String link, boolean disabled) {
        ButtonControl button = addTopButton(id, label, link);
        button.setDisabled(disabled);
        return button;
    }
}
