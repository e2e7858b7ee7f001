/* Stand-in for the host's template library: tables whose rows open to show further rows. */
package com.valbevan.fusionreactor.plugin.template.sections.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the collapsible table and its row.
 */
public final class Collapsible {

    private Collapsible() {
    }

    /**
     * A row that opens to show sub rows (child transactions) and link rows (linked ones); a link
     * row is marked with the link flag.
     */
    public static class CollapsibleRow extends Row {

        private final List<CollapsibleRow> subRows = new ArrayList<CollapsibleRow>();
        private final List<CollapsibleRow> linkRows = new ArrayList<CollapsibleRow>();
        private boolean link;

        public void addSubRow(CollapsibleRow row) {
            subRows.add(row);
        }

        public void addLinkRow(CollapsibleRow row) {
            linkRows.add(row);
        }

        public void setLink(boolean link) {
            this.link = link;
        }

        @Override
        protected Map<String, Object> getJsonObject() {
            Map<String, Object> json = super.getJsonObject();
            json.put("link", link);
            json.put("subRows", subRows);
            json.put("linkRows", linkRows);
            return json;
        }
    }

    /**
     * A table of collapsible rows; an updatable one is refreshed in place by the client.
     */
    public static class CollapsibleTable extends TableSection {

        public CollapsibleTable(String id, String title) {
            super(id, title, "collapsibleTable");
        }

        public void setUpdatable(boolean updatable) {
            addValue("updatable", updatable);
        }

        public void setColumnProperties(String[] headers, double[] widths) {
            addValue("headers", headers);
            addValue("widths", widths);
        }
    }
}
