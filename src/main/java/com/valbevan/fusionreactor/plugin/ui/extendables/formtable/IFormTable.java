package com.valbevan.fusionreactor.plugin.ui.extendables.formtable;

import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.IPage;

import java.util.List;
import java.util.Map;

/**
 * Contract for a page of stored rules: a table of the rows under getConfigPrefix() and a form that
 * adds or edits one row. FormTablePage renders it and FormTableImpl provides the defaults.
 */
public interface IFormTable extends IPage {

  String getFormTitle();

  String getFormSubmitButtonLabel();

  String getTableTitle();

  String getEmptyMessage();

  /**
   * The configuration key prefix of the rows, ending with ".", e.g. "a.b.".
   */
  String getConfigPrefix();

  /**
   * The configuration key holding the number of rows.
   */
  String getConfigCountString();

  String getFormIdPrefix();

  String getNewItemId();

  /**
   * True when the form adds a row, false when it edits one.
   */
  boolean isAdd();

  String getCurrentItemId();

  String[] getTableHeaders();

  double[] getTableWidths();

  List<Row> getTableRows();

  List<IField> getFormFields(String idPlaceholder);

  /**
   * The form field names of one row that a delete moves down, with idPlaceholder in place of the
   * row number.
   */
  List<String> getDeleteParameters(String idPlaceholder);

  /**
   * A delete of the page's own, or null to use the built-in delete.
   */
  ResponsePage doDelete(Map parameters);

  Map doBeforeSubmit(Map parameters);

  void customizeFormButton(IControl submitButton);
}
