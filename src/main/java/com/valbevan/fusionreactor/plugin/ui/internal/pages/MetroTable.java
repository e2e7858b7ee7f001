/*
 * Builds the "metTable" diagnostic page, which lists every Metro series in a sort-ordered
 * drop-down, shows the selected series' raw data, and adds a details table with Probi aggregate
 * statistics and Metro memory usage. doCommand first runs any "cmd" request parameter through
 * processCommand, then assembles the page and sends the selected series to doSeries or
 * doAggregator depending on its type and the "type" parameter. The calMetro command stores
 * calculatedSize and calculatedTime, and addMetroSize shows them on later renders. The services
 * are injected by the OSGi component runtime, and activate caches the IMetro that page rendering
 * uses.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.plugin.probi.IProbiInfomation;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.component.ComponentContext;

/**
 * Display information about all Metro Series
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MetroTable extends PageContributorImpl {
    /**
     * Mandatory, so the runtime binds it before activate runs, and activate can call service() on
     * it.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    /**
     * Cached once in activate and used by page rendering; the calMetro command fetches its own
     * IMetro from metroService instead.
     */
    private IMetro metro;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Dynamic and optional, so it can be bound or unbound while a page is rendering; readers copy
     * it into a local variable before testing it for null.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IProbiInfomation probiInformation;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IInstrumentationProvider instrumentationProvider;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ITransit transit;
    // -1 until the size has been calculated
    private long calculatedSize = -1;
    /**
     * Epoch milliseconds of the last calMetro calculation; it is only displayed once
     * calculatedSize is no longer -1.
     */
    private long calculatedTime;

    @Override
    protected void activate(final ComponentContext context) {
        super.activate(context);
        metro = metroService.service();
    }

    @Override
    protected String getPageUrlId() {
        // Every reactorCommand link built here uses this id, so buttons and refreshes route back
        // to this page.
        return "metTable";
    }

    @Override
    public void doCommand() throws Exception {

        ResponsePage responsePage = null;
        if (parameters.containsKey("cmd")) {
            // process the command
            responsePage = processCommand();
        }

        // start the page
        final PageBuilder pageBuilder = new PageBuilder("metroseriesgraph", "Metro GraphSeries Graph");
        // A null response page here means no command was run.
        pageBuilder.setResponse(responsePage);

        // top button to clear metro
        pageBuilder.addTopButton("_clear_metro", "Clear Metro", Link.reactorCommand(getPageUrlId(), "&cmd=clearMetro"));

        pageBuilder.addTopButton("_clear_transit", "Clear Transit", Link.reactorCommand(getPageUrlId(), "&cmd=clearTransit"));

        final ButtonControl calMetro = pageBuilder.addTopButton("_cal_metro", "Calculate Metro Size", null);
        // Calculating the size runs as a background command through the button's event function
        // rather than as a plain link, so the page itself is not reloaded.
        calMetro.setEventFunction("backgroundCmd", Link.reactorCommand(getPageUrlId(), "&cmd=calMetro"));

        String name = (String)parameters.get("name");
        final long timeSinceStart = getTimeSinceStart();
        // An explicit "type" parameter wins; otherwise "none" is used within 5000 ms of server
        // start, else "5s". For example, 3000 ms after start with no parameter the type is "none",
        // which gives a hidden refresh timer and the discrete-value view; at 60000 ms it is "5s",
        // which looks for the aggregator with id "5s".
        String type = parameters.get("type") == null ? timeSinceStart < 5000 ? "none" : "5s" : (String)parameters.get("type");

        Map<String, String> values = new HashMap<String, String>();
        // Falls back to the CPU instance series when no name was requested.
        name = name == null ? "/com/valbevan/fusionreactor/apm/cpu/all/instance" : name;


        // get all Metro Series
        final List<Series<?>> all = metro.getAllSeries();
        // Maps series id to display name for the drop-down; if two series share an id, the later
        // one's name wins.
        for (Series series : all) {
            final String key = series.getId();
            final String value = series.getName();
            values.put(key, value);
        }

        // get the series select section
        final ColumnSection cs = new ColumnSection("top_col", "");
        final FormSectionBuilder fsb = new FormSectionBuilder(new FormSection("select_form", "Graph Options", ""));
        fsb.setClass("flat");

        // get the select field to choose a particular series
        final SelectField sf = fsb.addDropDownSelector("name", "Select series name", "", values, name);
        sf.setSort(true);

        // add the button to refresh the graph
        fsb.addButtonField("update_graph", "Update", "", "refreshMetroGraph");

        cs.addLeftSection(fsb.getSection());

        // add a section with some system information details
        final TableSectionBuilder tsb = new TableSectionBuilder("det_sec");
        tsb.setEmptyMessage("Unable to get details");
        // The volatile field is read once, so an unbind during the page leaves the rows out.
        final IProbiInfomation probiInformation = this.probiInformation;
        // Without a bound Probi service the whole Probi block is skipped and only the Metro rows
        // follow.
        if (probiInformation != null) {
            final AggregatePackage probiInfo = probiInformation.getAggregateInformation();
            tsb.addRow(new String[] {"Probi Information", ""});
            tsb.addRow(new String[] {"Count", String.valueOf(probiInfo.getCount())});
            tsb.addRow(new String[] {"Min Runtime", String.valueOf(probiInfo.getMin())});
            tsb.addRow(new String[] {"Max Runtime", String.valueOf(probiInfo.getMax())});
            tsb.addRow(new String[] {"Mean Runtime", String.valueOf(probiInfo.getMean())});
            // The standard deviation is derived from the aggregate's sum of squares, count and
            // mean by calculateSD.
            tsb.addRow(new String[] {"Stn. Deviation", calculateSD(probiInfo)});
            tsb.addRow(new String[] {"Last Ran", new Date(probiInfo.getLastUpdate()).toString()});
        }

        tsb.addRow(new String[] {"Metro Information", ""});
        // The series list is fetched again here, so the count can differ from the drop-down if
        // series are added between the two calls.
        final List<Series<?>> allSeries = metro.getAllSeries();
        tsb.addRow(new String[] {"Number of Series", String.valueOf(allSeries.size())});

        addMetroSize(tsb);

        cs.addRightSection(tsb.getSection());

        // add the section to the page
        pageBuilder.addSection(cs);

        // check if there is a graph, and if there should be automatic updating
        if (type != null && type.equals("none")) {
            // need a hidden timer to kick things off
            pageBuilder.addHiddenRefreshTimer(PageBuilder.RefreshValue.One);
        }
        else {
            // add the refresh button
            final ButtonControl refresh = new ButtonControl("refresh_button", "Refresh", Link.reactorCommand(getPageUrlId(), "&name=" + name + ((type == null ? "" : "&type=" + type))),
                IControl.Icon.reload);
            refresh.setShowLabel(true);
            pageBuilder.addTopControl(refresh);
        }

        // get the details for the selected series
        Series metroSeries = metro.getSeries(name);

        // Transaction series are always shown as discrete values, whatever the requested type.
        if (metroSeries instanceof TransactionSeries) {
            // we have a transit series, so treat it like a normal series
            doSeries(metroSeries, pageBuilder, name);
        }
        else if (!(metroSeries instanceof NumericSeries)) {
            // series not an instance of NumericSeries, so output non-metric
            doSeries(metroSeries, pageBuilder, name);
        }
        else if (type != null && type.equals("none")) {
            // Numeric series also fall back to discrete values when the type is "none", as it is
            // just after server start.
            doSeries(metroSeries, pageBuilder, name);
        }
        else {

            // not transit, get the aggregator info
            final Collection<SeriesAggregator> aggs = metroSeries.getAggregators();
            for (final SeriesAggregator agg : aggs) {
                // Only the first aggregator whose id equals the type is rendered; if none matches,
                // no data table is added at all.
                if (agg.getId().equals(type)) {
                    // get aggregated data
                    doAggregator(agg, pageBuilder, name);
                    break;
                }
            }
        }

        // finalise the page
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Picks one of three displays: provider unbound, size never calculated (calculatedSize still
     * -1), or the stored size and the time it was taken.
     */
    private void addMetroSize(final TableSectionBuilder tsb) {
        if (instrumentationProvider == null) {
            tsb.addRow(new String[] {"Instrumentation Provider: ", "unavailable"});
        }
        else if (calculatedSize == -1) {
            tsb.addRow(new String[] {"Memory usage", "Use button to calculate Metro size!"});
        }
        else {
            // Keeps the prompt visible next to a stored result, since that value does not update
            // by itself.
            tsb.addRow(new String[] {"", "Use button to calculate Metro size!"});
            tsb.addRow(new String[] {"Memory usage", Formatter.formatMB(calculatedSize)});
            tsb.addRow(new String[] {"Usage At: ", Formatter.formatDataTime(new Date(calculatedTime))});
        }
    }

    /**
     * Runs the command named by the "cmd" parameter and returns the banner to show; any other
     * value, including one that is not a String, falls through to the "Unknown command" error.
     */
    private ResponsePage processCommand() {
        final Object cmd = parameters.get("cmd");
        // Clearing means emptying each series and also zeroing each of its aggregators, so neither
        // raw values nor aggregated totals survive.
        if ("clearMetro".equals(cmd)) {
            final List<Series<?>> allSeries = metro.getAllSeries();
            for (Series<?> series : allSeries) {
                series.clear();
                final Collection<SeriesAggregator> aggregators = series.getAggregators();
                for (SeriesAggregator aggregator : aggregators) {
                    aggregator.zero();
                }
            }

            return ResponsePage.successResponse("Metro has been cleared.");
        }
        else if ("clearTransit".equals(cmd)) {
            final List<Series<?>> allSeries = metro.getAllSeries();
            for (Series<?> series : allSeries) {
                // Same reset as clearMetro, limited to transaction series.
                if (series instanceof TransactionSeries) {
                    series.clear();
                    final Collection<SeriesAggregator> aggregators = series.getAggregators();
                    for (SeriesAggregator aggregator : aggregators) {
                        aggregator.zero();
                    }
                }
            }

            return ResponsePage.successResponse("Transit has been cleared.");
        }
        else if ("calMetro".equals(cmd)) {
            // The volatile field is copied once, so the null check and the size call use the same
            // provider.
            IInstrumentationProvider instrumentationProvider = this.instrumentationProvider;
            if (instrumentationProvider == null) {
                return ResponsePage.errorResponse("InstrumentionProvider Missing.");
            }

            // A fresh IMetro is taken from the service here instead of using the one cached at
            // activation.
            IMetro service = metroService.service();
            final List<Series<?>> allSeries = service.getAllSeries();

            // The deep size of the whole series list is kept for later page renders, where
            // addMetroSize shows it through formatMB.
            this.calculatedSize = instrumentationProvider.getDeepObjectSize(allSeries);
            this.calculatedTime = System.currentTimeMillis();

            return ResponsePage.successResponse("Metro Size: " + Formatter.formatMB(calculatedSize));
        }
        return ResponsePage.errorResponse("Unknown command: " + cmd);
    }

    /**
     * Uses the population variance sumOfSquares/count − mean². For example, values 2 and 4 give
     * 20/2 − 3² = 1 and a result of "1.0". A count of zero with a sum of squares of zero gives
     * 0.0/0 = NaN, and a rounding result just below zero also gives NaN from sqrt.
     */
    private String calculateSD(final AggregatePackage probiInfo) {
        final double sos = probiInfo.getSumOfSquares();
        final double meanP2 = probiInfo.getMean() * probiInfo.getMean();
        double squareByCount = sos / probiInfo.getCount();
        double sumDiff = squareByCount - meanP2;
        return String.valueOf(Math.sqrt(sumDiff));
    }

    /**
     * Milliseconds since the configured "server.start.time"; this chooses the default type in
     * doCommand and is passed to the graph buttons.
     */
    private long getTimeSinceStart() {
        long startTime = configuration.getLongValue("server.start.time");
        long now = System.currentTimeMillis();
        return now - startTime;
    }


    /**
     * Outputs the aggregator data. This function assumes that the data is numeric an will only work on time series
     *
     * @param agg
     *            the aggregator
     * @param pageBuilder
     *            the page builder
     * @param name
     *            the series name
     */
    private void doAggregator(final SeriesAggregator agg, final PageBuilder pageBuilder, final String name) {
        //        add the raw view for the data
        final List<SeriesAggregator.DataPoint> dataPoints = agg.getDataPoints();
        // Ten equally weighted columns, one for each field of the aggregated point written below.
        final TableSectionBuilder tsb = pageBuilder.addTableSection("agg_raw", "Raw View",
                new String[] {"TimeStamp", "Min", "Max", "Count", "Sum", "SOS", "Mean", "Accuracy", "Start Package", "last update"},
                new double[] {10, 10, 10, 10, 10, 10, 10, 10, 10, 10});
        // add the graph buttons to the top of the section
        final List<ButtonControl> graphButtons = GraphHelper.getGraphButtons(metro, getPageUrlId(), null, name, null, agg.getSeries().getId(), getTimeSinceStart());
        for (final ButtonControl graphButton : graphButtons) {
            tsb.addTopControl(graphButton);
        }

        // Writes one row per aggregated data point, with the timestamp in full date-time format
        // and every numeric field as a plain string.
        for (final SeriesAggregator.DataPoint dp : dataPoints) {
            tsb.addRow(new String[] {Formatter.getFullDateTimeFormat().format(dp.getTimestamp()), String.valueOf(dp.getPoint().getMin()), String.valueOf(dp.getPoint().getMax()),
                String.valueOf(dp.getPoint().getCount()), String.valueOf(dp.getPoint().getSum()), String.valueOf(dp.getPoint().getSumOfSquares()), String.valueOf(dp.getPoint().getMean()),
                String.valueOf(dp.getPoint().getTimeAccuracy()), String.valueOf(dp.getPoint().getStartUpdate()), String.valueOf(dp.getPoint().getLastUpdate())});
        }
    }

    /**
     * Output the series data. this function assumes that the data is not metric. Only the discrete values available
     *
     * @param metroSeries the series
     * @param pageBuilder the page builder
     * @param name        the series name
     */
    private void doSeries(final Series metroSeries, final PageBuilder pageBuilder, final String name) {
        // No table is added for a missing series, so the page shows only the selection and details
        // sections.
        if (metroSeries == null) {
            return;
        }
        final List<Metric> dataPoints = metroSeries.getDiscreteValues();
        // Uses the same "agg_raw" section id as doAggregator; doCommand calls at most one of the
        // two per page.
        final TableSectionBuilder tsb = pageBuilder.addTableSection("agg_raw", "Raw View", new String[] {"TimeStamp", "Value"}, new double[] {20, 80});

        // add the graph buttons to the top of the section
        final List<ButtonControl> graphButtons = GraphHelper.getGraphButtons(metro, getPageUrlId(), null, name, null, metroSeries.getId(), getTimeSinceStart());
        for (final ButtonControl graphButton : graphButtons) {
            tsb.addTopControl(graphButton);
        }

        for (final Metric m : dataPoints) {
            // Each discrete metric becomes one row: a formatted timestamp and the value's string
            // form.
            tsb.addRow(new String[] {Formatter.getFullDateTimeFormat().format(m.getTimestamp()), m.getValue().toString()});
        }
    }

    /**
     * Called by the component runtime to inject the mandatory Metro service.
     */
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // Clears the field only if the instance being unbound is the one held, so a late unbind of
        // a replaced service does not wipe its successor; the other unbind methods follow the same
        // rule.
        if (this.metroService == service) {
            this.metroService = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindProbiInformation(IProbiInfomation probiInformation) {
        this.probiInformation = probiInformation;
    }

    protected void unbindProbiInformation(IProbiInfomation infomation) {
        // Because the reference is dynamic, this can run while a page is rendering; doCommand's
        // local copy keeps that render consistent.
        if (this.probiInformation == infomation) {
            this.probiInformation = null;
        }
    }

    protected void bindInstrumentationProvider(IInstrumentationProvider instrumentationProvider) {
        this.instrumentationProvider = instrumentationProvider;
    }

    protected void unbindInstrumentationProvider(IInstrumentationProvider provider) {
        // After this, addMetroSize shows the provider as unavailable and calMetro returns an
        // error, while an already stored size stays in the fields.
        if (this.instrumentationProvider == provider) {
            this.instrumentationProvider = null;
        }
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }
}
