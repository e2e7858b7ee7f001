/*
 * Builds the web-request and JDBC metrics page as a JSON page description, or runs a
 * garbage-collection command, each time doCommand is called. Graph definitions are a JSON string
 * kept under PROPERTIES_KEY in a configuration fetched from ConfigurationAdmin when that service
 * binds; activate and loadConfig put in the built-in default when the key is absent. buildPage
 * reads request parameters to choose transaction flavours, builds either the configured graphs or
 * per-flavour graphs, and adds overview, count, last-minute, protection and return-code tables
 * drawn from the metro series registry and the transit transaction tracker. Injected services are
 * set and cleared by bind/unbind method pairs.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;
import com.valbevan.fusionreactor.plugin.ui.helpers.MetroHelper;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.awt.Color;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * This is the WebMetrics page where by all the information about metrics for web requests and JDBC will be displayed..
 *
 * @see IPageContributor
 * @see ResponsePage
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class WebMetrics extends PageContributorImpl {

    /**
     * PROPERTIES_KEY names the configuration entry that holds the graph JSON. PROPERTIES_DEFAULT
     * is a JSON array of graph objects, each with a "name" and a "series" list of objects carrying
     * "id", "legend" and sometimes "max". buildGraphSection(boolean, boolean) parses it and also
     * reads the optional keys "division", "aggregator", "fillColor" and "lineColor".
     */
    final static String PROPERTIES_KEY = "properties_key",
            PROPERTIES_DEFAULT = "[   {      \"series\":[         {            \"id\":\"\\/transit\\/txntracker\\/WebRequest\\/history\\/activity\",            \"legend\":\"#Completed\"         },         {            \"id\":\"\\/transit\\/txntracker\\/WebRequest\\/active\\/activity\",            \"legend\":\"#Active\"         },         {            \"id\":\"\\/transit\\/txntracker\\/WebRequest\\/error\\/activity\",            \"legend\":\"#Error\"         }      ],      \"name\":\"WebRequest Activity\"   },   {      \"series\":[         {            \"id\":\"\\/transit\\/txntracker\\/JDBCRequest\\/history\\/activity\",            \"legend\":\"#Completed\"         },         {            \"id\":\"\\/transit\\/txntracker\\/JDBCRequest\\/active\\/activity\",            \"legend\":\"#Active\"         },         {            \"id\":\"\\/transit\\/txntracker\\/JDBCRequest\\/error\\/activity\",            \"legend\":\"#Error\"         }      ],      \"name\":\"JDBC Activity\"   },   {      \"series\":[         {            \"id\":\"\\/com\\/valbevan\\/fusionreactor\\/apm\\/memory\\/heap\\/max\",            \"legend\":\"Max\"         },         {            \"id\":\"\\/com\\/valbevan\\/fusionreactor\\/apm\\/memory\\/heap\\/allocated\",            \"legend\":\"Alloc\"         },         {            \"id\":\"\\/com\\/valbevan\\/fusionreactor\\/apm\\/memory\\/heap\\/used\",            \"legend\":\"Used\"         }      ],      \"name\":\"Memory\"   },   {      \"series\":[         {            \"id\":\"\\/transit\\/txntracker\\/WebRequest\\/history\\/time\",            \"legend\":\"Avg Completed Time\"         },         {            \"id\":\"\\/transit\\/txntracker\\/WebRequest\\/active\\/time\",            \"legend\":\"Avg Active Time\"         },         {            \"id\":\"\\/transit\\/txntracker\\/WebRequest\\/error\\/time\",            \"legend\":\"Avg Error Time\"         }      ],      \"name\":\"WebRequest Time\"   },   {      \"series\":[         {            \"id\":\"\\/transit\\/txntracker\\/JDBCRequest\\/history\\/time\",            \"legend\":\"Avg Completed Time\"         },         {            \"id\":\"\\/transit\\/txntracker\\/JDBCRequest\\/active\\/time\",            \"legend\":\"Avg Active Time\"         },         {            \"id\":\"\\/transit\\/txntracker\\/JDBCRequest\\/error\\/time\",            \"legend\":\"Avg Error Time\"         }      ],      \"name\":\"JDBC Time\"   },   {      \"series\":[         {            \"id\":\"\\/com\\/valbevan\\/fusionreactor\\/apm\\/cpu\\/all\\/total\",            \"legend\":\"System\",           \"max\":\"100\"         },         {            \"id\":\"\\/com\\/valbevan\\/fusionreactor\\/apm\\/cpu\\/all\\/instance\",            \"legend\":\"Instance\",           \"max\":\"100\"         }      ],      \"name\":\"CPU\"   }]";
    /**
     * Widths of the label and value columns, shared by the counts, recent, protection and
     * return-code tables.
     */
    private static final double[] WIDTHS = {80.0, 20.0};
    /**
     * Dynamic policy lets the admin service be rebound without restarting the component, and
     * volatile makes the swapped reference visible across threads.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ConfigurationAdmin configurationAdmin;
    /**
     * Properties from config after defaults are merged in; buildGraphSection reads the graph JSON
     * from here.
     */
    private Dictionary configuration;
    /**
     * Set only when getConfiguration succeeds in bindConfigurationAdmin; loadConfig re-reads its
     * properties on every page build.
     */
    private Configuration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFRRequestQueue iFRRequestQueue;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration conf;
    /**
     * Matches every series id that starts with the status-code root. addReturnCodeTable cuts that
     * prefix off to get the code text.
     */
    private final Pattern statusCodeRegEx = Pattern.compile(TransitHelper.TXN_STATUS_CODE_ROOT + ".*");
    /**
     * Read once when the class loads. Any property value other than "true" (in any letter case)
     * hides the return-code table; when the property is unset, the table is shown.
     */
    private final static boolean SHOW_CODE_SECTION = Boolean.parseBoolean(System.getProperty("fr.webmetrics.page.response.codes", "true"));
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.config.osgi.IConfiguration frConfig;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    /**
     * Taken from metroService in activate. Every page-building method reads series through it, so
     * it must be set before the first request.
     */
    private IMetro metro;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService logger;

    /**
     * Fetches the configuration whose PID is derived from the class name, passing a null location.
     * A configuration that has never been updated returns null properties, which loadDefaults
     * later replaces.
     */
    protected void bindConfigurationAdmin(ConfigurationAdmin incoming) {
        this.configurationAdmin = incoming;
        // The PID is the class name with dots turned into slashes, e.g.
        // "com/valbevan/fusionreactor/plugin/ui/internal/pages/metrics/WebMetrics".
        final String configPid = this.getClass().getName().replace(".", "/");
        try {
            this.config = configurationAdmin.getConfiguration(configPid, null);
            configuration = config.getProperties();
        } catch (IOException ignored) {
            // On failure the page falls back to an empty Properties, and activate then fills in
            // the default graph JSON.
            logger.log(Level.WARNING, "Could not create config for " + configPid + " loading defaults.");
            configuration = new Properties();
        }
    }

    /**
     * Only the admin reference is cleared; the config and configuration already loaded are kept.
     */
    protected void unbindConfigurationAdmin(ConfigurationAdmin outgoing) {
        this.configurationAdmin = null;
    }

    /**
     * The order matters: metro is fetched, the configuration from bindConfigurationAdmin gets its
     * defaults, and only then is this object registered as an IPageContributor. Page requests
     * arriving through that registration use both metro and configuration.
     */
    @Override
    protected void activate(ComponentContext context) {
        this.context = context;
        metro = metroService.service();
        configuration = loadDefaults(configuration);
        Dictionary<String, Object> dictionary = getDictionary();
        myRegistration = context.getBundleContext().registerService(IPageContributor.class.getName(), this, dictionary);
    }

    /**
     * Left empty because loadConfig re-reads the properties on every page build, so configuration
     * changes show up on the next request anyway.
     */
    @Modified
    protected void modified(ComponentContext context) {
    }

    /**
     * Runs before each normal page build, so graph edits stored through ConfigurationAdmin are
     * picked up without reactivation. Defaults are merged in again in case the stored properties
     * lack the key.
     */
    private void loadConfig() {
        configuration = this.config.getProperties();
        configuration = loadDefaults(configuration);
    }

    /**
     * Replaces a null dictionary with a new Properties and adds the default JSON only when the key
     * is missing, so stored graph JSON is never overwritten. The dictionary passed in is changed
     * in place and also returned.
     */
    private Dictionary loadDefaults(Dictionary configuration) {
        if (configuration == null) {
            configuration = new Properties();
        }
        if (configuration.get(PROPERTIES_KEY) == null) {
            configuration.put(PROPERTIES_KEY, PROPERTIES_DEFAULT);
        }
        return configuration;
    }

    /**
     * Used as the PageBuilder id and in the garbage-collection command links built in
     * buildGraphSection.
     */
    @Override
    protected String getPageUrlId() {
        return "webMetrics";
    }

    /**
     * A "cmd" parameter takes priority and skips page building entirely. For example, cmd=gc
     * yields only the garbage-collection response. Without cmd, the configuration is reloaded and
     * the full page is built.
     */
    @Override
    public void doCommand() throws Exception {
        if (parameters.containsKey("cmd")) {
            String cmd = (String) parameters.get("cmd");
            doCommand(cmd);
            return;
        }
        loadConfig();
        setPageString(buildPage());
    }

    /**
     * Only "gc" is handled. Any other command leaves the page string as this method found it.
     */
    private void doCommand(String cmd) {
        if (cmd.equals("gc")) {
            doGarbageCollection();
        }
    }

    /**
     * The freed amount is free memory after System.gc minus free memory before, so it is only an
     * estimate. It can come out negative if other threads allocate or the heap resizes in between,
     * and it is then shown as 0. Example: 100000 free before and 350000 after gives "250,000".
     */
    private void doGarbageCollection() {
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        long freeAfter = Runtime.getRuntime().freeMemory();
        long freed = freeAfter - freeBefore;
        setPageString(new ResponsePage("Garbage Collection", "Garbage collection ran, freeing an estimated " + Formatter.addCommas(String.valueOf(freed < 0 ? 0 : freed)) + " bytes of memory.", ResponsePage.ResponseType.Info).toJSONString());
    }

    /**
     * Assembles the page in a fixed order: top controls, the graph section, then a two-column
     * section of tables. It returns the page JSON.
     */
    private String buildPage() {

        // "Dynamic" means a name parameter with flavour names was given. It switches the title to
        // "Metrics" and builds per-flavour graphs instead of the configured graph JSON.
        boolean dynamic = parameters.containsKey("name") && parameters.get("name") != null;

        List<String> flavours = getFlavours();
        boolean staticPage = parameters.containsKey("static");
        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), !dynamic ? "Web Metrics" : "Metrics");
        pageBuilder.addCssSource("css/extra.css");
        // With no name parameter, getFlavours returns two flavours, so the selector only appears
        // when the name holds exactly one flavour and "static" is absent.
        if (!staticPage && flavours.size() == 1) {
            Map values = MetroHelper.getAllFinishedTransactionFlavours(metro);
            String selected = Formatter.htmlEscape((String) parameters.get("name"));
            // With no usable selection, the selector defaults to the first finished-transaction
            // flavour, or to "WebRequest" when there are none.
            if (selected == null) {
                selected = this.getFirstOrDefault(values);
            }
            SelectField sf = new SelectField("selector", "", values, selected);
            pageBuilder.addTopControl(sf);
            sf.setEventFunction("updateMetrics");
        }
        // Auto-scaling starts from the "graph.auto.scaling" setting, read only when a
        // configuration dictionary exists.
        boolean setMax = false;
        if (configuration != null) {
            setMax = conf.getBooleanValueOrDefault("graph.auto.scaling", false);
        }

        //Check for override on graph scaling in parameters
        String param = (String) parameters.get("scaleYAxis");
        // The request parameter overrides the setting: "true" in any letter case turns scaling on,
        // and any other value turns it off.
        if (param != null) {
            setMax = Boolean.parseBoolean(param);
        }

        pageBuilder.addScaleGraphMaxButton(setMax);

        boolean displayAverage = false;

        // As with scaling, a displayAverage parameter wins. The stored setting is consulted only
        // when there is no parameter and config is set.
        String avgParam = (String) parameters.get("displayAverage");
        if (avgParam != null) {
            displayAverage = Boolean.parseBoolean(avgParam);
        } else if (config != null) {
            displayAverage = conf.getBooleanValueOrDefault("graph.display.average", false);
        }

        pageBuilder.addDisplayGraphAverageButton(displayAverage);

        pageBuilder.addSetHomePageButton();
        pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
        // The setting is in seconds and is turned into milliseconds to compare with average
        // runtimes. For example, 8 becomes 8000. Multiplying by 1000L does the product in long
        // arithmetic, which avoids int overflow.
        long slowThreshold = frConfig.getIntValue("metrics.slow_threshold") * 1000L;
        GraphSection graphSection;
        // Non-dynamic pages use the configured graph JSON, while dynamic pages build activity/time
        // graphs for the named flavours.
        if (!dynamic) {
            graphSection = buildGraphSection(setMax, displayAverage);
        } else {
            graphSection = this.buildGraphSection(flavours, setMax, displayAverage);
        }
        pageBuilder.addSection(graphSection);


        //layout the extra data in two columns
        ColumnSection cs = new ColumnSection("columns", "SystemMetrics");
        cs.setShowHeader(false);
        pageBuilder.addSection(cs);

        //first observations
        TableSectionBuilder overViewTable = new TableSectionBuilder(new TableSection("metrics_system_table", "System Metrics"));
        cs.addLeftSection(overViewTable.getSection());
        overViewTable.setShowHeader(false);
        overViewTable.setHeaders(new String[]{"Overview", ""}, new double[]{70, 30});
        overViewTable.setEmptyMessage("There was an error in getting metrics.");
        overViewTable.setShowHeader(false);

        // The start time is epoch milliseconds; up-time is the current time minus it.
        long startedAt = frConfig.getLongValue("server.start.time");
        overViewTable.addRow(new String[]{"Server Started", Formatter.getFullDateTimeFormat().format(new Date(startedAt))});
        overViewTable.addRow(new String[]{"Server Up-Time", Formatter.formatLongAsUpTimeString(System.currentTimeMillis() - startedAt)});


        // Totals are taken only from a TransactionSeries. A missing or other kind of series leaves
        // aggregate null, and the rows below then show 0.
        Series series = metro.getSeries("/transit/txntracker/WebRequest/history");
        AggregatePackage aggregate = null;
        if (series != null) {
            if ((series instanceof TransactionSeries)) {
                aggregate = series.getMetrics();
            }
        }
        // transaction group flags used for the running request counts
        short flags = 13;
        overViewTable.addRow(new String[]{"Current Web Request Count", Integer.toString(TransitHelper.getRunningRequestCount(transit, "WebRequest", flags))});
        overViewTable.addRow(new String[]{"Queued Request Count (Due to Protection)", String.valueOf(iFRRequestQueue.getSize())});
        overViewTable.addRow(new String[]{"Total Web Request Count", Formatter.addCommas(String.valueOf(aggregate == null ? 0 : aggregate.getCount()))});
        // calculateRuntime also folds in running web requests, so this average can differ from the
        // completed-only average in the counts table.
        overViewTable.addRow(new String[]{"Average Request Time (ms)", calculateRuntime(aggregate)});
        // A single HeapCollector snapshot feeds all four memory rows, so they are consistent with
        // each other. The used fraction is turned into a rounded percentage.
        HeapCollector usage = new HeapCollector();
        overViewTable.addRow(new String[]{"Used Memory (KB)", "(" + Formatter.round(usage.getUsedPercentage() * 100) + "%) " + Formatter.addCommas(String.valueOf(usage.getUsed()))});
        overViewTable.addRow(new String[]{"Allocated Memory (KB)", Formatter.addCommas(String.valueOf(usage.getAllocated()))});
        overViewTable.addRow(new String[]{"Maximum Memory (KB)", Formatter.addCommas(String.valueOf(usage.getMax()))});
        overViewTable.addRow(new String[]{"Free Memory (KB)", Formatter.addCommas(String.valueOf(usage.getFree()))});


        // aggregate is reset so a missing JDBC series shows 0 instead of repeating the web-request
        // totals.
        series = metro.getSeries("/transit/txntracker/JDBCRequest/history");
        aggregate = null;
        if (series != null) {
            if ((series instanceof TransactionSeries)) {
                aggregate = series.getMetrics();
            }
        }

        overViewTable.addRow(new String[]{"Total JDBC Queries", Formatter.addCommas(String.valueOf(aggregate == null ? 0 : aggregate.getCount()))});
        // The mean is truncated to whole milliseconds before commas are added.
        overViewTable.addRow(new String[]{"Average JDBC Time (ms)", Formatter.addCommas(String.valueOf(aggregate == null ? 0 : (long) aggregate.getMean()))});


        //Second app section
        TableSectionBuilder metrics = new TableSectionBuilder(new TableSection("metrics_table", ""));
        metrics.setShowHeader(false);
        metrics.setHeaders(new String[]{"Counts", ""}, WIDTHS);
        metrics.setEmptyMessage("There was an error in retrieving metrics.");
        cs.addLeftSection(metrics.getSection());

        // Each flavour gets a bold heading and four rows. The history size is the number of
        // discrete values the history series holds, and the total and mean come only from a
        // TransactionSeries aggregate.
        for (String flavour : flavours) {
            metrics.addRow(new String[]{TransitHelper.flavorForDisplay(flavour), ""}, "headBold");
            series = metro.getSeries("/transit/txntracker/" + flavour + "/history");

            int historySize = 0;
            int runningCount = TransitHelper.getRunningRequestCount(transit, flavour, flags);
            long totalCount = 0;
            double avgRuntime = 0.0D;

            if (series != null) {
                List values = series.getDiscreteValues();
                historySize = values.size();
            }

            if ((series != null) && ((series instanceof TransactionSeries))) {
                AggregatePackage metric = series.getMetrics();
                totalCount = metric.getCount();
                avgRuntime = metric.getMean();

            }

            String clazz = "";

            // A runtime at or above the threshold marks its row as "danger". For example, with a
            // threshold of 8000 an average of 8200.5 is flagged. A threshold of 0 flags every
            // flavour, including ones with no data.
            if (avgRuntime >= slowThreshold) {
                clazz = "danger";
            }

            // Both links open the running or history pages filtered to this flavour and in static
            // mode.
            metrics.addRow(new String[]{"<a class='frNavigate' href='" + Link.reactorCommand("running", "&static&flavor=" + flavour) + "'>Currently Running</a>", Formatter.addCommas(String.valueOf(runningCount))});

            metrics.addRow(new String[]{"<a class='frNavigate' href='" + Link.reactorCommand("history", "&static&flavor=" + flavour) + "'>In History</a>", Formatter.addCommas(String.valueOf(historySize))});

            metrics.addRow(new String[]{"Completed Transactions Average Runtime", Formatter.addCommas(String.valueOf(Formatter.round(avgRuntime))) + " (ms)"}, clazz);

            metrics.addRow(new String[]{"Total Count", Formatter.addCommas(String.valueOf(totalCount))});
        }

        //recent table
        TableSectionBuilder recent = new TableSectionBuilder(new TableSection("metrics_recent_table", "Recent"));
        recent.setHeaders(new String[]{"Recent (within the last 60 seconds)", ""}, WIDTHS);
        recent.setEmptyMessage("There was an error in getting metrics.");
        cs.addRightSection(recent.getSection());
        recent.setShowHeader(false);

        // Each count covers discrete values recorded in the last 60000 ms of the flavour's slow,
        // error and history series. A missing series counts as 0.
        for (String flavour : flavours) {
            recent.addRow(new String[]{TransitHelper.flavorForDisplay(flavour), ""}, "headBold");

            List values;
            long numberOfSlow = 0L;
            long numberOfError = 0L;
            long totalRequests = 0L;

            series = metro.getSeries("/transit/txntracker/" + flavour + "/slow");
            if (series != null) {
                values = series.getDiscreteValues(System.currentTimeMillis() - 60000L);
                numberOfSlow = values.size();
            }
            series = metro.getSeries("/transit/txntracker/" + flavour + "/error");
            if (series != null) {
                values = series.getDiscreteValues(System.currentTimeMillis() - 60000L);
                numberOfError = values.size();
            }

            series = metro.getSeries("/transit/txntracker/" + flavour + "/history");
            if (series != null) {
                values = series.getDiscreteValues(System.currentTimeMillis() - 60000L);
                totalRequests = values.size();
            }


            // The average stays 0 unless both the activity series and the time series exist. The
            // mean comes from MetroHelper over the same 60000 ms window.
            double avgRequestDuration = 0.0D;

            Series timeSeries = metro.getSeries("/transit/txntracker/" + flavour + "/history/time");
            Series activitySeries = metro.getSeries("/transit/txntracker/" + flavour + "/history/activity");

            if (activitySeries != null) {
                activitySeries.getDiscreteValues(System.currentTimeMillis() - 60000L);
                if (timeSeries != null) {
                    avgRequestDuration = MetroHelper.calculateMeanFromTimeAndActivity((NumericSeries) timeSeries, 60000L);
                }

            }

            // Any error in the window highlights the Errors row. JDBCRequest links to the JDBC
            // error page and every other flavour links to the web error page.
            String clazz = "";

            if (numberOfError > 0) {
                clazz = "danger";
            }
            if (!flavour.equals("JDBCRequest")) {
                recent.addRow(new String[]{"<a class='frNavigate' href='" + Link.reactorCommand("errorsWEB") + "&recent=60000&static=true&flavor=" + flavour + "'>Errors</a>", String.valueOf(numberOfError)}, clazz);

            } else {
                recent.addRow(new String[]{"<a class='frNavigate' href='" + Link.reactorCommand("errorsJDBC") + "&recent=60000&static=true&flavor=" + flavour + "'>Errors</a>", String.valueOf(numberOfError)}, clazz);
            }

            // The class is recomputed from the slow count, and that same class is applied to the
            // Total Requests row below.
            clazz = "";

            if (numberOfSlow > 0) {
                clazz = "danger";
            }

            recent.addRow(new String[]{"<a class='frNavigate' href='" + Link.reactorCommand("slowLong") + "&recent=60000&type=slow&static=true&flavor=" + flavour + "'>Slow Requests</a>", String.valueOf(numberOfSlow)}, clazz);
            recent.addRow(new String[]{"Average Request Duration", Formatter.round(String.valueOf(avgRequestDuration)) + " (ms)"});
            recent.addRow(new String[]{"<a href='" + Link.reactorCommand("history") + "&recent=60000&static=true&flavor=" + flavour + "'>Total Requests</a>", String.valueOf(totalRequests)}, clazz);

        }


        //Crash protection section
        TableSectionBuilder crashProtection = new TableSectionBuilder(new TableSection("metrics_cp_table", "Protection (Page Aborts)"));
        crashProtection.setHeaders(new String[]{"Protection (Page Aborts) - Recent (60seconds)/Total", ""}, WIDTHS);
        crashProtection.setEmptyMessage("There was an error in getting metrics.");
        cs.addRightSection(crashProtection.getSection());
        crashProtection.setShowHeader(false);

        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection", "Request Timeout Protections - Page Aborts");
        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/Rejection", "Request Quantity Protection - Page Aborts");
        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/QueueTimeout", "Request Quantity Protection - Queue Timeouts");
        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/Rejection", "Memory Protection - Page Aborts");
        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout", "Memory Protection - Queue Timeouts");
        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/Rejection", "CPU Protection - Page Aborts");
        this.addCpRow(crashProtection, "/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/QueueTimeout", "CPU Protection - Queue Timeouts");


        // With the system property left at its default the table is added, and addReturnCodeTable
        // itself adds nothing when no status-code series exist.
        if (SHOW_CODE_SECTION) {
            //return code section
            addReturnCodeTable(cs);
        }


        return pageBuilder.toJSONString();
    }

    /**
     * Adds the running web requests whose extended metrics are not inhibited to the completed
     * aggregate and returns the combined mean. For example, 4 completed requests totalling 2000 ms
     * plus one running at 500 ms gives 2500/5 = "500". With no data at all the count stays 0 and
     * "0" is returned instead of dividing by zero.
     */
    private String calculateRuntime(AggregatePackage aggregate) {
        List<BaseTransaction> running = transit.query("WebRequest", (short) 5);
        long count = aggregate == null ? 0 : aggregate.getCount();
        long sum = aggregate == null ? 0 : (long) aggregate.getSum();
        for (BaseTransaction baseTransaction : running) {
            // include only transactions that do not inhibit extended metrics
            if (!baseTransaction._getInhibitExtendedMetrics()) {
                count++;
                sum += baseTransaction.getDuration();
            }
        }

        return Formatter.addCommas(Formatter.round(String.valueOf(count == 0 ? 0d : ((double) sum) / count)));
    }

    /**
     * The series id is also the "flavor" parameter of the cphistory link.
     */
    private void addCpRow(TableSectionBuilder crashProtection, String seriesId, String name) {
        // A missing series counts as 0/0. Otherwise the recent part is the number of discrete
        // values in the last 60000 ms, and the total is the aggregate count.
        Series series = metro.getSeries(seriesId);

        long count, total;

        if (series == null) {
            count = 0;
            total = 0;
        } else {
            List vals = series.getDiscreteValues(System.currentTimeMillis() - 60000L);
            count = vals.size();
            total = series.getMetrics().getCount();
        }

        // A link is made only when something was recorded. A null series always gives 0/0 and so
        // takes the plain-name branch, which means series is non-null whenever getShortName is called.
        crashProtection.addRow(new String[]{count == 0 && total == 0 ? name : Link.reactorCommandHref("cphistory", "&type=1s&flavor=" + seriesId, series.getShortName()), String.valueOf(count) + "/" + String.valueOf(total)});
    }

    /**
     * Returns the first key in the map's own iteration order, or "WebRequest" when the map is null
     * or empty.
     */
    private String getFirstOrDefault(Map values) {
        if (values == null || values.size() == 0) {
            return "WebRequest";
        } else {
            return values.keySet().toArray()[0].toString();
        }
    }

    /**
     * No name parameter gives the two default flavours. Otherwise the name is split on commas and
     * each piece is HTML-escaped. For example, "A,,B" gives ["A", "", "B"], and "," gives an empty
     * list because String.split drops trailing empty strings.
     */
    private List<String> getFlavours() {
        String flavours = (String) this.parameters.get("name");
        List<String> flavourNames = new ArrayList<String>();

        if (flavours == null) {
            flavourNames.add("WebRequest");
            flavourNames.add("JDBCRequest");
        } else {
            String[] flavourSplit = flavours.split(",");
            for (String flavour : flavourSplit) {
                flavourNames.add(Formatter.htmlEscape(flavour));
            }
        }
        return flavourNames;
    }

    /**
     * Adds nothing, not even an empty table, when no status-code series exist. The TreeMap is
     * keyed by the link HTML, so rows are sorted by that string rather than numerically, and a
     * code suffix that is not an integer makes Integer.valueOf throw.
     */
    private void addReturnCodeTable(ColumnSection cs) {
        List<Series<?>> series = metro.getSeries(statusCodeRegEx);

        if (series.isEmpty()) {
            return;
        }


        Map<String, String> codes = new TreeMap<String, String>();
        for (Series codeSeries : series) {
            String id = codeSeries.getId();
            String code = id.substring(TransitHelper.TXN_STATUS_CODE_ROOT.length());
            // Each row's value is the series post count, and the link opens the codes page for
            // that code.
            codes.put("<a href='" + Link.reactorCommand("codes", "&type=1s&flavor=" + code) + "'>" + Formatter.resultCodeToEnglish(Integer.valueOf(code)) + "</a>", String.valueOf(codeSeries.getPostCount()));
        }


        TableSectionBuilder returnCode = new TableSectionBuilder(new TableSection("metrics_code_table", "Return Code"));
        returnCode.setShowHeader(false);
        returnCode.setEmptyMessage("There was an error in getting metrics.");
        cs.addRightSection(returnCode.getSection());
        returnCode.setHeaders(new String[]{"Return Code", ""}, WIDTHS);

        for (Map.Entry<String, String> entry : codes.entrySet()) {
            returnCode.addRow(new String[]{entry.getKey(), Formatter.addCommas(entry.getValue())});
        }
    }

    /**
     * The first two buttons share the "sysGraphs" group and switch the graph data between
     * "&type=none" and "&type=1m". The third button links to the archive viewer.
     */
    private List<ButtonControl> buildGraphToggleButtons() {
        ButtonControl lastMinute = new ButtonControl("lastMin", "Last Minute", "&type=none", IControl.Icon.clock, "sysGraphs");
        lastMinute.setShowLabel(true);
        ButtonControl lastHour = new ButtonControl("lastHour", "Last Hour", "&type=1m", IControl.Icon.clock, "sysGraphs");
        lastHour.setShowLabel(true);
        ButtonControl archived = new ButtonControl("archiveViewerRedirect", "Archived Metrics", Link.reactorCommand("archiveViewer"), IControl.Icon.graph);
        archived.setShowLabel(true);
        List<ButtonControl> buttons = new ArrayList<ButtonControl>();
        buttons.add(lastMinute);
        buttons.add(lastHour);
        buttons.add(archived);
        return buttons;
    }

    /**
     * The number of graphs depends on the flavour count: one flavour gives 4, two give 6, and each
     * flavour beyond two adds 2 more. An empty list adds none. The type, scaling and average
     * settings apply to the whole section.
     */
    private GraphSection buildGraphSection(List<String> flavours, boolean setMax, boolean displayAverage) {
        GraphSection graphSection = new GraphSection("fmetrics_graphs", "System Metrics");
        graphSection.setSize(60);
        graphSection.setShowHeader(false);

        if (flavours.size() == 1) {
            doSingleFlavourGraphSetup(flavours.get(0), graphSection);
        } else if (flavours.size() == 2) {
            doDoubleFlavourGraphSetup(flavours.get(0), flavours.get(1), graphSection);
        } else if (flavours.size() > 2) {
            doMultiFlavourGraphSetup(flavours, graphSection);
        }
        graphSection.setType(GraphSection.Type.Multi);
        graphSection.setAutoScale(setMax);
        graphSection.setDisplayAverageGraph(displayAverage);

        return graphSection;
    }

    /**
     * The first two flavours use the two-flavour layout, including the memory and CPU graphs. Each
     * further flavour adds an activity graph and a time graph after the CPU graph.
     */
    private void doMultiFlavourGraphSetup(List<String> flavours, GraphSection graphSection) {
        doDoubleFlavourGraphSetup(flavours.get(0), flavours.get(1), graphSection);
        for (int i = 2; i < flavours.size(); i++) {
            addSingleTransactionPair(flavours.get(i), "/activity", graphSection);
            addSingleTransactionPair(flavours.get(i), "/time", graphSection);
        }
    }

    /**
     * Graph order is activity for both flavours, memory, time for both flavours, then CPU, so
     * activity and time graphs line up with memory and CPU.
     */
    private void doDoubleFlavourGraphSetup(String flavour1, String flavour2, GraphSection graphSection) {
        addSingleTransactionPair(flavour1, "/activity", graphSection);
        addSingleTransactionPair(flavour2, "/activity", graphSection);
        addMemoryGraph(graphSection);
        addSingleTransactionPair(flavour1, "/time", graphSection);
        addSingleTransactionPair(flavour2, "/time", graphSection);
        addCpuGraph(graphSection);
    }

    private void doSingleFlavourGraphSetup(String flavour, GraphSection graphSection) {
        addSingleTransactionPair(flavour, "/activity", graphSection);
        addMemoryGraph(graphSection);
        addSingleTransactionPair(flavour, "/time", graphSection);
        addCpuGraph(graphSection);
    }

    /**
     * Any of these series may be null, and addGraph then adds a placeholder series. The y-axis
     * ticks are every 1000.
     */
    private void addMemoryGraph(GraphSection graphSection) {
        Series<?> memMax = metro.getSeries("/com/valbevan/fusionreactor/apm/memory/heap/max");
        Series<?> memAlloc = metro.getSeries("/com/valbevan/fusionreactor/apm/memory/heap/allocated");
        Series<?> memUsed = metro.getSeries("/com/valbevan/fusionreactor/apm/memory/heap/used");
        addGraph("<a class='frNavigate' href='" + Link.reactorCommand("heapGraph") + "'>Heap Memory (MB)</a>", "memory", graphSection, 1000, memMax, memAlloc, memUsed);
    }

    /**
     * Total is added before instance, which sets the order of the series in the panel. The y-axis
     * ticks are every 10.
     */
    private void addCpuGraph(GraphSection graphSection) {
        Series<?> cpuInstance = metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");
        Series<?> cpuTotal = metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/total");
        addGraph("<a class='frNavigate' href='" + Link.reactorCommand("cpuGraph") + "'>CPU (%)</a>", "cpu", graphSection, 10, cpuTotal, cpuInstance);
    }

    /**
     * Builds one graph from a flavour's history, active and error series, in that order. The graph
     * id is the flavour plus the suffix without its slash. For example, "WebRequest" with "/time"
     * gives "WebRequest_time".
     */
    private void addSingleTransactionPair(String flavour, String suffix, GraphSection graphSection) {
        Series<?> activeSeries = metro.getSeries("/transit/txntracker/" + flavour + "/active" + suffix);
        Series<?> historySeries = metro.getSeries("/transit/txntracker/" + flavour + "/history" + suffix);
        Series<?> errorSeries = metro.getSeries("/transit/txntracker/" + flavour + "/error" + suffix);
        String title;
        if (suffix.equals("/time")) {
            title = "<a class='frNavigate' href='" + Link.reactorCommand("transGraph", "&name=" + flavour) + "&satic=true&gtype=time'>" + toDisplayFlavour(flavour) + " Time (ms)</a>";
        } else {
            title = "<a class='frNavigate' href='" + Link.reactorCommand("transGraph", "&name=" + flavour) + "&satic=true&gtype=activity'>" + toDisplayFlavour(flavour) + " Activity (requests/sec)</a>";
        }
        addGraph(title, flavour + "_" + (suffix.startsWith("/") ? suffix.substring(1) : suffix), graphSection, 0, historySeries, activeSeries, errorSeries);
    }

    /**
     * Keeps the text after the last dot. For example, "a.b.Foo" gives "Foo", and a name with no
     * dot is returned whole because lastIndexOf gives -1 and -1 + 1 = 0.
     */
    private String toDisplayFlavour(String flavour) {
        return flavour.substring(flavour.lastIndexOf('.') + 1);
    }

    /**
     * A yAxisInterval of 0 keeps the panel's default ticks. Any null series sets replace on the
     * whole section and is drawn as a placeholder with default colours, so one missing series
     * affects section-wide behaviour.
     */
    private void addGraph(String title, String id, GraphSection graphSection, int yAxisInterval, Series<?>... metroSeries) {
        Graph graph = graphSection.addGraph(id, Graph.Type.normal);
        Panel panel = new Panel(id + "_panel");
        if (yAxisInterval != 0) {
            panel.setYAxisTickInterval(yAxisInterval);
        }
        for (Series metroSer : metroSeries) {
            if (metroSer == null) {
                graphSection.setReplace(true);
            }
            Color[] colors = metroSer == null ? SeriesDescriptor.color() : SeriesDescriptor.color(metroSer.getId());
            panel.addSeries(buildGraphSeriesFromMetroSeries(metroSer, colors[0], colors[1]));
        }
        graph.setxAxisLabel(title);
        graph.addPanel(panel);
    }

    /**
     * A null series gives empty id, legend and description and a maximum of 10. Otherwise the
     * maximum comes from the series' scale maximum. The minimum is always 0 and the series is
     * drawn as an unaggregated line.
     */
    private GraphSeries buildGraphSeriesFromMetroSeries(Series metroSeries, Color fill, Color line) {
        String id = metroSeries == null ? "" : metroSeries.getId();
        String legend = metroSeries == null ? "" : metroSeries.getShortName();
        String desc = metroSeries == null ? "" : metroSeries.getDescription();
        long max = metroSeries == null ? 10 : metroSeries.getScaleMaximum().longValue();
        long min = 0;
        GraphSeries.Type type = GraphSeries.Type.line;
        String aggregator = "none";
        return new GraphSeries(id, legend, desc, type, min, max, fill, line, aggregator);
    }


    /**
     * Builds one graph per entry in the configured JSON. Graph ids are "0", "1", and so on, while
     * the panel id uses the counter after its increment. For example, a first graph named "CPU"
     * gets graph id "0" and panel "CPU1_panel".
     */
    private GraphSection buildGraphSection(boolean setMax, boolean displayAverage) {
        String json = this.configuration.get(PROPERTIES_KEY).toString();
        List graphs = (List) SerializeJson.deSerialize(json);
        GraphSection graphSection = new GraphSection("fmetrics_graphs", "System Metrics");
        graphSection.setSize(60);
        int i = 0;
        for (Object obj : graphs) {
            Map graph = (Map) obj;
            String name = (String) graph.get("name");
            String division = (String) graph.get("division");
            String encoded;
            try {
                encoded = URLEncoder.encode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encoded = name;
            }
            StringBuilder linkSeries = new StringBuilder();
            List series = (List) graph.get("series");
            Graph disGraph = graphSection.addGraph(String.valueOf(i++), Graph.Type.normal);
            Panel panel = new Panel(encoded + i + "_panel");
            // "division" is optional. Only a positive integer sets the tick interval, and text
            // that is not a number makes Integer.valueOf throw.
            if (division != null && !division.isEmpty()) {
                int yAxisDiv = Integer.valueOf(division);
                if (yAxisDiv > 0) {
                    panel.setYAxisTickInterval(yAxisDiv);
                }
            }
            String unit = null;
            for (Object o : series) {
                Map graphSeriesData = (Map) o;
                String aggregator = (String) graphSeriesData.get("aggregator");
                if (aggregator == null) {
                    aggregator = "none";
                }
                String id = (String) graphSeriesData.get("id");
                String color = (String) graphSeriesData.get("fillColor");
                Color fillColor;
                // Colours written in the JSON override the defaults derived from the series id,
                // each colour on its own.
                if (color == null) {
                    fillColor = SeriesDescriptor.color(id)[0];
                } else {
                    fillColor = parseColor(color);
                }
                color = (String) graphSeriesData.get("lineColor");
                Color lineColor;
                if (color == null) {
                    lineColor = SeriesDescriptor.color(id)[1];
                } else {
                    lineColor = parseColor(color);
                }
                linkSeries.append(id).append(',');
                Series metroSeries = metro.getSeries(id);
                String legend = (String) graphSeriesData.get("legend");
                // When the series exists, its short name and description replace the JSON legend
                // and this placeholder text.
                String description = "The series " + id + " is not found in metro. The most common cause is you have just rebooted and not received any of this type yet.";
                // A maximum of -1 is passed when the series is missing, or when auto-scaling is
                // off and the JSON gives no "max". Auto-scaling uses the series' scale maximum and
                // ignores any JSON "max".
                long max = -1L;
                if (metroSeries != null) {
                    // The unit of the last existing series in this graph is the one shown in the
                    // title.
                    unit = metroSeries.getUnit();
                    legend = metroSeries.getShortName();
                    description = metroSeries.getDescription();
                    String seriesMax = (String) graphSeriesData.get("max");
                    if (setMax) {
                        max = metroSeries.getScaleMaximum().longValue();
                    } else if (seriesMax != null) {
                        max = Long.parseLong(seriesMax);
                    }
                }
                GraphSeries graphSeries = new GraphSeries(id, legend, description, GraphSeries.Type.line, 0, max, fillColor, lineColor, aggregator);
                panel.addSeries(graphSeries);
            }
            // Joins the series ids into the metGraph link. For example, "/a,/b," becomes "/a,/b".
            // Trimming by the builder's length works because link was copied from it unchanged.
            String link = linkSeries.toString();
            if (link.endsWith(",")) {
                link = link.substring(0, linkSeries.length() - 1);
            }
            disGraph.setxAxisLabel("<a class='frNavigate' href='" + Link.reactorCommand("metGraph", "&static&title=" + encoded + "&name=" + link) + "'>" + name + (unit != null && !unit.isEmpty() ? " (" + unit + ')' : "") + "</a>");
            disGraph.addPanel(panel);
        }
        graphSection.setShowHeader(false);

        // The time toggle starts on "lastMin". The garbage-collection button sends cmd=gc back to
        // this page in the background, and doCommand handles it.
        List<ButtonControl> buttons = buildGraphToggleButtons();

        graphSection.addBottomControl(new ToggleControl("toggle_time", "", buttons, "lastMin"));

        ButtonControl gcButton = new ButtonControl("gc_but", "Garbage Collection", Link.reactorCommand(getPageUrlId(), "&cmd=gc"), IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic", Link.reactorCommand(getPageUrlId(), "&cmd=gc"));
        gcButton.setShowLabel(true);
        graphSection.setAutoScale(setMax);
        graphSection.setDisplayAverageGraph(displayAverage);
        graphSection.addBottomControl(gcButton);
        graphSection.setType(GraphSection.Type.Multi);
        // The configure link is added only when isUserSufficient accepts the InstanceAdministrator
        // role.
        if (isUserSufficient(Role.InstanceAdministrator)) {
            graphSection.setConfigurable(Link.reactorCommand("webMetricsConfig", "&gid=" + PROPERTIES_KEY + "&id="));
        }
        return graphSection;
    }

    /**
     * Expects "r,g,b,a" with four integers from 0 to 255. For example, "255,0,0,128" is
     * half-transparent red. Fewer than four parts throws ArrayIndexOutOfBoundsException, and
     * out-of-range values make the Color constructor throw IllegalArgumentException.
     */
    private Color parseColor(String color) {
        String[] rgba = color.split(",");
        return new Color(Integer.parseInt(rgba[0]), Integer.parseInt(rgba[1]), Integer.parseInt(rgba[2]), Integer.parseInt(rgba[3]));
    }

    protected void bindIFRRequestQueue(IFRRequestQueue iFRRequestQueue) {
        this.iFRRequestQueue = iFRRequestQueue;
    }

    /**
     * The reference is cleared only when the departing service is the one held, so a replacement
     * bound before this unbind is not wiped.
     */
    protected void unbindIFRRequestQueue(IFRRequestQueue queue) {
        if (iFRRequestQueue == queue) {
            iFRRequestQueue = null;
        }
    }

    protected void bindConf(IConfiguration conf) {
        this.conf = conf;
    }

    /**
     * Same rule as the other unbind methods: only the matching instance is cleared.
     */
    protected void unbindConf(IConfiguration configuration) {
        if (conf == configuration) {
            conf = null;
        }
    }

    protected void bindFrConfig(com.valbevan.fusionreactor.config.osgi.IConfiguration frConfig) {
        this.frConfig = frConfig;
    }

    /**
     * Compares against the held frConfig so that only the service actually being removed is
     * dropped.
     */
    protected void unbindFrConfig(com.valbevan.fusionreactor.config.osgi.IConfiguration configuration) {
        if (frConfig == configuration) {
            frConfig = null;
        }
    }
    /**
     * metroService is used only in activate to obtain metro; rebinding it does not refresh metro.
     */
    protected void bindMetroService(IMetroService metroService) { this.metroService = metroService; }

    protected void unbindMetroService(IMetroService service) { if (metroService == service) { metroService = null; } }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    /**
     * Clears transit only if the departing instance is the current one.
     */
    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    protected void bindLogger(IFusionLoggerService logger) {
        this.logger = logger;
    }

    /**
     * Clears logger only if the departing instance is the current one; bindConfigurationAdmin uses
     * logger on its failure path.
     */
    protected void unbindLogger(IFusionLoggerService service) {
        if (logger == service) {
            logger = null;
        }
    }
}
