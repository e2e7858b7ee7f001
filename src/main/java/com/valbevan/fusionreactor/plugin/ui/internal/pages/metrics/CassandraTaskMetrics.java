/*
 * Builds a Cassandra thread-pool task metrics page and offers it to the table of contents. On
 * activation it checks for Cassandra over JMX. Only when Cassandra is found does it register
 * itself as a TOC contributor and run the parent activation. Each doCommand call builds the page
 * in a PageBuilder: five stage graphs fed by iMetroService metric paths, and a table whose rows
 * come from querying JMX for thread-pool object names and reading their attributes through
 * addToTable. The result is stored as a JSON string. The bind and unbind methods keep the two
 * service references current, and deactivate undoes the registration.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Page showing Cassandra thread pool task metrics; it is added to the table of contents
 * only when Cassandra is found over JMX.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class CassandraTaskMetrics extends PageContributorImpl implements IUxTocContributor {

    /**
     * Used for three things: the Cassandra check in activate, the wildcard pool queries in
     * doCommand, and each attribute read in addToTable. It is set and cleared by bindIjmxService
     * and unbindIjmxService.
     */
    @SuppressWarnings("unused")
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IJMXService ijmxService;

    /**
     * Used only as an argument to each addGraph call, which supplies the graphed metrics.
     */
    @SuppressWarnings("unused")
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService iMetroService;

    /**
     * Stays null unless activate found Cassandra, which is why deactivate checks for null before
     * unregistering.
     */
    private ServiceRegistration<IUxTocContributor> serviceRegistration;

    @Override
    protected void activate(ComponentContext context) {
        // Cassandra is checked once per activation, so the result holds until the component is
        // deactivated and activated again.
        boolean cassandra = GeneralUtils.findCassandra(ijmxService);
        if (cassandra) {
            // Registering this object under IUxTocContributor with empty properties is what makes
            // getTocContributions visible to the table of contents.
            serviceRegistration = context.getBundleContext()
                    .registerService(IUxTocContributor.class, this, new Hashtable<>());
            // The parent activation sits inside the branch, so without Cassandra neither the TOC
            // entry nor the parent's activation happens.
            super.activate(context);
        }
    }

    @Override
    protected void deactivate(ComponentContext context) {
        // Any exception from unregister, such as OSGi's IllegalStateException for an already
        // unregistered service, is swallowed so that super.deactivate still runs.
        try {
            if (serviceRegistration != null)
                serviceRegistration.unregister();
        } catch (Exception ignored) {
        }
        // Runs even when activate skipped super.activate because Cassandra was absent.
        super.deactivate(context);
    }

    @Override
    protected void doCommand() throws Exception {
        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Cassandra Task Metrics");
        pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
        pageBuilder.addSetHomePageButton();
        pageBuilder.addCssSource("css/extra.css");
        final GraphSection graphSection = pageBuilder.addGraphSection("eventGraphs", "");
        graphSection.setType(GraphSection.Type.Multi);
        graphSection.setShowHeader(false);
        // The "type" request parameter picks the graph aggregation. It defaults to "none" when
        // absent, and String.valueOf turns a non-string value into text.
        final Object aggrObj = parameters.get("type");
        final String aggr = aggrObj == null ? "none" : String.valueOf(aggrObj);
        // Each button pairs a type value with a label: none→1 Min, 5s→1 Hour, 1m→1 Day, 1h→1 Week.
        // Each link reloads this page with that value in "&type=".
        final ToggleControl aggre = new ToggleControl("_aggre", "", new ButtonControl("none", "1 Min", Link.reactorCommand(getPageUrlId(), "&type=none")), new ButtonControl("5s", "1 Hour", Link.reactorCommand(getPageUrlId(), "&type=5s")), new ButtonControl("1m", "1 Day", Link.reactorCommand(getPageUrlId(), "&type=1m")), new ButtonControl("1h", "1 Week", Link.reactorCommand(getPageUrlId(), "&type=1h")));
        aggre.setShowLabel(false);
        // The highlighted button follows the current aggr, so after a click on "1 Day" the
        // reloaded page has type=1m and shows that button as selected.
        aggre.setSelected(aggr);
        graphSection.addTopControl(aggre);

        // Each addGraph call gets an element id, the shared section, the chosen aggregation, a
        // 200px by 100% size, a title and iMetroService. It also gets four metric paths for one
        // stage, always in the order pending, active, currently blocked, completed.
        VertXMetrics
                .addGraph("requestStage", graphSection, aggr, "200px", "100%", "Request Response Stage Tasks", iMetroService,
                        "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/PendingTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/ActiveTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/CurrentlyBlockedTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/RequestResponseStage/CompletedTasks"
                );
        VertXMetrics
                .addGraph("mutationState", graphSection, aggr, "200px", "100%", "Mutation Stage Tasks", iMetroService,
                        "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/PendingTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/ActiveTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/CurrentlyBlockedTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/MutationStage/CompletedTasks"
                );
        VertXMetrics
                .addGraph("counterStage", graphSection, aggr, "200px", "100%", "Counter Mutation Stage Tasks", iMetroService,
                        "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/PendingTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/ActiveTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/CurrentlyBlockedTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/CounterMutationStage/CompletedTasks"
                );
        VertXMetrics
                .addGraph("readRepairStage", graphSection, aggr, "200px", "100%", "Read Repair Stage Tasks", iMetroService,
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/PendingTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/ActiveTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/CurrentlyBlockedTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadRepairStage/CompletedTasks"
                );
        VertXMetrics
                .addGraph("readStage", graphSection, aggr, "200px", "100%", "Read Stage Tasks", iMetroService,
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/PendingTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/ActiveTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/CurrentlyBlockedTasks",
                        "/com/valbevan/fusionreactor/cassandra/tasks/ReadStage/CompletedTasks"
                );

        // Seven columns. The heading rows below use seven cells, and addToTable adds one name cell
        // plus six value cells in this same column order.
        final TableSectionBuilder tasks = pageBuilder.addTableSection("tasks", "Cassandra Task Stats");
        RowBuilder headerRow = tasks.addRow(new String[]{"Task Name", "Active", "Pending", "Currently Blocked", "Completed", "Total Blocked", "Pool Size"});
        headerRow.setRowClass("headbold");

        // Internal
        RowBuilder internalHeading = tasks.addRow(new String[]{"Internal Tasks", "", "", "", "", "", ""});
        // Marks the section heading with the same bold class as the header row.
        internalHeading.setRowClass("headbold");
        // The scope=* wildcard returns one ActiveTasks object name per internal pool. An empty
        // result leaves only the heading row for this group.
        Collection<String> internalPools = ijmxService
                .queryJMX("org.apache.cassandra.metrics:type=ThreadPools,path=internal,scope=*,name=ActiveTasks", null);
        // Group 1 captures the scope. For example,
        // "...path=internal,scope=MyPool,name=ActiveTasks" yields "MyPool". The unescaped dots
        // match any character, and matches() requires the whole name to fit.
        final Pattern internalPattern =
                Pattern.compile("org.apache.cassandra.metrics:type=ThreadPools,path=internal,scope=(.*),name=ActiveTasks");
        addToTable(tasks, internalPools, "internal", internalPattern);

        // Request
        RowBuilder requestHeading = tasks.addRow(new String[]{"Request Tasks", "", "", "", "", "", ""});
        requestHeading.setRowClass("headbold");
        // Same query as for the internal pools, but restricted to path=request.
        Collection<String> requestPools = ijmxService
                .queryJMX("org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=*,name=ActiveTasks", null);
        final Pattern requestPattern =
                Pattern.compile("org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=(.*),name=ActiveTasks");
        addToTable(tasks, requestPools, "request", requestPattern);

        // transport
        RowBuilder transportHeading = tasks.addRow(new String[]{"Transport Tasks", "", "", "", "", "", ""});
        transportHeading.setRowClass("headbold");
        // Same query again, restricted to path=transport; these rows come last in the table.
        Collection<String> transportPools = ijmxService
                .queryJMX("org.apache.cassandra.metrics:type=ThreadPools,path=transport,scope=*,name=ActiveTasks", null);
        final Pattern transportPattern =
                Pattern.compile("org.apache.cassandra.metrics:type=ThreadPools,path=transport,scope=(.*),name=ActiveTasks");
        addToTable(tasks, transportPools, "transport", transportPattern);

        // The finished page is serialized to JSON and stored as this command's output.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Adds one row per object name that fits the pattern. Any exception from an attribute read
     * propagates out of doCommand.
     */
    private void addToTable(TableSectionBuilder tableSectionBuilder, Collection<String> objectNames, String path, Pattern pattern) throws MalformedObjectNameException {
        for (String activeTasksName : objectNames) {
            final Matcher matcher = pattern.matcher(activeTasksName);
            // Names the pattern rejects are skipped, so they add no row at all.
            if (!matcher.matches())
                continue;

            final String scope = matcher.group(1);
            // A prefix shared by all six metric beans of the pool; each read below appends its own
            // name.
            final String objName = "org.apache.cassandra.metrics:type=ThreadPools,path=" + path + ",scope=" + scope + ",name=";

            RowBuilder rowBuilder = tableSectionBuilder.addRow();
            rowBuilder.addCell(scope);
            // ActiveTasks, PendingTasks and CompletedTasks are read from their "Value" attribute,
            // while both blocked-task beans are read from "Count".
            rowBuilder.addCell(ijmxService.getAttribute(objName + "ActiveTasks", "Value").toString());
            rowBuilder.addCell(ijmxService.getAttribute(objName + "PendingTasks", "Value").toString());
            rowBuilder.addCell(ijmxService.getAttribute(objName + "CurrentlyBlockedTasks", "Count").toString());
            rowBuilder.addCell(ijmxService.getAttribute(objName + "CompletedTasks", "Value").toString());
            rowBuilder.addCell(ijmxService.getAttribute(objName + "TotalBlockedTasks", "Count").toString());
            // The Pool Size column is filled from the MaxPoolSize bean.
            rowBuilder.addCell(ijmxService.getAttribute(objName + "MaxPoolSize", "Value").toString());
        }
    }

    @Override
    protected String getPageUrlId() {
        // The same id names the page in PageBuilder, in every aggregation link and in the TOC
        // link.
        return "cassTaskMetrics";
    }

    /* (non-Javadoc)
     * @see com.valbevan.fusionreactor.plugin.caps.IUxTocContributor#getTocContributions()
     */
    @Override
    public List<TOCElement> getTocContributions() {
        // Returns a single entry that links to this page, placed under the "metrics" position at
        // ordinal 3.
        final List<TOCElement> tocElements = new ArrayList<>();
        final TOCItem e = new TOCItem("Cassandra Task Metrics", false, Link.reactorTocCommand(getPageUrlId(), "metrics"), false);
        e.setPositionName("metrics");
        e.setPositionOrdinal(3);
        tocElements.add(e);
        return tocElements;
    }

    /**
     * Called by the component runtime to supply the mandatory JMX service.
     */
    protected void bindIjmxService(IJMXService ijmxService) {
        this.ijmxService = ijmxService;
    }

    protected void unbindIjmxService(IJMXService service) {
        // Clears the field only when the departing service is the one held, so a replacement bound
        // first is not lost.
        if (this.ijmxService == service)
            this.ijmxService = null;
    }

    /**
     * Called by the component runtime to supply the mandatory metric service passed to the graphs.
     */
    protected void bindIMetroService(IMetroService iMetroService) {
        this.iMetroService = iMetroService;
    }

    protected void unbindIMetroService(IMetroService service) {
        // Same identity check as for the JMX service, so only the held instance is cleared.
        if (this.iMetroService == service)
            this.iMetroService = null;
    }
}
