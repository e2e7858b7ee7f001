/*
 * Defines the admin page that lists, adds and edits the MIME type rules used by response
 * compression, stored as numbered configuration entries under "gzip.response.typelist.type.". It
 * fills in the abstract parts of FormTableImpl: page identity, titles, table columns, rows and
 * form fields, all read from the injected IConfiguration. Each rule has a find string and a regex
 * flag, and getTableRows, getFormFields and getDeleteParameters all build their key or field names
 * from the same prefix and the same "string" and "regex" suffixes. The page header switches
 * between "Compress" and "Ignore" wording based on the typelist meaning setting.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.compression;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.DescriptionField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.formtable.FormTableImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.FormTableHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MIMERestrictions extends FormTableImpl {

    /**
     * Read only for the table title: an exact "INCLUDE" value gives "Compress" wording, and any
     * other value gives "Ignore".
     */
    private static final String COMPRESSION_MEANING_CONFIG_KEY = "gzip.response.typelist.meaning";

    /**
     * Built once when the class loads, with a link to the compressionSettings command, and shown
     * in the form as a centred description field.
     */
    private static final String DESCRIPTION = "These restrictions control which MIME Types FusionReactor will compress. "
            + "You can change the behavior of the rules (Ignore or Protect) on the <a href='" + Link
            .reactorCommand("compressionSettings") + "'>Compression Settings</a> page. To filter or exclude requests of "
            + "a certain type, simply add a pattern that matches the request name. Please Note: You can use Regular "
            + "Expressions as your filter rule. ";

    /**
     * Table headers.
     */
    private static final String[] HEADERS = {"Request", "RegEx", ""};

    /**
     * Initial Table headers widths.
     */
    private static final double[] WIDTHS = {60, 20, 20};

    /**
     * Mandatory service, set and cleared by the component runtime through bindConfiguration and
     * unbindConfiguration; every read in this page goes through it.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Key and field suffixes shared by rows, form and delete; for item 0 the config key is
     * "gzip.response.typelist.type.0.regex" and the form field ends in "__regex".
     */
    private static final String REGEX = "regex";
    private static final String STRING = "string";

    @Override
    public String getPageTitle() {
        return "MIME Type Restrictions";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    @Override
    public String getPageId() {
        return "mimeRestrictions";
    }

    public String getPageParent() {
        return "Compression";
    }

    @Override
    public String getPageParentId() {
        return "compression";
    }

    @Override
    public String getFormTitle() {
        // An "id" request parameter means an existing rule is being edited; without it the form
        // adds a new one.
        return parameters.containsKey("id") ? "Edit FusionReactor Restriction" : "Add FusionReactor Restriction";
    }

    @Override
    public String getFormSubmitButtonLabel() {
        return parameters.containsKey("id") ? "Save Restriction" : "Add Restriction";
    }

    @Override
    public String getTableTitle() {
        // The count defaults to 0, and the plural "s" is added only above 1, so 0 and 1 both give
        // "Restriction".
        int count = configuration.getIntValue(getConfigCountString(), 0);
        boolean match = configuration.getStringValue(COMPRESSION_MEANING_CONFIG_KEY).equals("INCLUDE");
        return "Existing FusionReactor Restriction" + (count > 1 ? "s" : "") + " - " + (match ? "Compress " : "Ignore ") + "types that match these rules";
    }

    @Override
    public String[] getTableHeaders() {
        return HEADERS;
    }

    @Override
    public double[] getTableWidths() {
        return WIDTHS;
    }

    @Override
    public List<Row> getTableRows() {
        List<Row> rows = new ArrayList<>();
        // Rules are read as the contiguous indexes 0 to count-1, and the count is read again on
        // each pass of the loop.
        for (int i = 0; i < configuration.getIntValue(getConfigCountString(), 0); i++) {
            // The match is case-insensitive on "true", and a missing key falls back to "false", so
            // a rule with no flag shows "No".
            final String regex = configuration.getStringValue(getConfigPrefix() + i + '.' + REGEX, "false").equalsIgnoreCase("true")
                    ? "Yes"
                    : "No";
            final String findWhat = configuration.getStringValue(getConfigPrefix() + i + '.' + STRING, "");
            Row row = new Row(String.valueOf(i));
            // The find text comes from user input and is placed in an HTML cell, so it is escaped
            // to display as text rather than markup.
            row.addCell(new Cell(Formatter.htmlEscape(findWhat)));
            row.addCell(new Cell(regex));
            ButtonControl action = new ButtonControl("mime_edit", "Edit", "", IControl.Icon.edit);
            // Edit requests this same page again in the background with "&id=i", which makes
            // getFormFields load rule i and switches the form titles to edit wording.
            action.setEventFunction("backgroundCmd", new String[] { Link.reactorCommand(getPageId(), "&id=" + i) });
            row.addAction(action);

            // The delete button is added only when isAdd() is true; its link carries cmd=delete
            // and the row index.
            if (isAdd()) {
                row.addAction(new ButtonControl("mime_delete", "Delete", Link.reactorCommand(getPageId(), "&cmd=delete&id=" + i), IControl.Icon.trash, "updateTable"));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public List<IField> getFormFields(String idPlaceholder) {
        // With no id the form shows add defaults: exact-text mode and "text/plain" as the find
        // value.
        final String id = (String) parameters.get("id");

        boolean regex = false;

        String mimeType = "text/plain";

        if (id != null) {
            // Boolean.valueOf ignores case and treats a missing or non-"true" value as false,
            // matching the table's Yes/No test.
            regex = Boolean.valueOf(configuration.getStringValue(getConfigPrefix() + id + '.' + REGEX,
                    "false"));
            mimeType = configuration.getStringValue(getConfigPrefix() + id + '.' + STRING, "");
        }

        List<IField> fields = new ArrayList<>();

        Map<String, String> values = new HashMap<>();

        // The keys "true" and "false" equal String.valueOf(regex), so the rule's current mode is
        // the one preselected.
        values.put("true", "Regular Expression");
        values.put("false", "Exact Text");
        fields.add(new SelectField(getFormIdPrefix() + idPlaceholder + "__" + REGEX, "Search Mode", values,
                String.valueOf(regex)));

        TextField f = new TextField(getFormIdPrefix() + idPlaceholder + "__" + STRING, "Find", mimeType);
        // The find value must be present and must not be only whitespace before the form is
        // accepted.
        f.addKnownValidation(IControl.Validation.isNotWhiteSpace);
        f.addKnownValidation(IControl.Validation.isRequired);
        fields.add(f);

        fields.add(new DescriptionField("one_id", DESCRIPTION, " center"));
        fields.add(FormTableHelper.getRegexHelpField());

        return fields;
    }

    @Override
    public String getConfigCountString() {
        return "gzip.response.typelist.count";
    }

    @Override
    public List<String> getDeleteParameters(String idPlaceholder) {
        List<String> params = new ArrayList<>();
        params.add(getFormIdPrefix() + idPlaceholder + "__" + STRING);
        params.add(getFormIdPrefix() + idPlaceholder + "__" + REGEX);
        return params;
    }

    @Override
    public String getEmptyMessage() {
        return "There are currently no restrictions";
    }

    @Override
    public String getConfigPrefix() {
        return "gzip.response.typelist.type.";
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Stores the service supplied by the component runtime.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only when it still holds the service being unbound, so a replacement
        // bound earlier is not lost.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
