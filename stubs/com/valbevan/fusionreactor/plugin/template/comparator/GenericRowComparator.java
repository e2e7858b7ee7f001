/* Stand-in for the host's template library: orders table rows by their cells. */
package com.valbevan.fusionreactor.plugin.template.comparator;

import java.util.Comparator;
import java.util.List;

import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

/**
 * Compares rows by the cells at the given column indexes in turn, then by the fallback column.
 * Cell values are compared as numbers when both are numbers (HTML tags and digit-group commas
 * left out), otherwise as text ignoring case. A missing cell counts as empty.
 */
public class GenericRowComparator implements Comparator<Row> {

    private final int[] indexes;
    private final boolean ascending;
    private final int fallbackIndex;

    public GenericRowComparator(int[] indexes, boolean ascending) {
        this(indexes, ascending, -1);
    }

    /**
     * @param fallbackIndex column compared when all indexes are equal (none when negative)
     */
    public GenericRowComparator(int[] indexes, boolean ascending, int fallbackIndex) {
        this.indexes = indexes;
        this.ascending = ascending;
        this.fallbackIndex = fallbackIndex;
    }

    @Override
    public int compare(Row a, Row b) {
        for (int index : indexes) {
            int c = compareCells(a, b, index);
            if (c != 0) {
                return ascending ? c : -c;
            }
        }
        if (fallbackIndex >= 0) {
            int c = compareCells(a, b, fallbackIndex);
            return ascending ? c : -c;
        }
        return 0;
    }

    private static int compareCells(Row a, Row b, int index) {
        String x = text(a.getCells(), index);
        String y = text(b.getCells(), index);
        Double nx = number(x);
        Double ny = number(y);
        if (nx != null && ny != null) {
            return Double.compare(nx, ny);
        }
        return x.compareToIgnoreCase(y);
    }

    private static String text(List<Cell> cells, int index) {
        if (index < 0 || index >= cells.size() || cells.get(index).getValue() == null) {
            return "";
        }
        return cells.get(index).getValue().replaceAll("<[^>]*>", "").trim();
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
