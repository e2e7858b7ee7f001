/* Stand-in for the host's template library: a table section. */
package com.valbevan.fusionreactor.plugin.template.sections.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

/**
 * A table: headers with widths, rows, an empty message and ordering. Its settings are kept as
 * section values (see TableSectionBuilder). A comparator set under "sort" orders the rows and
 * "resizeRowSpan" pads short rows with empty cells; neither is written to the JSON.
 * <p>
 * Ordering: an orderable table links each header to {@code <orderLink>&order_<table id>=<order>},
 * where the order is {@code asc:<i>[,<j>...]} or {@code desc:<i>[,<j>...]} (column indexes, the
 * first one is the sort column). {@link #decodeAscending(String)} and
 * {@link #decodeIndexes(String)} read it back.
 */
public class TableSection extends Section {

    private final List<Row> rows = new ArrayList<Row>();

    public TableSection(String id, String title) {
        this(id, title, "table");
    }

    TableSection(String id, String title, String type) {
        super(id, title, type);
    }

    public void addRowToTable(Row row) {
        rows.add(row);
    }

    public void setWide(boolean wide) {
        addValue("wide", wide);
    }

    /**
     * @return false for an order that starts with "desc", true otherwise
     */
    public static boolean decodeAscending(String order) {
        return !order.trim().toLowerCase().startsWith("desc");
    }

    /**
     * @return the column indexes of the order ({0} when it names none)
     */
    public static int[] decodeIndexes(String order) {
        String list = order.substring(order.indexOf(':') + 1);
        List<Integer> indexes = new ArrayList<Integer>();
        for (String part : list.split(",")) {
            try {
                indexes.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // not a column index
            }
        }
        if (indexes.isEmpty()) {
            indexes.add(0);
        }
        int[] result = new int[indexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = indexes.get(i);
        }
        return result;
    }

    private static String encodeOrder(boolean ascending, int index) {
        return (ascending ? "asc" : "desc") + ":" + index;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        Object sort = json.remove("sort");
        List<Row> shown = new ArrayList<Row>(rows);
        if (sort instanceof Comparator) {
            Collections.sort(shown, (Comparator<Row>) sort);
        }
        boolean resize = Boolean.TRUE.equals(json.remove("resizeRowSpan"));
        if (!(json.get("headers") instanceof String[])) {
            json.put("headers", new String[0]);
        }
        json.putIfAbsent("widths", new double[0]);
        json.putIfAbsent("showColumnHeadings", true);
        json.putIfAbsent("emptyMessage", null);
        json.putIfAbsent("orderable", false);
        json.putIfAbsent("ascending", true);
        json.putIfAbsent("orderByColumn", 0);
        int columns = ((String[]) json.get("headers")).length;

        List<Object> rowJson = new ArrayList<Object>();
        for (Row row : shown) {
            int width = columns - (row.actions.isEmpty() ? 0 : 1);
            if (resize && row.cells.size() < width) {
                Map<String, Object> padded = row.getJsonObject();
                List<Cell> cells = new ArrayList<Cell>(row.cells);
                while (cells.size() < width) {
                    cells.add(new Cell(""));
                }
                padded.put("cells", cells);
                rowJson.add(padded);
            } else {
                rowJson.add(row);
            }
        }
        json.put("rows", rowJson);

        if (Boolean.TRUE.equals(json.get("orderable"))) {
            boolean ascending = Boolean.TRUE.equals(json.get("ascending"));
            int orderBy = (Integer) json.get("orderByColumn");
            List<String> links = new ArrayList<String>();
            for (int i = 0; i < columns; i++) {
                boolean next = i != orderBy || !ascending;
                links.add(json.get("orderLink") + "&order_" + json.get("id") + "=" + encodeOrder(next, i));
            }
            json.put("orderLinks", links);
        }
        return json;
    }
}
