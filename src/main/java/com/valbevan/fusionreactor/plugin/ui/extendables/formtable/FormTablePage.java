/*
 * Serves a configuration page that pairs a form with a table of rows for an IFormTable, which
 * supplies the page id, titles, fields, rows and the configuration store. doCommand routes on the
 * "cmd" parameter: "delete" removes a stored row and then redirects or reports the error, "update"
 * returns only the table, "submit" writes the form into the configuration, and any other request
 * renders the full page. generatePage and buildTable both fill the shared pageBuilder field, so
 * each path builds it before serializing it with toJSONString. Rows live under numbered
 * configuration keys, plus a count key named by getConfigCountString.
 */
package com.valbevan.fusionreactor.plugin.ui.extendables.formtable;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Map;

public final class FormTablePage extends PageContributorImpl {

  private static final String FORM_ID_SUFFIX = "_form";

  private static final String TABLE_ID_SUFFIX = "_table";

  private IFormTable information;

  /**
   * Request-control parameters that doSubmit strips from the map before applying it, so they are
   * not written to the configuration as settings.
   */
  private static final String[] REMOVE_KEYS =
      {"arg", "_", "cmd", "p", "callback", "remove_id"};

  private PageBuilder pageBuilder;

  public FormTablePage(IFormTable information) {
    this.information = information;
  }

  @Override
  public void doCommand() throws Exception {

    if ( parameters.containsKey( "cmd" ) ) {
      if ( parameters.get( "cmd" ).equals( "delete" ) ) {
        ResponsePage deleteResponse = doDelete( parameters );
        // The page is rebuilt after the delete so the table shows the new rows, and so the error
        // branch below has a builder to attach the response to.
        generatePage();
        if ( deleteResponse == null || deleteResponse.isSuccess() ) {
          // After a successful delete, or one with no row to delete, the client is redirected to
          // the plain page URL, with no cmd or id.
          setPageString( Link.redirectCommand( Link.reactorCommand( information.getPageId() ) ) );
          return;
        } else {
          pageBuilder.setResponse( deleteResponse );
          setPageString( pageBuilder.toJSONString() );
          return;
        }
      } else if ( parameters.get( "cmd" ).equals( "update" ) ) {
        // An update builds a fresh page holding only the table section, with no form, so the
        // client can refresh the row list on its own.
        pageBuilder = new PageBuilder( information.getPageId(), information.getPageTitle() );
        buildTable();
        setPageString( pageBuilder.toJSONString() );
        return;
      } else if ( parameters.get( "cmd" ).equals( "submit" ) ) {
        doSubmit();
        return;
      }
    }

    generatePage();
    setPageString( pageBuilder.toJSONString() );
  }

  /**
   * Returns whatever non-null ResponsePage the subclass gives back, without running the built-in
   * delete. When the subclass returns null, the "id" parameter must parse as an integer, or
   * NumberFormatException propagates out of doCommand.
   */
  private ResponsePage doDelete(Map parameters) throws Exception {

    ResponsePage page = information.doDelete( parameters );

    // The built-in delete runs only when the subclass returns null and the id is a stored row.
    if ( page == null && information.getConfiguration().getIntValue( information
        .getConfigCountString(), 0 ) > Integer.parseInt( (String) this.parameters.get( "id" ) ) ) {

      int id = Integer.parseInt( (String) this.parameters.get( "id" ) );

      // shift every remaining row down over the deleted one
      int newId = 0;
      // Example: with a count of 3 and id 1, row 0 is written to slot 0, row 2 to slot 1, newId
      // ends at 2, slot 2 is marked __DELETE__ and the count is stored as 2.
      for ( int i = 0; i < information.getConfiguration().getIntValue( information
          .getConfigCountString(), 0 ); i++ ) {
        if ( i != id ) {
          for ( String s : information.getDeleteParameters( "id" ) ) {
            // Delete parameter names are form ids with "." turned into "__" and an "id"
            // placeholder. The target key gets the new index, while the source is turned back into
            // a dotted configuration key with the old index.
            String paramId = s.replace( "id", String.valueOf( newId ) );
            String configId = s.replace( "__", "." )
                .replace( "id", String.valueOf( i ) );
            // A row value with no stored entry is copied across as an empty string.
            String paramValue = information.getConfiguration().getStringValue( configId, "" );

            parameters.put( paramId, paramValue );
          }

          newId++;
        }
      }

      // mark the now unused last row for removal
      for ( String s : information.getDeleteParameters( "id" ) ) {
        String paramId = s.replace( "id", String.valueOf( newId ) );
        String paramValue = "__DELETE__";

        parameters.put( paramId, paramValue );
      }

      // The new count comes from the stored configuration, not from the map, so it is exactly one
      // below the stored value.
      parameters.put( information.getConfigCountString(), String
          .valueOf( information.getConfiguration()
              .getIntValue( information.getConfigCountString(), 0 ) - 1 ) );

      // A failure in applyChanges becomes an error response carrying the exception message instead
      // of propagating.
      try {
        information.getConfiguration().applyChanges( parameters );
        page = ResponsePage.successResponse( "Saved" );
      } catch ( Exception e ) {
        page = ResponsePage.errorResponse( e.getMessage() );
      }

    }

    // Dropped so the page rebuilt after this no longer refers to the deleted row's id.
    this.parameters.remove( "id" );
    return page;
  }

  /**
   * The order matters: the subclass hook may swap the map, placeholders are then resolved, control
   * keys are removed, and only then is the map applied. The rebuilt page carries either the Saved
   * response or the error response.
   */
  private void doSubmit() throws Exception {
    // give sub class a chance to alter the map
    parameters = information.doBeforeSubmit( parameters );

    processSubmit( parameters );

    for ( String key : REMOVE_KEYS ) {
      parameters.remove( key );
    }

    ResponsePage page;
    try {
      information.getConfiguration().applyChanges( parameters );
      page = ResponsePage.successResponse( "Saved" );
    } catch ( Exception e ) {
      page = ResponsePage.errorResponse( e.getMessage() );
    }

    parameters.remove( "id" );
    generatePage();
    pageBuilder.setResponse( page );
    setPageString( pageBuilder.toJSONString() );
  }


  /**
   * Rewrites every key containing "__id__" to hold a real row index. That index is remove_id when
   * an existing row is being edited, and otherwise the stored count, which is the next free slot.
   * Example: with a count of 3 and no remove_id, "a__b__id__string" becomes "a__b__3__string", and
   * the count key is set to 4.
   */
  private void processSubmit(Map parameters) {

    String id = parameters.containsKey( "remove_id" ) ? (String) parameters.get( "remove_id" )
        : String.valueOf( information.getConfiguration().getIntValue( information
        .getConfigCountString(), 0 ) );

    // Keys are copied to an array first, because the loop removes and adds map entries while it
    // runs and must not iterate the live key set.
    Object[] keys = parameters.keySet().toArray();
    for ( Object o : keys ) {
      String key = (String) o;
      String value = (String) parameters.get( key );
      if ( !key.contains( "__id__" ) ) {
        parameters.put( key, value );
        continue;
      }

      parameters.remove( key );
      key = key.replaceAll( "__id__", "__" + id + "__" );
      parameters.put( key, value );

      // The new count is worked out from the stored value each time, so several placeholder keys
      // still raise it by one only.
      if ( information.isAdd() && information.getConfigCountString() != null &&
          !information.getConfigCountString().equals( "" ) ) {
        parameters
            .put( information.getConfigCountString(), String.valueOf( information.getConfiguration()
                .getIntValue( information.getConfigCountString(), 0 ) + 1 ) );
      }
    }
  }

  private void generatePage() {
    pageBuilder = new PageBuilder( information.getPageId(), information.getPageTitle() );

    pageBuilder.setJavaScriptSources( information.getJSSources() );

    FormSectionBuilder formSectionBuilder = pageBuilder
        .addFormSection( information.getPageId() + FORM_ID_SUFFIX,
            information.getFormTitle() );

    if ( information.isAdd() ) {
      formSectionBuilder.setClass( "collapsible" );
    }

    // The submit URL carries the id only when editing. That keeps isAdd false on the submit
    // request, so processSubmit does not raise the count.
    ButtonControl submitButton =
        formSectionBuilder.setSubmitButton( information.getFormSubmitButtonLabel(), Link
                .reactorCommand( information.getPageId(),
                    "&cmd=submit" + ( information.isAdd() ? "" : "&id=" + parameters.get( "id" ) ) ),
            FormSectionBuilder.Position.Bottom, "submitFormStatic" );

    information.customizeFormButton( submitButton );

    for ( IField f : information.getFormFields( "id" ) ) {
      ( (FormSection) formSectionBuilder.getSection() ).addField( f );
    }

    // when editing an existing row, pass its id so the submit updates that row
    if ( !information.isAdd() ) {
      formSectionBuilder.addHiddenTextField( "remove_id", information.getCurrentItemId() );
    }

    buildTable();
  }

  /**
   * Public so that the update command can rebuild just the table. It expects pageBuilder to have
   * been created already.
   */
  public void buildTable() {
    TableSectionBuilder tableSectionBuilder = pageBuilder
        .addTableSection( information.getPageId() + TABLE_ID_SUFFIX, information.getTableTitle(),
            information.getTableHeaders(), information.getTableWidths() );

    tableSectionBuilder.setEmptyMessage( information.getEmptyMessage() );

    for ( Row r : information.getTableRows() ) {
      ( (TableSection) tableSectionBuilder.getSection() ).addRowToTable( r );
    }
  }

  @Override
  protected String getPageUrlId() {
    return information.getPageId();
  }

}
