/*
 * Builds the "Sessions" page, and first applies any track, untrack, trackAll or untrackAll command
 * in the request by rewriting the JSON list stored under "session.tracking.apps". doCommand
 * handles the command and then always calls buildPage. buildPage reads the display flags from
 * configuration and request parameters, adds graphs for the selected application, and fills three
 * tables: totals, tracked apps and untracked apps. Whether an app counts as tracked comes from the
 * per-app "active" series found in the metrics service, adjusted for the current request's
 * command, not from the stored list. Tracked rows show 5s / 1m / 1h sums from metrics series,
 * while untracked rows show the session tracker's own counters.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.ISessionTracker;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.GraphHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * The component is activated immediately and takes no configuration of its own; every setting is
 * read through the injected IConfiguration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class SessionMetrics extends PageContributorImpl {

    /**
     * The optional dynamic references can be bound or unbound at any moment, so these fields may
     * become null between requests. They are volatile so that request threads see the latest bind
     * or unbind.
     */
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IMetroService metroService;
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJMXService jmxService;
    @Reference( cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile ISessionTracker sessionTracker;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Override
    protected void doCommand() throws Exception {
        // parameters is the request parameter map. The command runs before buildPage so the page
        // rendered in this same response reflects the change.
        if (parameters.containsKey("cmd")) {
            Object cmd = parameters.get("cmd");
            if ("track".equals(cmd)) {
                Object id = parameters.get("id");
                // String.valueOf turns a missing id into the text "null", which is then tracked or
                // untracked as an ordinary name.
                track(String.valueOf(id));
            } else if ("untrack".equals(cmd)) {
                Object id = parameters.get("id");
                untrack(String.valueOf(id));
            } else if ("trackAll".equals(cmd) && sessionTracker != null) {
                // The list is written exactly as the tracker reports it, with no filtering of
                // "/total". The page loop skips that name itself. Without a tracker the stored list
                // stays as it was.
                Collection<String> applications = sessionTracker.getApplicationNames();
                // The tracker's collection is copied into a plain list before serialization; an
                // empty tracker stores an empty JSON array.
                List<String> appNames = new ArrayList<>();
                for (String application : applications) {
                    appNames.add(application);
                }
                // A failure to store the list is swallowed, so the page is still built and shows
                // the previous tracking state.
                try {
                    configuration.setValue("session.tracking.apps", SerializeJson.serialize(appNames).toString());
                } catch (Exception e) {
                    /* ignored */
                }
            } else if ("untrackAll".equals(cmd)) {
                try {
                    // Writing an empty JSON array clears every tracked app at once, whether or not
                    // a session tracker is bound.
                    configuration.setValue("session.tracking.apps", "[]");
                } catch (Exception e) {
                    /* ignored */
                }
            }
        }

        // This runs for every request, with or without a command, and produces the page JSON.
        buildPage();
    }

    /**
     * track the app by the unique name {@code id}
     */
    private void track(String id) {
        // This is a read-modify-write; an id already tracked is not stored a second time, so one
        // untrack removes it.
        String stringValue = configuration.getStringValue("session.tracking.apps");
        // The stored value must deserialize to a list of strings; the cast is unchecked, so
        // another JSON shape fails at the cast or later when the list is used.
        @SuppressWarnings("unchecked") List<String> appNames = (List<String>) SerializeJson.deSerializeJson(stringValue);

        if (!appNames.contains(id))
            appNames.add(id);

        // Only ConfigurationInvalidException is swallowed; any other exception from the store
        // propagates out of doCommand.
        try {
            configuration.setValue("session.tracking.apps", SerializeJson.serialize(appNames).toString());
        } catch (ConfigurationInvalidException e) {
            /* ignored */
        }
    }

    /**
     * untrack the app by the unique name {@code id}
     */
    private void untrack(String id) {
        String stringValue = configuration.getStringValue("session.tracking.apps");
        @SuppressWarnings("unchecked") List<String> appNames = (List<String>) SerializeJson.deSerializeJson(stringValue);

        // remove(Object) drops only the first match and does nothing if the id is absent; track
        // never stores duplicates, so one call is enough.
        appNames.remove(id);

        try {
            configuration.setValue("session.tracking.apps", SerializeJson.serialize(appNames).toString());
        } catch (ConfigurationInvalidException e) {
            /* ignored */
        }
    }

    private void buildPage() {
        // trackingActive only decides whether the disabled banner is shown, while trackingPerApp
        // decides whether Track buttons appear.
        boolean trackingActive = configuration.getBooleanValue("session.tracking.active");
        boolean trackingPerApp = configuration.getBooleanValue("session.tracking.perapp");
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Sessions");

        // graphs stuff
        boolean setMax = false;
        if (this.configuration != null) {
            // Auto scaling defaults to off when the key is missing.
            setMax = this.configuration.getBooleanValue("graph.auto.scaling", false);
        }
        String param = (String) parameters.get("scaleYAxis");

        // The request parameter overrides the configured value. parseBoolean gives true only for
        // "true" in any case, so "TRUE" gives true and "yes" gives false.
        if (param != null)
            setMax = Boolean.parseBoolean(param);
        builder.addScaleGraphMaxButton(setMax);
        boolean displayAverage = false;
        String avgParam = (String) parameters.get("displayAverage");
        // Same precedence as scaling: the request parameter wins, otherwise the configured default
        // is used, otherwise false.
        if (avgParam != null)
            displayAverage = Boolean.parseBoolean(avgParam);
        else if (this.configuration != null) {
            displayAverage = this.configuration.getBooleanValue("graph.display.average", false);
        }

        builder.addDisplayGraphAverageButton(displayAverage);
        builder.addSetHomePageButton();

        builder.addCssSource("css/extra.css");
        builder.addTopControl(buildSelectControl());

        builder.addRefreshControl(PageBuilder.RefreshValue.Five);

        // if tracking is disabled then display message
        if (!trackingActive) {
            // The banner is only informational; the graphs and tables are still built below it.
            builder.addTextSection("Session tracking is currently disabled. Enable session tracking in <a href='" + Link.reactorCommand("uemSettings" ) + "'>'User -> Settings'</a>.", " alert alert-info center");
        }

        // create the graphs based on the selection on the page
        addGraphsFor(parametersOrDefault("flavor", "/total"), builder, setMax, displayAverage);

        // create the total session table
        TableSectionBuilder totalSession = builder.addTableSection("totalSession", "Total Sessions");
        // Five equal widths add up to 100.
        totalSession.setHeaders(new String[]{"Active", "Created", "Destroyed", "Rejected", "Total"}, new double[]{20.0, 20.0, 20.0, 20.0, 20.0});
        // This sub-header row labels the three time windows of the counted columns.
        totalSession.addRow(new String[]{"", "5s / 1m / 1h", "5s / 1m / 1h", "5s / 1m / 1h", ""}, "headBold");
        totalSession.setEmptyMessage("Unable to acquire session metrics.");

        // The series id is the metric base plus the app name, for example
        // ".../sessions/created/total".
        DisplayString totalCreatedString = displayStringWithAgg("/total", "/com/valbevan/fusionreactor/sessions/created");
        DisplayString totalDestroyedString = displayStringWithAgg("/total", "/com/valbevan/fusionreactor/sessions/destroyed");
        DisplayString totalRejectedString = displayStringWithAgg("/total", "/com/valbevan/fusionreactor/sessions/rejected");
        // Without a session tracker, no data row is added to the totals table.
        if (this.sessionTracker != null)
            totalSession.addRow(new String[]{String.valueOf(this.sessionTracker.getActive()), totalCreatedString.toString(), totalDestroyedString.toString(), totalRejectedString.toString(), String.valueOf(this.sessionTracker.getTotalCount())});

        // create the tracked applications table
        TableSectionBuilder trackedSession = builder.addTableSection("trackedSession", "Tracked Applications");
        // The widths add up to 100 (20 + 5 × 15 + 5). The narrow unnamed last column holds each
        // row's action button.
        trackedSession.setHeaders(new String[]{"Application", "Active", "Created", "Destroyed", "Rejected", "Total", ""}, new double[]{20.0, 15.0, 15.0, 15.0, 15.0, 15.0, 5.0});
        trackedSession.setEmptyMessage("No applications currently tracked.");
        // Untrack All is offered whatever the per-app setting is; it posts cmd=untrackAll back to
        // this page in the background.
        IControl untrackAll = trackedSession.addTopButton("_untrack_all", "Untrack All", "");
        untrackAll.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=untrackAll")});
        // hasTracked makes the sub-header row and the Total row of the tracked table appear only
        // once at least one tracked app has been seen.
        boolean hasTracked = false;

        // create the untracked applications table
        TableSectionBuilder unTrackedSessions = builder.addTableSection("session_metrics", "Untracked Applications");
        unTrackedSessions.setHeaders(new String[]{"Application", "Active", "Created", "Destroyed", "Rejected", "Total", ""}, new double[]{20.0, 15.0, 15.0, 15.0, 15.0, 15.0, 5.0});
        unTrackedSessions.setEmptyMessage("Unable to acquire session metrics.");
        // Track and Track All buttons exist only when per-app tracking is enabled; untrack
        // controls are always shown.
        if (trackingPerApp) {
            IControl trackAll = unTrackedSessions.addTopButton("_track_all", "Track All", "");
            trackAll.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=trackAll")});
        }
        if (this.sessionTracker != null) {

            // accumulate the tracked and untracked totals to display at the end
            long trackedActive = 0;
            long unTrackedActive = 0;

            long trackedRejected5s = 0;
            long trackedRejected1m = 0;
            long trackedRejected1h = 0;
            long unTrackedRejected = 0;

            long trackedCreated5s = 0;
            long trackedCreated1m = 0;
            long trackedCreated1h = 0;
            long unTrackedCreated = 0;

            long trackedDestroyed5s = 0;
            long trackedDestroyed1m = 0;
            long trackedDestroyed1h = 0;
            long unTrackedDestroyed = 0;

            long trackedTotalCount = 0;
            long unTrackedTotalCount = 0;

            // the tracked applications
            Collection<String> trackedApps = getApplications();
            // all apps known to the session tracker
            Collection<String> applications = this.sessionTracker.getApplicationNames();
            // add each app
            for (String application : applications) {
                // The aggregate "/total" entry is skipped so it is neither listed as an app nor
                // added into the totals twice.
                if (application.equals("/total"))
                    continue;

                // load metric data
                long active = sessionTracker.getActive(application);
                long rejected = sessionTracker.getRejected(application);
                long created = sessionTracker.getCreated(application);
                long destroyed = sessionTracker.getDestroyed(application);
                long totalCount = sessionTracker.getTotalCount(application);

                if (trackedApps.contains(application)) {
                    // add the header from the table if there is a tracked app
                    if (!hasTracked) {
                        // The sub-header is inserted lazily just before the first tracked row, so
                        // an empty tracked table keeps its empty message.
                        trackedSession.addRow(new String[]{"", "", "5s / 1m / 1h", "5s / 1m / 1h", "5s / 1m / 1h", ""}, "headBold");
                        hasTracked = true;
                    }
                    // add to the tracked table
                    DisplayString createdString = displayStringWithAgg(application, "/com/valbevan/fusionreactor/sessions/created");
                    // The window sums add across apps; for example, two tracked apps with 5s
                    // created counts of 2 and 3 give a total of 5.
                    trackedCreated5s +=createdString.second;
                    trackedCreated1m +=createdString.minute;
                    trackedCreated1h +=createdString.hour;
                    DisplayString destroyedString = displayStringWithAgg(application, "/com/valbevan/fusionreactor/sessions/destroyed");
                    trackedDestroyed5s +=destroyedString.second;
                    trackedDestroyed1m +=destroyedString.minute;
                    trackedDestroyed1h +=destroyedString.hour;
                    DisplayString rejectedString = displayStringWithAgg(application, "/com/valbevan/fusionreactor/sessions/rejected");
                    trackedRejected5s +=rejectedString.second;
                    trackedRejected1m +=rejectedString.minute;
                    trackedRejected1h +=rejectedString.hour;
                    trackedActive += active;
                    trackedTotalCount += totalCount;
                    // Six cells are given for seven columns; the seventh is filled by the action
                    // added next.
                    RowBuilder rowBuilder = trackedSession.addRow(new String[]{application, displayString(active), createdString.toString(), destroyedString.toString(), rejectedString.toString(), displayString(totalCount)});
                    ButtonControl untrack = rowBuilder.addAction("_untrack_" + application, "Untrack", IControl.Icon.remove, "");
                    // The button sends cmd=untrack with this app name as id, which doCommand and
                    // getApplications both handle on the next request.
                    untrack.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=untrack&id=" + application)});
                } else {
                    // add to the untracked total
                    unTrackedActive += active;
                    unTrackedRejected += rejected;
                    unTrackedCreated += created;
                    unTrackedDestroyed += destroyed;
                    unTrackedTotalCount += totalCount;
                    // add to the untracked table
                    RowBuilder rowBuilder = unTrackedSessions.addRow(new String[]{application, displayString(active), displayString(created), displayString(destroyed), displayString(rejected), displayString(totalCount)});
                    if (trackingPerApp) {
                        ButtonControl track = rowBuilder.addAction("_track_" + application, "Track", IControl.Icon.add, "");
                        // Same pattern as untrack, with cmd=track.
                        track.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=track&id=" + application)});
                    }
                }
            }
            // add the grand total for the untracked apps
            unTrackedSessions.addRow(new String[]{"Total", displayString(unTrackedActive), displayString(unTrackedCreated), displayString(unTrackedDestroyed), displayString(unTrackedRejected), displayString(unTrackedTotalCount)}, "headBold");

            // add the grand total for the tracked apps
            if (hasTracked)
                trackedSession.addRow(new String[]{"Total", displayString(trackedActive), 
                        String.format("%d / %d / %d", trackedCreated5s,trackedCreated1m,trackedCreated1h), 
                        String.format("%d / %d / %d", trackedDestroyed5s,trackedDestroyed1m,trackedDestroyed1h),
                        String.format("%d / %d / %d", trackedRejected5s,trackedRejected1m,trackedRejected1h), 
                        displayString(trackedTotalCount)}, "headBold");

            trackedSession.resizeRowSpan();
            unTrackedSessions.resizeRowSpan();
        }


        // The finished page is serialized to JSON and handed to the base class as the response.
        setPageString(builder.toJSONString());
    }

    /**
     * Get the aggregated values from the series
     */
    private DisplayString displayStringWithAgg(String application, String metroIdBase) {
        // Copying the volatile field once makes the null check and the call use the same service
        // instance.
        IMetroService metroService = this.metroService;
        Series<?> series = metroService == null ? null : metroService.service().getSeries(metroIdBase + application);
        // A missing series, or no metrics service, shows "0 / 0 / 0", not "n/a".
        if (series == null) { // if the series can't be found, report zeros
            return new DisplayString(0L, 0L, 0L);
        }
        // get last 5 seconds
        List<? extends Metric<?>> discreteValues = series.getDiscreteValues(5);
        AggregatePackage last5Seconds = new AggregatePackage();
        for (Metric<?> discreteValue : discreteValues) {
            Number value = (Number) discreteValue.getValue();
            last5Seconds.update(value.doubleValue());
        }

        // get last minute
        List<? extends Metric<?>> lastMinuteValues = series.getDiscreteValues();
        AggregatePackage last60Seconds = new AggregatePackage();
        for (Metric<?> discreteValue : lastMinuteValues) {
            Number value = (Number) discreteValue.getValue();
            last60Seconds.update(value.doubleValue());
        }
        // The points of the "5s" aggregator are integrated into one package whose sum becomes the
        // 1h column.
        SeriesAggregator aggregator5s = series.getAggregator("5s");
        List<SeriesAggregator.DataPoint> dataPoints = aggregator5s.getDataPoints();
        AggregatePackage last1Hour = aggregatePoints(dataPoints);

        // Each sum is truncated toward zero by the cast, so 2.9 becomes 2.
        return new DisplayString((long) last5Seconds.getSum(), (long) last60Seconds.getSum(), (long) last1Hour.getSum());
    }

    /**
     * Each data point is folded into a single fresh package with integrate, in list order; an
     * empty list returns the fresh package untouched.
     */
    private AggregatePackage aggregatePoints(List<SeriesAggregator.DataPoint> dataPoints) {
        AggregatePackage aggregatePackage = new AggregatePackage();
        for (SeriesAggregator.DataPoint dataPoint : dataPoints) {
            aggregatePackage.integrate(dataPoint.getPoint());
        }
        return aggregatePackage;
    }

    private static String displayString(long value) {
        // Long.MIN_VALUE acts as the unknown marker; any other value, zero and negatives included,
        // is formatted as digits.
        if (value == Long.MIN_VALUE) // if the value is the min value we are returning that this is unknown
            return "n/a";
        // The decimal text of the value is passed through Formatter.addCommas for display.
        return Formatter.addCommas(String.valueOf(value));
    }

    private void addGraphsFor(String application, PageBuilder builder, boolean setMax, boolean displayAverage) {
        // normalise the name so that it starts with a /
        if (!application.startsWith("/"))
            application = '/' + application;

        // create the session graph section
        GraphSection sessionGraphs = builder.addGraphSection("session_graphs", "Session Graphs");
        // setMax becomes the section's auto-scale flag.
        sessionGraphs.setAutoScale(setMax);
        sessionGraphs.setType(GraphSection.Type.Stacked_Multi);
        sessionGraphs.setShowHeader(false);

        // add the toggle for the time
        List<ButtonControl> buttons = buildGraphToggleButtons();
        // The toggle starts on "lastMin", which must match the id of the Live button from
        // buildGraphToggleButtons.
        sessionGraphs.addBottomControl(new ToggleControl("toggle_time", "", buttons, "lastMin"));

        // total sessions graph; without a metrics service each series carries only its id
        IMetroService metroService = this.metroService;
        IMetro metro = metroService == null ? null : metroService.service();
        // The total graph stacks three series whose ids are the metric base plus the normalised
        // app name, for example ".../sessions/created/myapp".
        Graph total = sessionGraphs.addGraph("total", Graph.Type.normal);
        Panel totalPanel = new Panel("total_panel");
        // load the created session series
        totalPanel.addSeries(GraphHelper.buildSeriesFromMetro(metro, "/com/valbevan/fusionreactor/sessions/created" + application));
        // load the destroyed session series
        totalPanel.addSeries(GraphHelper.buildSeriesFromMetro(metro, "/com/valbevan/fusionreactor/sessions/destroyed" + application));
        // load the rejected session series
        totalPanel.addSeries(GraphHelper.buildSeriesFromMetro(metro, "/com/valbevan/fusionreactor/sessions/rejected" + application));
        // add the panel to the graph
        total.addPanel(totalPanel);

        // active sessions graph
        Graph active = sessionGraphs.addGraph("active", Graph.Type.normal);
        // Active sessions go on their own graph, built the same way from the ".../sessions/active"
        // series of the same app.
        Panel activePanel = new Panel("active_panel");
        // load the active session series
        activePanel.addSeries(GraphHelper.buildSeriesFromMetro(metro, "/com/valbevan/fusionreactor/sessions/active" + application));
        // add the panel to the graph
        active.addPanel(activePanel);
    }

    private List<ButtonControl> buildGraphToggleButtons() {
        // live
        ButtonControl button1 = new ButtonControl("lastMin", "Live", "&type=none", IControl.Icon.clock, "sysGraphs");
        button1.setShowLabel(true);

        // 1 hour
        ButtonControl button2 = new ButtonControl("lastHour", "1 Hour", "&type=5s", IControl.Icon.clock, "sysGraphs");
        button2.setShowLabel(true);

        // 1 day
        ButtonControl button3 = new ButtonControl("lastDay", "1 Day", "&type=1m", IControl.Icon.clock, "sysGraphs");
        button3.setShowLabel(true);

        // 1 week
        ButtonControl button4 = new ButtonControl("lastWeek", "1 Week", "&type=1h", IControl.Icon.clock, "sysGraphs");
        button4.setShowLabel(true);


        // The list order is the order the toggle presents its options.
        List<ButtonControl> buttons = new ArrayList<>();
        buttons.add(button1);
        buttons.add(button2);
        buttons.add(button3);
        buttons.add(button4);

        return buttons;
    }

    /**
     * Names are the last path segment of each metro "active" series id, keeping the leading slash.
     * For example "/com/valbevan/fusionreactor/sessions/active/myapp" gives "/myapp", and a
     * nested "/a/b" gives only "/b".
     */
    private Collection<String> getApplications() {
        IMetroService metroService = this.metroService;
        // Without a metrics service no application is tracked.
        List<Series<?>> series = metroService == null ? new ArrayList<Series<?>>() : metroService.service().getSeries(Pattern.compile("/com/valbevan/fusionreactor/sessions/active.*"));
        Collection<String> appNames = new ArrayList<>();
        for (Series<?> activeSeries : series) {
            String id = activeSeries.getId();
            // substring from the last slash keeps the slash, so the names match the "/name" form
            // used by the session tracker.
            String appName = id.substring(id.lastIndexOf("/"));
            if (appName.equals("/total"))
                continue;
            appNames.add(appName);
        }

        // reflect a track/untrack command from the current request
        Object id = parameters.get("id");
        Object cmd = parameters.get("cmd");
        // A track id that is already present is not added twice.
        if (cmd != null && "track".equals(cmd) && id != null && !appNames.contains(String.valueOf(id)))
            appNames.add(String.valueOf(id));

        if (cmd != null && "untrack".equals(cmd) && id != null && appNames.contains(String.valueOf(id)))
            appNames.remove(String.valueOf(id));
        return appNames;
    }

    /**
     * Build a select box for the available applications
     */
    private IControl buildSelectControl() {
        Map<String, String> values = new LinkedHashMap<>();

        // add all apps
        Collection<String> applications = getApplications();
        for (String application : applications) {
            // Names are JSON-escaped for both key and label. The LinkedHashMap keeps insertion
            // order, which setSort(false) preserves.
            values.put(Formatter.jsonEscape(application), Formatter.jsonEscape(application));
        }

        // add the total option
        values.put("/total", "Total");

        // The current flavor, or "/total" by default, is preselected.
        SelectField selectField = new SelectField("__flavor__selector__", "", values, parametersOrDefault("flavor", "/total"));
        selectField.setSort(false);
        // Changing the selection calls the "changeFlavor" client function with no arguments.
        selectField.setEventFunction("changeFlavor", new String[0]);

        return selectField;
    }

    /**
     * return the parameter for the given key, or return the default value if the parameter is null
     */
    private String parametersOrDefault(String key, String def) {
        // A non-String parameter value makes the cast throw a ClassCastException.
        return parameters.get(key) == null ? def : (String) parameters.get(key);

    }

    @Override
    protected String getPageUrlId() {
        // This id is used both for the page builder and for every command link the page posts back
        // to itself.
        return "sessionMetrics";
    }

    /**
     * Binding simply replaces the current reference; readers pick it up through the volatile
     * field.
     */
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // Clearing only when the departing reference is the held one keeps a newer binding from
        // being wiped out by a late unbind of the old one.
        if (this.metroService == service)
            this.metroService = null;
    }

    protected void bindJmxService(IJMXService jmxService) {
        this.jmxService = jmxService;
    }

    protected void unbindJmxService(IJMXService service) {
        if (this.jmxService == service)
            this.jmxService = null;
    }

    protected void bindSessionTracker(ISessionTracker sessionTracker) {
        this.sessionTracker = sessionTracker;
    }

    protected void unbindSessionTracker(ISessionTracker tracker) {
        // Same guard as for the metrics service.
        if (this.sessionTracker == tracker)
            this.sessionTracker = null;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        // The configuration reference is mandatory, so it is set before the page is used.
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // The page code reads this field without a null check in several places, so requests made
        // after the unbind would fail there.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    /**
     * Holds the three window sums for one metric. buildPage reads the fields directly to add up
     * tracked totals and uses toString for the cells.
     */
    private static class DisplayString {
        private final long second;
        private final long minute;
        private final long hour;

        public DisplayString(long second, long minute, long hour) {

            this.second = second;
            this.minute = minute;
            this.hour = hour;
        }

        @Override
        public String toString() {
            // Renders as "5s / 1m / 1h", for example "3 / 40 / 900", with no comma formatting and
            // no "n/a" handling.
            return String.format("%d / %d / %d", second, minute, hour);
        }
    }
}
