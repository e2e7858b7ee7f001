/*
 * Defines an admin page that lists and edits multiline log block definitions, stored as numbered
 * configuration entries under the log.multiline.blocks. prefix. The count key sets how many table
 * rows getTableRows builds. Each row reads three per-row values through retrieveConfigValueForRow
 * using the id-template field ids. getFormFields reuses the same templates to prefill the add or
 * edit form. getDeleteParameters rebuilds them with a concrete id in place of the literal id
 * segment, and the injected IConfiguration, set through the bind and unbind methods, is the store
 * these reads go to.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.fusionreactor;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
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
public class LogMultilineBlocks extends FormTableImpl {

  /**
   * Serves as both the page id and the URL id, so the page's links and its identity share one
   * string.
   */
  private static final String PAGE_URL = "log_multiline_blocks";
  private static final String ID = "id";
  private static final String FILEPATH_SUFFIX = ".logs_filepaths";
  private static final String REGEX_PATTERN_SUFFIX = ".regex_pattern";
  private static final String POSITIVE_LOOKAHEAD_SUFFIX = ".positive_lookahead";
  /**
   * Template ids carry the literal "id" segment, e.g. "log.multiline.blocks.id.logs_filepaths";
   * calling getConfigPrefix during field initialisation works because it returns a constant and
   * reads no instance fields.
   */
  private final String logsFilepathsFieldId = getConfigPrefix() + ID + FILEPATH_SUFFIX;
  private final String regexPatternFieldId = getConfigPrefix() + ID + REGEX_PATTERN_SUFFIX;
  private final String positiveLookaheadFieldId = getConfigPrefix() + ID + POSITIVE_LOOKAHEAD_SUFFIX;
  /**
   * With a mandatory unary reference the component is not activated until an IConfiguration is
   * available; bindConfiguration and unbindConfiguration below are the accessor methods SCR pairs
   * with this field by name.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Override
  public String getPageTitle() {
    return "Log Multiline Blocks";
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
  public IConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  protected String getPageUrlId() {
    return PAGE_URL;
  }

  @Override
  public String getFormTitle() {
    // A null current item id is taken to mean a new block is being added rather than an existing
    // one edited.
    final String id = getCurrentItemId();
    if (id == null) {
      return "Add Log Multiline Block";
    } else {
      return "Edit Log Multiline Block";
    }
  }

  @Override
  public String getFormSubmitButtonLabel() {
    final String id = getCurrentItemId();
    if (id == null) {
      return "Add Block";
    } else {
      return "Save Block";
    }
  }

  @Override
  public List<IField> getFormFields(final String idPlaceholder) {
    List<IField> fields = new ArrayList<>();
    // Row whose stored values prefill the form; each field passes its own default for
    // retrieveConfigValueForRow to fall back on.
    Integer selectedRowNumber = getSelectedRowNumber();
    fields
        .add(new TextField(getFormFieldId(logsFilepathsFieldId), "Logs Filepaths",
            retrieveConfigValueForRow(selectedRowNumber, logsFilepathsFieldId, ""), "", "Filepaths to logs (comma-separated). "
            + "File paths can contain regular expressions, e.g. '/home/user/application/other_logs/*.log', "
            + "'C:\\Users\\user\\services\\*-service\\*.log' "));
    fields
        .add(new TextField(getFormFieldId(regexPatternFieldId), "Regex Pattern",
            retrieveConfigValueForRow(selectedRowNumber, regexPatternFieldId, "log_content_matching_regex"), "",
            "Regular expression patterns (a string defining a search pattern) that will match a log line, e.g. '^\\d{2,4}\\-\\d{2,4}\\-\\d{2,4} \\d{2,4}\\:\\d{2,4}\\:\\d{2,4}\\.\\d{1,6}.*' matches a line that starts with a timestamp like `2022-02-21 16:51:53.6468 .... some content`"));
    // Keys are the values kept in configuration and values are the labels shown; a HashMap gives
    // these two options no fixed order.
    Map<String, String> selectFieldValues = new HashMap<>();
    selectFieldValues.put("true", "True");
    selectFieldValues.put("false", "False");
    // Default "true" matches one of the two option keys above, so a new block starts with
    // lookahead selected.
    fields.add(new SelectField(getFormFieldId(positiveLookaheadFieldId), "Positive Lookahead", selectFieldValues,
        retrieveConfigValueForRow(selectedRowNumber, positiveLookaheadFieldId, "true"), "Positive lookahead, i.e. whether to roll up lines that match the regex pattern"));
    return fields;
  }

  @Override
  public String getTableTitle() {
    return "Log Multiline Blocks";
  }

  @Override
  public String getConfigCountString() {
    return "log.multiline.blocks.count";
  }

  @Override
  public String getEmptyMessage() {
    return "No blocks have been defined.";
  }

  @Override
  public String getConfigPrefix() {
    return "log.multiline.blocks.";
  }

  @Override
  public String[] getTableHeaders() {
    // Four headers pair with the four widths below, which add up to 100 (40 + 40 + 15 + 5).
    return new String[]{"Log Paths", "Pattern for Log Matching Blocks", "Positive Lookahead", ""};
  }

  @Override
  public double[] getTableWidths() {
    return new double[]{40, 40, 15, 5};
  }

  @Override
  public List<String> getDeleteParameters(final String idPlaceholder) {
    List<String> parameters = new ArrayList<String>();
    // Swaps the literal "id" segment for the placeholder, e.g. placeholder "3" gives
    // getFormFieldId("log.multiline.blocks.3.logs_filepaths"); the three suffixes match those of
    // the three form fields.
    parameters
        .add(getFormFieldId(getConfigPrefix() + idPlaceholder + FILEPATH_SUFFIX));
    parameters
        .add(getFormFieldId(getConfigPrefix() + idPlaceholder + REGEX_PATTERN_SUFFIX));
    parameters
        .add(getFormFieldId(getConfigPrefix() + idPlaceholder + POSITIVE_LOOKAHEAD_SUFFIX));
    return parameters;
  }


  @Override
  public List<Row> getTableRows() {
    List<Row> rows = new ArrayList<>();

    // The count is read from configuration on every pass; a missing count key yields 0, so no rows
    // are built.
    for (int i = 0; i < getConfiguration().getIntValue(getConfigCountString(), 0); i++) {
      // Row id is the zero-based index, the same index handed to the action buttons and to
      // retrieveConfigValueForRow.
      Row row = new Row(String.valueOf(i));
      FormTableHelper.addActionButtonsToRow(Link.reactorCommand(this.getPageId()), this.isAdd(), i, row);

      // Table cells fall back to empty strings rather than the form defaults, so a row with no
      // stored pattern shows blank.
      row.addCell(new Cell(retrieveConfigValueForRow(i, logsFilepathsFieldId, "")));
      row.addCell(new Cell(retrieveConfigValueForRow(i, regexPatternFieldId, "")));
      row.addCell(new Cell(retrieveConfigValueForRow(i, positiveLookaheadFieldId, "")));
      rows.add(row);
    }
    return rows;
  }

  protected void bindConfiguration(final IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(final IConfiguration configuration) {
    // Clears the field only when the departing service is the one held, so an unbind arriving
    // after a replacement bind keeps the new service.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }
}
