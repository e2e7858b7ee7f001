package com.valbevan.fusionreactor.plugin.ui.internal.pages.fusionreactor;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.formtable.FormTableImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.FormTableHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class LogObfuscationRules extends FormTableImpl {

  /**
   * Returned by both getPageId and getPageUrlId, so the two stay identical.
   */
  private static final String PAGE_URL = "log_obfuscation_rules";
  private static final String ID = "id";
  private static final String FILEPATH_SUFFIX = ".logs_filepaths";
  private static final String REGEX_PATTERN_SUFFIX = ".regex_pattern";
  private static final String REPLACEMENT_TEXT_SUFFIX = ".replacement_text";
  private final String logsFilepathsFieldId = getConfigPrefix() + ID + FILEPATH_SUFFIX;
  private final String regexPatternFieldId = getConfigPrefix() + ID + REGEX_PATTERN_SUFFIX;
  private final String replacementTextFieldId = getConfigPrefix() + ID + REPLACEMENT_TEXT_SUFFIX;
  /**
   * Component activation waits for exactly one IConfiguration; SCR reaches this field through
   * bindConfiguration and unbindConfiguration.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Override
  public IConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  protected String getPageUrlId() {
    return PAGE_URL;
  }

  @Override
  public String getPageTitle() {
    return "Log Obfuscation Rules";
  }

  @Override
  public String getPageId() {
    return PAGE_URL;
  }

  @Override
  public String getPageParentId() {
    return "fusionreactor";
  }

  public String getPageParent() {
    return "FusionReactor";
  }

  @Override
  public String getFormTitle() {
    // No current item id means the form is adding a rule, any id means editing it.
    final String id = getCurrentItemId();
    if (id == null) {
      return "Add Log Obfuscation Rule";
    } else {
      return "Edit Log Obfuscation Rule";
    }
  }

  @Override
  public String getFormSubmitButtonLabel() {
    final String id = getCurrentItemId();
    if (id == null) {
      return "Add Rule";
    } else {
      return "Save Rule";
    }
  }

  @Override
  public List<IField> getFormFields(final String idPlaceholder) {
    List<IField> fields = new ArrayList<>();
    // Source row for the prefilled values; the third argument of each retrieveConfigValueForRow
    // call is the fallback text.
    Integer selectedRowNumber = getSelectedRowNumber();
    fields
        .add(new TextField(getFormFieldId(logsFilepathsFieldId), "Logs Filepaths",
            retrieveConfigValueForRow(selectedRowNumber, logsFilepathsFieldId, ""), "", "Filepaths to logs "
            + "that will contain sensitive data (comma-separated). "
            + "File paths can contain regular expressions, e.g. '/home/user/application/other_logs/*.log', "
            + "'C:\\Users\\user\\services\\*-service\\*.log' "));
    fields
        .add(new TextField(getFormFieldId(regexPatternFieldId), "Regex Pattern",
            retrieveConfigValueForRow(selectedRowNumber, regexPatternFieldId, "log_content_matching_regex"), "",
            "Regular expression patterns (a string defining a search pattern) "
                + "that will match sensitive data, e.g. '[0-9]{16}', '(?<=password\\s*)\\w+'"));
    fields.add(
        new TextField(getFormFieldId(replacementTextFieldId), "Replacement Text",
            retrieveConfigValueForRow(selectedRowNumber, replacementTextFieldId, "obfuscated_information"), "",
            "Text that will replace sensitive data"));
    return fields;
  }

  @Override
  public List<Row> getTableRows() {
    List<Row> rows = new ArrayList<>();

    // Loop bound is re-read from configuration each pass; with no count key the default 0 produces
    // an empty list.
    for (int i = 0; i < getConfiguration().getIntValue(getConfigCountString(), 0); i++) {
      // Index string doubles as the row id, matching the index used for the action buttons and
      // value lookups.
      Row row = new Row(String.valueOf(i));
      FormTableHelper.addActionButtonsToRow(Link.reactorCommand(this.getPageId()), this.isAdd(), i, row);
      // Cells default to empty strings, unlike the form, so unset values appear blank in the
      // table.
      row.addCell(new Cell(retrieveConfigValueForRow(i, logsFilepathsFieldId, "")));
      row.addCell(new Cell(retrieveConfigValueForRow(i, regexPatternFieldId, "")));
      row.addCell(new Cell(retrieveConfigValueForRow(i, replacementTextFieldId, "")));
      rows.add(row);
    }
    return rows;
  }

  @Override
  public String getTableTitle() {
    return "Log Obfuscation Rules";
  }

  @Override
  public String getConfigCountString() {
    return "log.obfuscation.rules.count";
  }

  @Override
  public void customizeFormButton(IControl submitButton) {
    // Registers a "validateURL" call before submit; its argument mirrors the config prefix plus
    // the id segment, with each dot written as a double underscore.
    submitButton.setBefore("validateURL", new String[]{"log__obfuscation__rules__id__"});
  }

  @Override
  public String getEmptyMessage() {
    return "No rules have been defined.";
  }

  @Override
  public String getConfigPrefix() {
    return "log.obfuscation.rules.";
  }

  @Override
  public String[] getTableHeaders() {
    // Headers and the widths below line up one to one; the widths sum to 100.
    return new String[]{"Log Paths", "Pattern for Sensitive Data", "Replacement Text", ""};
  }

  @Override
  public double[] getTableWidths() {
    return new double[]{40, 40, 15, 5};
  }

  @Override
  public List<String> getDeleteParameters(final String idPlaceholder) {
    List<String> parameters = new ArrayList<String>();
    parameters
        .add(getFormFieldId(getConfigPrefix() + idPlaceholder + FILEPATH_SUFFIX));
    parameters
        .add(getFormFieldId(getConfigPrefix() + idPlaceholder + REGEX_PATTERN_SUFFIX));
    parameters
        .add(getFormFieldId(getConfigPrefix() + idPlaceholder + REPLACEMENT_TEXT_SUFFIX));
    return parameters;
  }


  protected void bindConfiguration(final IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(final IConfiguration configuration) {
    // Only the service currently held is cleared, so a late unbind of an older service cannot drop
    // a newer one bound in its place.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }
}
