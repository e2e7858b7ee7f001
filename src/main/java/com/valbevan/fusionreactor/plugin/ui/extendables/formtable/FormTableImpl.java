package com.valbevan.fusionreactor.plugin.ui.extendables.formtable;

import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.FormTableHelper;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for pages that list configured rows in a table next to an add/edit form. Request handling
 * is delegated to FormTablePage, which calls back into this class for ids, fields, rows and
 * config.
 */
public abstract class FormTableImpl extends PageContributorImpl implements IFormTable {

  protected static final String DEFAULT_VALUE_EMPTY_STRING = "";

  protected static final String PARENT_PAGE_FR = "FusionReactor";

  @Override
  protected String getPageUrlId() {
    return getPageId();
  }

  @Override
  public final void doCommand() throws Exception {
    // startUp runs before the page is built and shutdown runs after the response is set. Both are
    // hooks that do nothing by default.
    startUp();

    FormTablePage tablePage = new FormTablePage(this);

    IPageContributor.IResponse response =
        tablePage.doCommand(parameters, requestHeaders, currentUser, clientAddress, url, method);
    setResponseContent(response.getInputStream(), response.getMime(), response.getStatus());
    putAllHeaders(response.getHeaders());

    shutdown();
  }

  protected void startUp() {
    // do nothing
  }

  protected void shutdown() {
    // do nothing
  }

  @Override
  public String[] getJSSources() {
    return new String[0];
  }

  @Override
  public String getFormIdPrefix() {
    // Dots in the config prefix become "__", so "a.b" gives "a__b". getDeleteParameters builds
    // field names with the same mapping.
    return getConfigPrefix().replaceAll("\\.", "__");
  }

  @Override
  public String getNewItemId() {
    // With no "id" parameter, the new item's id is the stored row count. Rows 0..n-1 already
    // exist, so a count of "3" makes the new row id "3".
    return parameters.get( "id" ) == null ? getConfiguration().getStringValue(
        getConfigCountString(), "0" ) : (String) parameters.get( "id" );
  }

  @Override
  public boolean isAdd() {
    // Add mode means only that the "id" parameter is absent. Any "id", even an empty one, means
    // edit mode.
    return !parameters.containsKey( "id" );
  }

  @Override
  public String[] getTableHeaders() {
    // The five headers pair by index with the five widths in getTableWidths, which sum to 100.
    return new String[]{"Request", "Host", "Parameters", "RegEx", ""};
  }

  @Override
  public double[] getTableWidths() {
    return new double[]{50D, 8D, 14D, 8D, 20D};
  }

  @Override
  public ResponsePage doDelete(Map parameters) {
    return null;
  }

  @Override
  public Map doBeforeSubmit(Map parameters) {
    return parameters;
  }

  @Override
  public List<Row> getTableRows() {
    // The row count is read from getConfigCountString and defaults to 0, so a missing count gives
    // an empty table.
    return FormTableHelper.generateRestrictionsTableRows( getConfiguration().getIntValue(
        getConfigCountString(), 0 ), Link.reactorCommand( getPageId() ), getConfigPrefix(),
        isAdd(), getConfiguration() );
  }

  @Override
  public List<IField> getFormFields(String idPlaceholder) {
    return FormTableHelper.generateRestrictionsFormFields( getConfigPrefix(), getCurrentItemId(),
        idPlaceholder, getConfiguration() );
  }

  /**
   * Given a configuration parameter name "a.b", will substitute any "." for "__" for use in the
   * page.
   *
   * @param parameterName configuration parameter name, ie "a.b"
   * @return resolved formFieldID name, ie "a__b"
   */
  protected String getFormFieldId(String parameterName) {
    return parameterName.replace(".", "__");
  }

  /**
   * Builds and retrieves a config value for the specified row number. "id" in the parameter name
   * is substituted for the selectedRowNumber.
   *
   * @param selectedRowNumber number of the row
   * @param parameterName name of the parameter to retrieve
   * @param defaultValue default value to use if no config value found
   * @return the value of the parameter for the given row, or the defaultValue if no key found
   */
  protected String retrieveConfigValueForRow(Integer selectedRowNumber, String parameterName,
                                             String defaultValue) {
    return getConfiguration().getStringValue( makeParameterKey( selectedRowNumber, parameterName ),
        defaultValue );
  }

  private String makeParameterKey(Integer rowNumber, String parameterName) {
    if ( rowNumber != null ) {
      // Every "id" in the name is replaced by the row number, so "a.id.b" with row 2 becomes
      // "a.2.b".
      return parameterName.replace( "id", String.valueOf( rowNumber ) );
    }
    return DEFAULT_VALUE_EMPTY_STRING;
  }

  @Override
  public String getCurrentItemId() {
    return (String) parameters.get( "id" );
  }

  protected Integer getSelectedRowNumber() {
    String currentItemId = getCurrentItemId();
    if ( currentItemId != null ) {
      // A null id gives null, meaning no row is selected.
      return Integer.parseInt( currentItemId );
    }
    return null;
  }

  @Override
  public List<String> getDeleteParameters(String idPlaceholder) {

    String prefix = getConfigPrefix().replaceAll( "\\.", "__" );
    List<String> parameters = new ArrayList<>();

    // These four suffixes are the only per-row fields that a delete in FormTablePage copies down.
    // A field left out here is not moved when a row is deleted.
    parameters.add( prefix + idPlaceholder + "__string" );
    parameters.add( prefix + idPlaceholder + "__regex" );
    parameters.add( prefix + idPlaceholder + "__prepend_hostname" );
    parameters.add( prefix + idPlaceholder + "__append_parameters" );

    return parameters;
  }

  @Override
  public void customizeFormButton(IControl submitButton) {
    // by default, do nothing
  }
}
