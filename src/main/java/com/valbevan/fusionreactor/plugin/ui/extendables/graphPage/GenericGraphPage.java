/*
 * Builds the JSON for a graph page described by an IGraphPage, using the request parameters to
 * choose the selectors, toggles, refresh behaviour, size, time range and aggregation type.
 * doCommand stops early with an info message when the series pattern is "none" or when the
 * supplied selector map is empty. Otherwise it adds the top controls, configures the GraphSection
 * returned by getGraph, attaches its bottom controls and appends any extra sections. The selectors
 * and toggles fire client functions such as updateGraphPage, ShowActivity and ShowTime.
 */
package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.MetroHelper;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GenericGraphPage extends PageContributorImpl {

  /**
   * Client-side function that every selector drop-down on this page is bound to.
   */
  private static final String SELECTOR_FUNCTION = "updateGraphPage";

  private IGraphPage graphPage;

  public GenericGraphPage(IGraphPage graphPage) {
    this.graphPage = graphPage;
  }

  @Override
  public void doCommand() throws Exception {
    PageBuilder pageBuilder = new PageBuilder( graphPage.getPageId(), graphPage.getPageTitle() );

    // A "none" series pattern means there is nothing to plot, so only the message is sent, with no
    // selectors or graph.
    if ( graphPage.getMetroSeriesPattern().equals( "none" ) ) {
      pageBuilder
          .addTextSection( graphPage.getNoSelectorValuesMessage(), " center alert alert-info" );
      setPageString( pageBuilder.toJSONString() );
      return;
    }

    if ( graphPage.showSelector() ) {
      Map selectorValues = graphPage.getSelectorValues();
      // A null map asks for the default selectors: transaction flavours from the metro plus
      // WebRequest, a history/active filter and a time/activity filter.
      if ( selectorValues == null ) {
        Map flavours = MetroHelper.getAllFinishedTransactionFlavours( graphPage.getMetro() );
        flavours.put( "WebRequest", TransitHelper.flavorForDisplay( "WebRequest" ) );

        // history/active filter
        Map<String, String> historyActive = new LinkedHashMap<String, String>();
        historyActive.put( "both", "Both" );
        historyActive.put( "history", "History" );
        historyActive.put( "active", "Active" );

        // select time or activity
        Map<String, String> timeActivity = new LinkedHashMap<String, String>();
        timeActivity.put( "both", "Both" );
        timeActivity.put( "time", "Time" );
        timeActivity.put( "activity", "Activity" );

        // Each filter takes its selection from its own request parameter and defaults to "both"
        // when that parameter is absent.
        String selectedHistory = (String) parameters.get( "active_selector" );
        if ( selectedHistory == null ) {
          selectedHistory = "both";
        }

        String selectedTime = (String) parameters.get( "time_selector" );
        if ( selectedTime == null ) {
          selectedTime = "both";
        }

        // selector controls
        IControl selectFlavour = new SelectField( "flavour_selector", "", flavours,
            graphPage.getSelected() );
        SelectField selectActive = new SelectField( "active_selector", "", historyActive,
            selectedHistory );
        SelectField selectTime =
            new SelectField( "time_selector", "", timeActivity, selectedTime );

        // Only the two fixed lists get setSort(false). Their LinkedHashMaps hold Both first, then
        // the two specific options.
        selectActive.setSort( false );
        selectTime.setSort( false );

        selectFlavour.setEventFunction( SELECTOR_FUNCTION, new String[0] );
        selectActive.setEventFunction( SELECTOR_FUNCTION, new String[0] );
        selectTime.setEventFunction( SELECTOR_FUNCTION, new String[0] );

        pageBuilder.addTopControl( selectFlavour );
        pageBuilder.addTopControl( selectActive );
        pageBuilder.addTopControl( selectTime );
      } else {

        // An empty map, unlike null, means there are no values to choose from, so the page shows
        // the message and stops.
        if ( selectorValues.isEmpty() ) {
          pageBuilder.addTextSection( graphPage.getNoSelectorValuesMessage(), " center alert alert-info" );
          setPageString( pageBuilder.toJSONString() );
          return;
        }

        IControl selectFlavour =
            new SelectField( "flavour_selector", "", selectorValues, graphPage.getSelected() );
        selectFlavour.setEventFunction( SELECTOR_FUNCTION, new String[0] );
        pageBuilder.addTopControl( selectFlavour );
      }
    }

    Object p = parameters.get( "p" );
    // The button offers the view that is not currently shown. When gtype is absent or "time" it
    // reads Activity and calls ShowActivity; otherwise it reads Time and calls ShowTime.
    if ( "transGraph".equals( p ) ) {
      Object gtype = parameters.get( "gtype" );
      if ( gtype == null || "time".equals( gtype ) ) {
        ButtonControl buttonControl = new ButtonControl( "_toggle", "Activity", null );
        buttonControl.setEventFunction( "ShowActivity", new String[0] );
        pageBuilder.addTopControl( buttonControl );
      } else {
        ButtonControl buttonControl = new ButtonControl( "_toggle", "Time", null );
        buttonControl.setEventFunction( "ShowTime", new String[0] );
        pageBuilder.addTopControl( buttonControl );
      }
    }

    GraphSection gs = graphPage.getGraph();

    pageBuilder.addScaleGraphMaxButton( gs.isAutoScale() );

    pageBuilder.addDisplayGraphAverageButton( gs.shouldDisplayAverageGraph() );
    pageBuilder.addSetHomePageButton();

    // Refresh controls are chosen in this order: an explicit refresh selector, then a hidden
    // one-step timer when auto refresh is on, and otherwise a manual refresh button.
    if ( graphPage.useRefreshSelector() != null ) {
      pageBuilder.addRefreshControl( graphPage.useRefreshSelector() );
    } else if ( graphPage.useAutoRefresh() ) {
      pageBuilder.addHiddenRefreshTimer( PageBuilder.RefreshValue.One );
    } else {
      pageBuilder.addRefreshButton();
    }

    // When present, size and time must be decimal integers, or NumberFormatException is thrown out
    // of doCommand.
    if ( parameters.get( "size" ) != null ) {
      gs.setSize( Integer.parseInt( (String) parameters.get( "size" ) ) );
    }
    if ( parameters.get( "time" ) != null ) {
      gs.setTime( Integer.parseInt( (String) parameters.get( "time" ) ) );
    }

    gs.setType( graphPage.getGraphType() );
    gs.setUseRegex( graphPage.getUseRegex() );

    String type = (String) parameters.get( "type" );
    if ( type == null ) {
      type = "none";
    }

    List<ButtonControl> controls = graphPage.getGraphButtons();

    // When no button matches agg_<type>, the type becomes the first button's id without the agg_
    // prefix. Example: a requested type "foo" with buttons agg_none and agg_avg becomes "none",
    // which also adds a hidden refresh timer. With no buttons at all, the requested type is kept.
    ButtonControl control = getSelected( "agg_" + type, controls );
    if ( control == null ) {
      if ( controls.size() > 0 ) {
        type = controls.get( 0 ).getId().replace( "agg_", "" );
        if ( type.equals( "none" ) ) {
          pageBuilder.addHiddenRefreshTimer( PageBuilder.RefreshValue.One );
        }
      }
    }

    // The toggle marks agg_<type> as selected, using the type after any fallback above.
    ToggleControl tc = new ToggleControl( "graph_type_toggle", "", controls, "agg_" + type );
    buildSelectionControls( gs, type );

    gs.addBottomControl( tc );

    List<ButtonControl> additionalButtons = graphPage.getAdditionalGraphButtons();
    for ( ButtonControl btn : additionalButtons ) {
      gs.addBottomControl( btn );
    }

    pageBuilder.addSection( gs );

    Collection<Section> bottomSections = graphPage.getBottomSections();
    for ( Section bottomSection : bottomSections ) {
      pageBuilder.addSection( bottomSection );
    }

    setPageString( pageBuilder.toJSONString() );
  }

  /**
   * Linear search that returns the first button whose id equals id, or null if none matches.
   */
  private ButtonControl getSelected(String id, List<ButtonControl> controls) {
    for ( ButtonControl control : controls ) {
      if ( control.getId().equals( id ) ) {
        return control;
      }
    }
    return null;
  }

  /**
   * Any type other than "none" gets an empty "selectors" toggle with the graph-controls class and
   * select_select as its selected value.
   */
  private void buildSelectionControls(GraphSection gs, String type) {
    if ( !"none".equals( type ) ) {
      List<ButtonControl> controls = new ArrayList<ButtonControl>();

      ToggleControl tc = new ToggleControl( "selectors", "", controls, "select_select" );
      tc.setClassNames( "graph-controls" );
      gs.addBottomControl( tc );
    }
  }

  @Override
  protected String getPageUrlId() {
    return graphPage.getPageId();
  }
}
