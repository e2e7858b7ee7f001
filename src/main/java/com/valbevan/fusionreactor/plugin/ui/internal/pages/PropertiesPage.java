/*
 * Builds a two-column table of the JVM's system properties for a page to render. The properties
 * are copied into a TreeMap so the rows come out sorted by name, and each name and value is
 * HTML-escaped before it becomes a cell.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.util.Map;
import java.util.TreeMap;

public class PropertiesPage {

    /**
     * Build the table of the JVM's system properties, one row each, ordered by name.
     */
    public static TableSectionBuilder buildPropertiesTable() {
        final TableSectionBuilder propsTable = new TableSectionBuilder(new TableSection("props_table", ""));

        propsTable.setShowHeader(false);
        propsTable.setHeaders(new String[]{"Property", "Value"}, new double[]{25, 75});

        // stringPropertyNames() lists only the keys whose key and value are both Strings,
        // including those that come from the defaults.
        Map<String, String> props = new TreeMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            props.put(name, System.getProperty(name));
        }
        // The TreeMap iterates in String.compareTo order, so for example file.encoding comes
        // before java.version.
        for (Map.Entry<String, String> prop : props.entrySet()) {
            propsTable.addRow(new String[]{Formatter.htmlEscape(prop.getKey()), Formatter.htmlEscape(prop.getValue())});
        }
        return propsTable;
    }
}
