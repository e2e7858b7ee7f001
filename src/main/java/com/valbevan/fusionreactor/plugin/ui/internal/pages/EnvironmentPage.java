/*
 * Builds a two-column table of the process's environment variables for a page to render. A TreeMap
 * copy of System.getenv() orders the rows by name, and each name and value is HTML-escaped before
 * it becomes a cell.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.Map;
import java.util.TreeMap;

public class EnvironmentPage {

    /**
     * Build the table of the process's environment variables, one row each, ordered by name.
     */
    public static TableSectionBuilder buildEnvTable() {
        final TableSectionBuilder envTable = new TableSectionBuilder(new TableSection("env_table", ""));

        // The header row is hidden, while setHeaders still gives the two columns their 25 to 75
        // width split.
        envTable.setShowHeader(false);
        envTable.setHeaders(new String[]{"Variable", "Value"}, new double[]{25, 75});

        // TreeMap sorts by String.compareTo, which is case-sensitive, so for example PATH comes
        // before home.
        for (Map.Entry<String, String> env : new TreeMap<String, String>(System.getenv()).entrySet()) {
            envTable.addRow(new String[]{Formatter.htmlEscape(env.getKey()), Formatter.htmlEscape(env.getValue())});
        }
        return envTable;
    }
}
