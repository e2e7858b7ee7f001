/*
 * Serves a pop-up page for editing one graph from the web metrics page, and saves the changes.
 * Graphs live as a JSON list under WebMetrics.PROPERTIES_KEY in a ConfigurationAdmin configuration
 * that activate loads once. doCommand parses that list on each request, then either builds the
 * form for the graph at index id, or applies a save or a reset to defaults. Both of those write
 * the whole list back and redirect to webMetrics. Series choices come from the numeric series the
 * metro service reports.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.IPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ColorPickerField;
import com.valbevan.fusionreactor.plugin.template.sections.popup.PopUpPage;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * With ConfigurationPolicy.IGNORE the component gets no configuration of its own, so activate
 * fetches the graph configuration from ConfigurationAdmin itself.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class WebMetricsConfig extends PageContributorImpl
{
    /**
     * Form fields for series N are named series_N and series_N_fillColor; getUsedIds depends on
     * this scheme to recover the indices.
     */
    private static final String SERIES_PREFIX = "series_";
    private static final String FILL_COLOR_SUFFIX = "_fillColor";
    private static final String LINE_COLOR_SUFFIX = "_lineColor";
    private static final String GID = "gid";
    private static final String ID = "id";
    private static final String CMD = "cmd";
    private static final String REMOVE = "remove";
    private static final String ADD = "add";
    private static final String SAVE = "save";

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private ConfigurationAdmin       configurationAdmin;
    /**
     * Working copy of the properties; doDefault and doSave change it in place and then push the
     * whole dictionary through config.update.
     */
    private Dictionary               configuration;
    /**
     * Stays null if getConfiguration failed, and then saves change only the in-memory dictionary.
     */
    private Configuration            config;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration frConfig;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IMetroService            metroService;
    /**
     * Taken from metroService once in activate and used afterwards without null checks.
     */
    private IMetro                   metro;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private ITransit                 transit;
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IFusionLoggerService     logger;

    @Override
    protected void activate( ComponentContext context )
    {
        metro = metroService.service();
        // The PID is the WebMetrics class name with dots turned into slashes, so this page shares
        // its configuration with the WebMetrics page.
        String configPid = WebMetrics.class.getName().replace( ".", "/" );
        try
        {
            config = configurationAdmin.getConfiguration( configPid, null );
            // ConfigurationAdmin returns null properties for a configuration that has never been
            // updated; loadDefaults covers that case.
            configuration = config.getProperties();
        }
        catch ( IOException ignored )
        {
            logger.log( Level.WARNING, "Could not create config for " + configPid + " loading defaults." );
            configuration = new Properties();
        }
        // Runs on both paths, so the dictionary always holds a graph list before the service is
        // registered.
        configuration = loadDefaults( configuration );
        this.context = context;
        Dictionary<String, Object> dictionary = getDictionary();
        // The component registers itself as an IPageContributor only after configuration is ready,
        // so no request can reach doCommand with a null dictionary.
        myRegistration = context.getBundleContext().registerService( IPageContributor.class.getName(), this, dictionary );
    }

    /**
     * Left empty: any later change to the configuration is not reloaded here.
     */
    @Modified
    protected void modified( ComponentContext context )
    {
    }

    /**
     * Keeps any stored graph list. It writes the default JSON only when the key is missing, and
     * builds a Hashtable when there is no dictionary at all.
     */
    private Dictionary<String, Object> loadDefaults( Dictionary configuration )
    {
        if ( configuration == null )
        {
            configuration = new Hashtable<>();
        }

        if ( configuration.get( WebMetrics.PROPERTIES_KEY ) == null )
        {
            configuration.put( WebMetrics.PROPERTIES_KEY,
                    WebMetrics.PROPERTIES_DEFAULT );
        }

        return configuration;
    }

    @Override
    protected String getPageUrlId()
    {
        return "webMetricsConfig";
    }

    @Override
    public void doCommand() throws Exception
    {
        // The id parameter is required: if it is missing or not a number, parseInt throws before
        // any work is done.
        int graphId = Integer.parseInt( (String) parameters.get( ID ) );
        String graphJson = configuration.get( WebMetrics.PROPERTIES_KEY ).toString();
        // Each command works on a fresh copy parsed from the stored JSON. Changes reach the
        // configuration only through the serialize-and-update step in doDefault or doSave.
        List graphs = (List) SerializeJson.deSerialize( graphJson );
        // Any cmd value other than "default" (the save button sends cmd=save) is treated as a form
        // submission.
        if ( parameters.containsKey( CMD ) )
        {
            if ( "default".equals( parameters.get( CMD ) ) )
            {
                doDefault( graphId, graphs );
            }
            else
            {
                doSubmit( graphId, graphs );
            }
            // This replaces the success or exception JSON that doDefault or doSave just set, so
            // the client is always redirected back to the webMetrics page.
            setPageString( Link.redirectCommand( Link.reactorCommand( "webMetrics" ) ) );
            return;
        }
        // With no cmd, nothing is stored; the request only renders the settings form.
        setPageString( buildPage( graphs, graphId ).toJSONString() );
    }

    /**
     * graphId must be a valid index in both the stored list and the default list, or get throws
     * IndexOutOfBoundsException.
     */
    private void doDefault( int graphId, List graphs )
    {
        Map graph = (Map) graphs.get( graphId );

        List defaults = (List) SerializeJson.deSerialize( WebMetrics.PROPERTIES_DEFAULT );
        Map graphDef = (Map) defaults.get( graphId );
        // putAll overwrites only the keys the default graph defines. A key present only in the
        // stored graph survives the reset.
        graph.putAll( graphDef );
        configuration.put( WebMetrics.PROPERTIES_KEY, SerializeJson.serialize( graphs )
                                                          .toString() );
        try
        {
            if ( config != null )
            {
                config.update( configuration );
            }
            setPageString( ResponsePage.successResponse( "Saved." ).toJSONString() );
        }
        catch ( IOException e )
        {
            setPageString( ResponsePage.exceptionResponse( e ).toJSONString() );
        }
    }

    /**
     * The graph index is baked into the save link, and the series count is passed to the addSeries
     * and removeSeries script handlers.
     */
    private IPageBuilder buildPage( List graphs, int graphId )
    {
        Object graphObj = graphs.get( graphId );

        PopUpPageBuilder pageBuilder = new PopUpPageBuilder( new PopUpPage( getPageUrlId(),
                "Graph Settings" ) );
        pageBuilder.addJsSource( buildBundleResourceLink( "/js/WebMetricsConfig.js" ) );
        FormSectionBuilder form = pageBuilder.addFormSection( "form", "Graph Settings" );
        form.setShowHeader( false );

        Map graph = (Map) graphObj;
        String name = (String) graph.get( "name" );
        String division = (String) graph.get( "division" );

        form.addHeader( "Title" );
        form.addTextField( "graphName", "Graph Name", "", name );
        form.addTextField( "yAxisInterval", "yAxis Multiple", "", division );

        ButtonField resetDefaults = form.addButtonField( "resetDefaults",
                "Reset Graph Defaults",
                "This will reset the graph to the defaults.",
                "" );
        resetDefaults.setEventFunction( "resetGraph", new String[] { String.valueOf( graphId ) } );

        // Fields are numbered by position, 0, 1, 2 and so on, whatever indices the browser used
        // when the list was saved.
        List series = (List) graph.get( "series" );
        int count = 0;
        for ( Object seriesObj : series )
        {
            Map seriesMap = (Map) seriesObj;
            String selected = (String) seriesMap.get( "id" );
            Object fill = seriesMap.get( "fillColor" );

            // A series saved without a fill colour falls back to the first colour SeriesDescriptor
            // gives for its id.
            if ( fill == null )
            {
                fill = SeriesDescriptor.color( selected )[ 0 ];
            }
            else
            {
                fill = ColorPickerField.parseColor( (String) fill );
            }

            form.addHeader( "Series " + count );
            // getAvailableSeries makes sure the stored id is among the options even if metro no
            // longer reports it.
            form.addDropDownSelector( SERIES_PREFIX + count,
                    "Select Series: ",
                    "",
                    getAvailableSeries( selected ),
                    selected );

            form.addColorPicker( SERIES_PREFIX + count + FILL_COLOR_SUFFIX,
                    "Fill Color",
                    "",
                    removeAlpha( (Color) fill ) );


            // Series 0 gets no remove button, so the form always keeps at least one series.
            if ( count != 0 )
            {
                ButtonField removeButton = form.addButtonField( "removeSeries",
                        "Remove Series " + count,
                        "",
                        "doCommand" );
                removeButton.setEventFunction( "removeSeries", new String[] { String.valueOf( count ) } );
            }

            count++;
        }

        IControl control = pageBuilder.addBottomButton( "addSeries", "Add Series", "" );
        // count now equals the number of series, which is the index the new series' fields will
        // use.
        control.setEventFunction( "addSeries", new String[] { String.valueOf( count ) } );

        IControl saveControl = pageBuilder.addBottomButton( "_save", "Save", "" );
        // The save link carries the graph index and cmd=save, which sends the next doCommand to
        // doSubmit.
        saveControl.setEventFunction( "submitForm", new String[] { Link.reactorCommand( getPageUrlId(),
                "&" + ID + "=" + graphId + '&' + CMD + '=' + SAVE ) } );
        saveControl.setIcon( IControl.Icon.upload );

        return pageBuilder;
    }

    /**
     * Rebuilds the colour from RGB alone, so alpha is always 255 and the colour picker gets an
     * opaque value.
     */
    private Color removeAlpha( Color fill )
    {
        return new Color( fill.getRed(), fill.getGreen(), fill.getBlue() );
    }

    private void doSubmit( int graphId, List graphs )
    {
        doSave( graphs, graphId );
    }

    /**
     * Replaces the graph's name and its whole series list with what the form posted. The division
     * changes only when yAxisInterval is present and non-empty.
     */
    private void doSave( List graphs, int graphId )
    {
        Map graph = (Map) graphs.get( graphId );

        // If graphName was not posted, null is stored as the name.
        String name = (String) parameters.get( "graphName" );
        String division = (String) parameters.get( "yAxisInterval" );
        graph.put( "name", name );

        // A valid positive number is stored as the posted text. Zero, negatives and text that is
        // not a number all become "0": for example "10" stays "10", "-3" becomes "0" and "abc"
        // becomes "0".
        if ( !( division == null || division.isEmpty() ) )
        {
            try
            {
                int yAxisDiv = Integer.valueOf( division );
                if ( yAxisDiv > 0 )
                {
                    graph.put( "division", division );
                }
                else
                {
                    graph.put( "division", "0" );
                }
            }
            catch ( NumberFormatException e )
            {
                System.out.println( "The value you've set for a graph's yAxis division is not a number. Defaulting to 0 (Auto scale chart)." );
                graph.put( "division", "0" );
            }
        }

        // The series list is rebuilt from scratch, so a series whose fields were not posted is
        // dropped.
        List series = new ArrayList();

        //What if series 4 doesn't exist, series 5 still exists.. so we need to order the set
        List<Integer> ids = getUsedIds();
        // Parameter key order is not defined, so the indices are sorted to keep the form's order.
        // For example, posted indices 0, 2 and 5 become list positions 0, 1 and 2.
        Collections.sort( ids );

        for ( Integer idInt : ids )
        {
            String id = (String) parameters.get( SERIES_PREFIX + idInt );
            String fill = (String) parameters.get( SERIES_PREFIX + idInt +
                                                   FILL_COLOR_SUFFIX );
            // The posted colour text is converted by ColorPickerField.parseColorIn before it is
            // stored as fillColor.
            fill = ColorPickerField.parseColorIn( fill );

            Map seriesMap = new HashMap();
            // The legend is the series' short name, or "Not Found" when metro has no series with
            // that id.
            Series metroSeries = metro.getSeries( id );
            String legend = "Not Found";
            if ( metroSeries != null )
            {
                legend = metroSeries.getShortName();
            }

            seriesMap.put( "id", id );
            seriesMap.put( "fillColor", fill );
            seriesMap.put( "legend", legend );
            series.add( seriesMap );
        }

        graph.put( "series", series );

        // The whole graph list is written back, not just the one graph.
        configuration.put( WebMetrics.PROPERTIES_KEY, SerializeJson.serialize( graphs )
                                                          .toString() );

        try
        {
            if ( config != null )
            {
                config.update( configuration );
            }
            setPageString( ResponsePage.successResponse( "Saved." ).toJSONString() );
        }
        catch ( IOException e )
        {
            setPageString( ResponsePage.exceptionResponse( e ).toJSONString() );
        }
    }

    /**
     * Returns each N for which a series_N key was posted, in key-set order. Duplicates cannot
     * occur because keys are unique.
     */
    private List<Integer> getUsedIds()
    {
        List<Integer> ints = new ArrayList<>();
        for ( Object key : parameters.keySet() )
        {
            String keyName = key.toString();
            if ( keyName.startsWith( SERIES_PREFIX ) )
            {
                // For series_3 this gives "3" and is kept. For series_3_fillColor it gives
                // "3_fillColor", which fails to parse and is skipped.
                String id = keyName.substring( SERIES_PREFIX.length() );
                try
                {
                    ints.add( Integer.valueOf( id ) );
                }
                catch ( NumberFormatException nfe )
                {
                    // not a plain series index (e.g. a fill color field)
                }
            }
        }
        return ints;
    }

    /*
     * Getters using Metro
     */
    public Map getAvailableSeries( String selected )
    {
        // Maps series id to display name for the dropdown.
        Map<String, String> values = new HashMap<>();
        List<Series<?>> series = getNumericSeries();
        boolean isPresent = false;

        for ( Series seriesEntry : series )
        {
            if ( selected.equals( seriesEntry.getId() ) )
            {
                isPresent = true;
            }
            values.put( seriesEntry.getId(), seriesEntry.getName() );
        }
        // When the stored id is not a current numeric series, it is added with its id as both key
        // and label so the dropdown can still show it as selected.
        if ( !isPresent )
        {
            Map<String, String> newVals = new HashMap<>();
            newVals.put( selected, selected );
            newVals.putAll( values );
            values = newVals;
        }
        return values;
    }

    private List<Series<?>> getNumericSeries()
    {
        // Filters metro's full series list by type, keeping NumericSeries instances in their
        // original order.
        List<Series<?>> numericSeries = new ArrayList<>();
        List<Series<?>> allSeries = metro.getAllSeries();
        // only keep numeric series
        for ( Series<?> candidate : allSeries )
        {
            if ( candidate instanceof NumericSeries )
            {
                numericSeries.add( candidate );
            }
        }
        return numericSeries;
    }

    @Override
    protected String getRequiredUserLevel()
    {
        // Only users at the manager level may open or submit this page.
        return "manager";
    }

    protected void bindConfigurationAdmin( ConfigurationAdmin configurationAdmin )
    {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * Clears the field only when the departing service is the one held, so a replacement bound
     * earlier is not wiped. The other unbind methods follow the same pattern.
     */
    protected void unbindConfigurationAdmin( ConfigurationAdmin admin )
    {
        if ( this.configurationAdmin == admin )
        {
            this.configurationAdmin = null;
        }
    }

    protected void bindFrConfig( IConfiguration frConfig )
    {
        this.frConfig = frConfig;
    }

    protected void unbindFrConfig( IConfiguration configuration )
    {
        if ( frConfig == configuration )
        {
            frConfig = null;
        }
    }

    protected void bindMetroService( IMetroService metroService )
    {
        this.metroService = metroService;
    }

    protected void unbindMetroService( IMetroService service )
    {
        if ( this.metroService == service )
        {
            this.metroService = null;
        }
    }

    protected void bindTransit( ITransit transit )
    {
        this.transit = transit;
    }

    protected void unbindTransit( ITransit transit )
    {
        if ( this.transit == transit )
        {
            this.transit = null;
        }
    }

    protected void bindLogger( IFusionLoggerService logger )
    {
        this.logger = logger;
    }

    protected void unbindLogger( IFusionLoggerService service )
    {
        if ( logger == service )
        {
            logger = null;
        }
    }
}
