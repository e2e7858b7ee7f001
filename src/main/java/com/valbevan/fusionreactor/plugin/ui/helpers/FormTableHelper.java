package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.DescriptionField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper to generate common code for Forms and Tables.
 * <p>
 * For few of the configuration options a table configuration is used. This enables the user to add multiple restrictions.
 * This class provides static methods that generate the table rows and form fields for such restrictions.
 * </p>
 */
public class FormTableHelper {

	/**
	 * Constant for inheritance info when appending parameters to restriction path
	 */
	public static final String PARAMETER_INFO = "If Parameter Checking is enabled then you should include the parameters of your page in the path above. eg. /main.cfm?mode=batch";

	/**
	 * Constant for inheritance info when prepending host to restriction path
	 */
	public static final String HOSTNAME_INFO = "If you enable Host Checking then the above path should include the host that a page is running on. eg. mymachine/main.cfm";

	private static final String FALSE = "false";

	/**
	 * Helper class does not need public constructor
	 */
	private FormTableHelper() {
	}

	/**
	 * Return instruction/description field for the user how restrictions should be configured.
	 *
	 * @return DescriptionField instance.
	 */
	public static IField getRegexHelpField() {
		String formRegexHelp = "<a href='"
				+ HelpTool.getHelp().getURL("general.regular.expressions").toString()
				+ "' target='_blank'>"
				+ HelpTool.getHelp().getDisplayText("general.regular.expressions")
				+ "</a>"
				+ "For more technical information on Regular Expressions please refer to the <a href='http://java.sun.com/j2se/1.5.0/docs/api/java/util/regex/Pattern.html' target='_blank'>online Java documentation</a>.";
		return new DescriptionField("regex_help", formRegexHelp, "center");
	}

	/**
	 * Create rows for table displaying existing restrictions. Each row always gets an edit action; a delete action is
	 * added only when the add flag is set.
	 *
	 * @param actionLinkPrefix
	 *            Base link to use for each button action
	 * @param add
	 *            Flag indicating if the delete action should be added
	 * @return List of rows created for a table, each row representing different restriction
	 */
	public static List<Row> generateRestrictionsTableRows(int numberOfRestrictions, String actionLinkPrefix,
			String keyPrefixForConfig, boolean add, IConfiguration configuration) {
		// Each row id is its restriction index, the same index used in the edit and delete links
		// and in the config keys. For example, prefix "a.b." and index 2 read "a.b.2.regex".
		List<Row> rows = new ArrayList<Row>();
		for (int i = 0; i < numberOfRestrictions; i++) {
			Row row = new Row(String.valueOf(i));

			addActionButtonsToRow(actionLinkPrefix, add, i, row);

			// Only the exact text "true" shows as Yes, and anything else shows No. The key must
			// resolve to a value, because equals is called on it directly.
			String regexValue = configuration.getStringValue(keyPrefixForConfig + i + ".regex");
			regexValue = regexValue.equals(Boolean.toString(true)) ? "Yes" : "No";

			String stringValue = configuration.getStringValue(keyPrefixForConfig + i + ".string");

			String hostnameValue =
					configuration.getStringValue(keyPrefixForConfig + i + ".prepend_hostname");
			hostnameValue =
					hostnameValue.equals(Boolean.toString(true)) ? "Yes" : "No";
			String parametersValue =
					configuration.getStringValue(keyPrefixForConfig + i + ".append_parameters");
			parametersValue =
					parametersValue.equals(Boolean.toString(true)) ? "Yes" : "No";
			// Only the pattern string is HTML-escaped, since the other cells hold fixed Yes/No
			// text. The cell order is string, hostname, parameters, regex, which differs from the
			// order the keys are read.
			row.addCell(new Cell(Formatter.htmlEscape(stringValue)));
			row.addCell(new Cell(hostnameValue));
			row.addCell(new Cell(parametersValue));
			row.addCell(new Cell(regexValue));
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Generate action buttons for particular row in the table. One allows for editing existing settings mapped to that
	 * restriction, the second one is optional and deletes the restriction.
	 *
	 * @param actionLinkPrefix
	 *            Basic link to be used for action buttons. The action will automatically be appended.
	 * @param add
	 *            Flag indicating if the delete action should be added
	 * @param rowIndex
	 *            Index to be used with the actions
	 * @param row
	 *            Row to which the actions should be added
	 */
	public static void addActionButtonsToRow(String actionLinkPrefix, boolean add, int rowIndex,
			Row row) {
		// Edit passes its link through backgroundCmd, while delete carries its link as the button
		// target and uses updateTable. For example, prefix "?p=x" and row 1 give "?p=x&id=1" for
		// edit and "?p=x&cmd=delete&id=1" for delete.
		ButtonControl edit = new ButtonControl("edit_action", "Edit", "", IControl.Icon.edit);
		edit.setEventFunction("backgroundCmd", actionLinkPrefix + "&id=" + rowIndex);
		row.addAction(edit);
		if (add) {
			row.addAction(new ButtonControl(
					"delete_action",
					"Delete",
					actionLinkPrefix + "&cmd=delete&id=" + rowIndex,
					IControl.Icon.trash,
					"updateTable"));
		}
	}

	/**
	 * Generate restriction strategy fields: regex and restriction pattern, append hostname and parameters flags.
	 *
	 * @param keyPrefixForConfig
	 *            configuration key prefix for a restriction
	 * @param id
	 *            Indicates that we are adding existing path. If set to null it is new one, otherwise a particular index.
	 * @return List of restriction fields.
	 */
	public static List<IField> generateRestrictionsFormFields(String keyPrefixForConfig, String id,
			String idPlaceholder, String stringValue, String hostnameValue, String parametersValue,
			IConfiguration configuration) {
		// A new restriction (id null) keeps the caller's values and always starts as Exact Match.
		// An existing one reads all four values from configuration and uses these defaults when a
		// key is absent.
		String regexValue = "false";
		if (id != null) {
			regexValue = configuration.getStringValue(keyPrefixForConfig + id + ".regex", "false");
			stringValue =
					configuration.getStringValue(
							keyPrefixForConfig + id + ".string",
							"/myFolder/myFile.cfm");
			hostnameValue =
					configuration.getStringValue(keyPrefixForConfig + id + ".prepend_hostname", "false");
			parametersValue =
					configuration.getStringValue(keyPrefixForConfig + id + ".append_parameters", "false");
		}

		List<IField> fields = new ArrayList<IField>();
		// Dots in the config prefix become double underscores in form field names, and the same
		// separator comes before each field suffix. For example, prefix "a.b." with idPlaceholder "3"
		// gives "a__b__3__regex".
		String keyPrefixForForm = keyPrefixForConfig.replaceAll("\\.", "__");
		Map values = new HashMap();
		// Select keys are "true" and "false", so stored config text can be used directly as the
		// selected value.
		values.put(String.valueOf(true), "Regular Expression");
		values.put(String.valueOf(false), "Exact Match");
		SelectField select =
				new SelectField(keyPrefixForForm + idPlaceholder + "__regex", "Match Strategy");
		select.setValues(values);

		select.setValue(String.valueOf(regexValue));
		fields.add(select);
		TextField tf =
				new TextField(
						keyPrefixForForm + idPlaceholder + "__string",
						"Request",
						stringValue,
						"eg. '/myfile.cfm'   '/folder/myfile.cfm'   'server.com/myfile.cfm'   '/myfile.cfm?param=value'");
		fields.add(tf);
		// The hostname and parameters selects share this one Check/Ignore map.
		values = new HashMap();
		values.put(String.valueOf(true), "Check");
		values.put(String.valueOf(false), "Ignore");
		fields.add(new SelectField(
				keyPrefixForForm + idPlaceholder + "__prepend_hostname",
				"HostName",
				values,
				hostnameValue,
				HOSTNAME_INFO));
		fields.add(new SelectField(
				keyPrefixForForm + idPlaceholder + "__append_parameters",
				"Parameters",
				values,
				parametersValue,
				PARAMETER_INFO));
		fields.add(getRegexHelpField());
		return fields;
	}

	/**
	 * Generate restriction strategy fields: regex and restriction pattern, append hostname and parameters flags.
	 *
	 * @param keyPrefixForConfig
	 *            configuration key prefix for a restriction
	 * @param id
	 *            Indicates that we are adding existing path. If set to null it is new one, otherwise a particular index.
	 * @return List of restriction fields.
	 */
	public static List<IField> generateRestrictionsFormFields(String keyPrefixForConfig, String id,
			String idPlaceholder, IConfiguration configuration) {
		// These defaults apply only when id is null. With an id, the other overload replaces them
		// from configuration.
		String stringValue = "/myfolder/myfile.cfm";
		String hostnameValue = "false";
		String parametersValue = "false";
		return generateRestrictionsFormFields(
				keyPrefixForConfig,
				id,
				idPlaceholder,
				stringValue,
				hostnameValue,
				parametersValue,
				configuration);
	}

	/**
	 * Generate a placeholder row with a single cell.
	 *
	 * @return Placeholder row
	 */
	public static Row generateEmptyRow() {
		Row row = new Row();
		row.addCell(new Cell("cell one"));
		return row;
	}
}
