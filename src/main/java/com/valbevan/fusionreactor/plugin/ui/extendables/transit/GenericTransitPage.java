package com.valbevan.fusionreactor.plugin.ui.extendables.transit;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic transit page that will allow creation of a page principally dependent on {@link ITransitPage} interface. It
 * will automatically obtain content of running & finished request collections, get the appropriate renderer for each of
 * them and render the content in two different tables.
 *
 */
public class GenericTransitPage extends PageContributorImpl {

    /** Main transit page object. */
    private ITransitPage page;

    /** Reference to the transit object of the FR. */
    private ITransit transit;

    /** Reference to the metro object of the FR. */
    private IMetro metro;

    /** Reference to the profiler object of the FR. */
    private IProfiler profiler;

    /** Debug Service - thread status check. */
    private IJvmtiThreadStatus debugThreadStatus;

    /** Debug Service - JVM features check. */
    private IJvmtiFeatures debugFeatures;

    /**
     * Initialise the page.
     *
     * @param page
     *            Transit page object with specific transit page
     * @param transit
     *            Main transit object
     * @param metro
     *            Metro object
     */
    public GenericTransitPage(ITransitPage page, ITransit transit, IMetro metro, IProfiler profiler,
            IJvmtiThreadStatus debugThread, IJvmtiFeatures debugFeatures) {
        this.page = page;
        this.transit = transit;
        this.metro = metro;
        this.profiler = profiler;
        this.debugThreadStatus = debugThread;
        this.debugFeatures = debugFeatures;
    }

    /**
     * Builds the whole page and stores it as one JSON string. The application filter, page
     * controls and refresh control go in first, then the page's own sections, and then the request
     * tables.
     */
    @Override
    protected void doCommand() throws Exception {
        PageBuilder pageBuilder = new PageBuilder(page.getPageId(), page.getPageTitle());
        pageBuilder.addJsSources(Arrays.asList(page.getJSSources()));
        pageBuilder.addCssSource("css/extra.css");

        if (page.showApplicationFilters()) {
            pageBuilder.addJsSource("js/functions.js");
            Map values = buildAppValues();
            SelectField appFilter = new SelectField("_app_filter", "", values, getSelectedApp());
            appFilter.setSort(false);
            appFilter.setShowLabel(false);
            appFilter.setEventFunction("changeFlavor");
            pageBuilder.addTopControl(appFilter);
        }

        List<IControl> pageControls = page.getPageControls();
        for (IControl control : pageControls) {
            pageBuilder.addTopControl(control);
        }
        pageBuilder.addSetHomePageButton();

        // refreshVal comes from the request as text. A literal "undefined" is treated like a
        // missing value and gives the default refresh control.
        String refreshVal = (String) parameters.get("refreshVal");
        if (refreshVal != null && refreshVal.equals("undefined") == false) {
            // A non-numeric value makes Integer.valueOf throw, and the catch falls back to the
            // default refresh control so the page still renders.
            try {
                int refVal = Integer.valueOf(refreshVal);
                pageBuilder.addRefreshControl(PageBuilder.RefreshValue.getForValue(refVal));
            } catch (NumberFormatException nfe) {
                pageBuilder.addRefreshControl();
            }
        } else {
            pageBuilder.addRefreshControl();
        }

        // sections first
        List<Section> firstSections = page.getFirstSections();
        for (Section section : firstSections) {
            pageBuilder.addSection(section);
        }

        // tables next
        if (page.showRunningRequestTable()) {
            buildRunningRequestTable(pageBuilder);
        }
        // The exceptions-disabled notice takes the finished table's place only when the page id
        // starts with eventSnapshotHistory. Other pages with the table hidden show nothing there.
        if (page.showFinishedRequestTable()) {
            buildFinishedRequestTable(pageBuilder);
        } else if (page.getPageId().startsWith("eventSnapshotHistory")) {
            addExceptionsDisabledMessage(pageBuilder);
        }

        setPageString(pageBuilder.toJSONString());
    }

    /**
     * @return Currently selected application flavor
     */
    private String getSelectedApp() {
        // With no app parameter the selection is "All", which is the first key put by
        // buildAppValues, so the select shows All Apps.
        Object app = parameters.get("app");
        if (app == null) {
            return "All";
        }
        return String.valueOf(app);
    }

    /**
     * @return Map of all applications for which data has been collected in the past
     */
    private Map buildAppValues() {
        // LinkedHashMap keeps "All" first and then the tracked names in iteration order. Sorting
        // is turned off on the select in doCommand, so this is the order the user sees.
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("All", "All Apps");

        Collection<String> tracked = ApplicationName.getTracked();
        for (String name : tracked) {
            // Key and label are both JSON-escaped. Two names that escape to the same text collapse
            // into one entry.
            values.put(Formatter.jsonEscape(name), Formatter.jsonEscape(name));
        }
        return values;
    }

    /**
     * Get finished transactions and render appropriate table with relevant renderer.
     *
     * @param pageBuilder
     *            Page builder to add the table to
     */
    private void buildFinishedRequestTable(PageBuilder pageBuilder) {
        String finishedTitle = page.getFinishedRequestTableTitle();
        List<IControl> finishedControls = page.getFinishedRequestTableControls();
        List<BaseTransaction> finished = page.getFinishedRequests();
        List<ButtonControl> additionalActions = page.getAdditionalRowActionsForFinishedTableEntries();
        // The finished table gets a fresh map instead of the request parameters. Its renderer
        // therefore sees only the entries addTable puts in, and rows are rendered as not running.
        addTable(pageBuilder, "__finished_requests__", finishedTitle, finishedControls, finished, additionalActions,
                new HashMap<String, Object>(), false, page.getFinishedRequestTableOrderAscending(),
                page.getFinishedRequestsOrderIndex());
    }

    /**
     * Get running transactions and render appropriate table with relevant renderer.
     *
     * @param pageBuilder
     *            Page builder to add the table to
     */
    private void buildRunningRequestTable(PageBuilder pageBuilder) {
        String runningTitle = page.getRunningRequestTableTitle();
        List<IControl> runningControls = page.getRunningRequestTableControls();
        List<BaseTransaction> running = page.getRunningRequests();
        List<ButtonControl> additionalActions = page.getAdditionalRowActionsForRunningTableEntries();
        // The running table's renderer receives the request parameter map itself. toggle defaults
        // to "true" when the request did not set it, and because parameters is changed here, the
        // default also appears in the URL later built by buildFullUrl.
        if (!parameters.containsKey("toggle")) {
            parameters.put("toggle", "true");
        }
        addTable(pageBuilder, "__running_requests__", runningTitle, runningControls, running, additionalActions,
                parameters, true, page.getRunningRequestTableOrderAscending(), page.getRunningRequestsOrderIndex());
    }

    /**
     * Render particular table with transactions using relevant renderer.
     *
     * @param builder
     *            Page builder to work with
     * @param tableId
     *            ID of the table
     * @param tableTitle
     *            Title of the table
     * @param tableControls
     *            List of controls that will be displayed above the table
     * @param tableEntries
     *            Requests in the table
     * @param additionalActions
     *            Additional actions to add to each row
     * @param rendererSettings
     *            Additional generic information to pass to particular renderer
     * @param running
     *            Flag if we render useful information for running request
     */
    private void addTable(PageBuilder builder, String tableId, String tableTitle, List<IControl> tableControls,
            List<BaseTransaction> tableEntries, List<ButtonControl> additionalActions,
            Map<String, Object> rendererSettings, boolean running, boolean ascending, int index) {
        // For the running table this map is the request parameter map, so these entries are added
        // to parameters as well.
        rendererSettings.put("_user", currentUser);
        rendererSettings.put("_profiler", profiler);
        rendererSettings.put("_debugThreadStatus", debugThreadStatus);
        rendererSettings.put("_debugFeatures", debugFeatures);
        rendererSettings.put("jdbc.txn.obfuscate", page.getConfiguration().getStringValue("jdbc.txn.obfuscate"));
        // Headers come from the renderer for the page's own flavor. Each row is rendered by the
        // renderer looked up for that transaction's flavor, or by the page's when it has none.
        ITransactionRenderer renderer = page.getRenderer(page.getRequestFlavor());

        TableSectionBuilder tsb = builder.addCollapsibleTableSection(tableId, tableTitle);
        // Ordering is set before the null-renderer check, so even a table without a renderer keeps
        // its sortable header link.
        tsb.setOrderable(true, buildFullUrl(tableId));

        // Without a renderer for the page flavor, no headers, controls or rows are added and the
        // table shows only this message.
        if (renderer == null) {
            tsb.setEmptyMessage("No renderer found. Check logs for details.");
            return;
        }

        tsb.setEmptyMessage(page.getEmptyMessage());

        if (tableTitle == null || tableTitle.equals("")) {
            tsb.setShowHeader(false);
        }

        ITransactionRenderer.IColumns columns = renderer.getRowColumns(running);
        tsb.setHeaders(columns.getHeaders(), columns.getWidths());

        for (IControl control : tableControls) {
            tsb.addTopControl(control);
        }

        boolean detailed = page.useDetailedRow();
        for (BaseTransaction transaction : tableEntries) {

            ITransactionRenderer rowRenderer = page.getRenderer(transaction.getFlavor());

            ITransactionRenderer.ITransactionListEntry listEntry = (rowRenderer != null ? rowRenderer : renderer).asList(transaction, rendererSettings);

            CollapsibleRow row;
            if (detailed) {
                // Both row kinds are cast to CollapsibleRow. A renderer returning another row type
                // fails here with ClassCastException.
                row = (CollapsibleRow) listEntry.getDetailedRow();
            } else {
                row = (CollapsibleRow) listEntry.getRow();
            }

            for (ButtonControl additional : additionalActions) {
                row.addAction(additional);
            }
            tsb.addRow(row);
        }
        // An order sent for this table under order_<tableId> overrides the page default. The first
        // decoded index becomes the shown sort column, and all decoded indexes go to the
        // comparator.
        String order = (String) parameters.get("order_" + tableId);
        if (order != null) {
            boolean orderAscending = TableSection.decodeAscending(order);
            tsb.setAscending(orderAscending);
            int[] indexes = TableSection.decodeIndexes(order);
            tsb.setOrderByColumn(indexes[0]);
            tsb.sortTable(new GenericRowComparator(indexes, orderAscending, 0));
        } else {
            tsb.setAscending(ascending);
            tsb.setOrderByColumn(index);
            int[] indexes = new int[] { index, 0 };
            tsb.sortTable(new GenericRowComparator(indexes, ascending, 0));
        }
    }

    /**
     * Build full URL that will be used by table ordering.
     *
     * @param tableId
     *            ID of the table
     * @return Full URL as a part of which requests are reloaded on table header click, if the table is ordered.
     */
    private String buildFullUrl(String tableId) {
        // The map is copied so the removals leave this request's parameters unchanged. p is
        // removed because it is written first explicitly, and this table's own order key is
        // removed from the link.
        Map newParams = new HashMap(parameters);
        newParams.remove("order_" + tableId);
        newParams.remove("p");
        newParams.remove("refreshVal");
        return "?p=" + getPageUrlId() + parametersAsString(newParams, true);
    }

    @Override
    protected String getPageUrlId() {
        return page.getPageId();
    }

    /**
     * Display string value of the transaction flavor for current page.
     *
     * @return String value of the flavor.
     */
    @SuppressWarnings("unused")
    private String getFlavorForDisplay() {
        // Keeps the text after the last dot. For example, "a.b.Web" gives "Web". A flavor without
        // a dot is returned whole, because lastIndexOf gives -1 and substring then starts at 0.
        String flavor = page.getRequestFlavor();
        return flavor.substring(flavor.lastIndexOf('.') + 1);
    }

    /**
     * Shown only on event snapshot history pages when the finished table is hidden. The help URL
     * is placed in the HTML as it is returned.
     */
    private void addExceptionsDisabledMessage(PageBuilder pageBuilder) {
        URL url = HelpTool.getHelp().getURL("debug.known.issues.perf");
        String message = "<b>Exception support</b> is currently <b>disabled</b>.<br/><br/>"
                + "Enabling the exception breakpoint capability causes the JVM to activate a special mode.  Although generally no performance impact will be felt with this mode enabled, it can cause some operations to become slow. Exception breakpoints are disabled by default for ColdFusion servers to avoid known issues with slow decompilation."
                + "</br>" + "Click <a href='" + url.toString() + "'>here</a> for more information." + "</br></br>"
                + "Exception breakpoints are required by the Event Snapshot feature in order to capture a snapshot when an error occurs during request execution."
                + "</br>" + "Exception support can be enabled by configuring the following system property in your JVM:"
                + "</br>" + "<code>-Dfr.jvmti.enable.exceptions=true</code>" + "</br></br>";

        pageBuilder.addTextSection(message, " alert alert-error");

    }

}
