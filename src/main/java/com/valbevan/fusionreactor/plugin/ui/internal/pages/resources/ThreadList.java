/*
 * Builds the JSON for a "Threads" page that lists every thread reported by the JVM thread MXBean
 * as a sortable table row with state styling and per-thread action buttons. doCommand first
 * collects the deadlocked thread ids, then fills the table through dumpAllThreads, which joins
 * MXBean snapshots with live Thread objects and hands each one to dumpSingleThread. It then
 * applies the requested or default sort, adds a section listing threads that have an active master
 * transaction, and stores the page JSON. The profiler and JVMTI services are optional and dynamic,
 * so bind/unbind may swap them while a page renders.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.ThreadHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * This page will display the current list of threads within the application server.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ThreadList extends PageContributorImpl {

    /**
     * Headers and widths pair up by index, and the last header is blank.
     */
    private static final String[] HEADERS = new String[]{"Thread Id", "Group", "Name", "State", ""};
    private static final double[] WIDTHS = new double[]{10d, 20d, 45d, 20d, 15d};
    /**
     * Index 0 is the id of each row's stack-trace action and index 1 the id of the kill action.
     */
    private static final String[] ACTION_IDS = new String[]{"stack_trace", "Kill_thread"};

    /**
     * Mandatory, and only used to compute the deadlocked thread ids at the start of doCommand.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * Volatile because the dynamic policy lets bind and unbind run on another thread while
     * dumpSingleThread is reading these optional services.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IProfiler profiler;
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiThreadStatus debugThreadStatus;
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiFeatures debugFeatures;
    /**
     * Only read when the transaction-data section is serialized, to find each thread's active
     * master transaction.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;

    private static final String FUNCTIONS_JS = "/js/Functions.js";


    /**
     * Used both as the refresh target and in the "?p=threadList" URL the orderable table posts
     * back to, so a sort click reloads this same page.
     */
    protected String getPageUrlId() {
        return "threadList";
    }

    @Override
    public void doCommand() throws Exception {
        // Computed before any rows exist so that dumpSingleThread can mark each deadlocked row as
        // it is added.
        Set<Long> deadlockThreadIds = ThreadHelper.getDeadlockThreadIds(configuration);

        PageBuilder pageBuilder = new PageBuilder("listalljvmthreads", "Threads");
        pageBuilder.addJsSource(buildBundleResourceLink(FUNCTIONS_JS));

        TableSectionBuilder threadTable = pageBuilder.addTableSection("thread_table", "Active Threads", HEADERS, WIDTHS);
        threadTable.setShowHeader(false);
        // Rows are added in MXBean order here and reordered only by the sortTable call further
        // down.
        dumpAllThreads(deadlockThreadIds, threadTable);


        pageBuilder.addTopButton("traceAll", "Stack Trace All", Link.reactorCommand("traceThread"), IControl.Icon.alignLeft);
        pageBuilder.addSetHomePageButton();
        pageBuilder.addTopButton("tl_refresh", "Refresh", Link.reactorCommand(getPageUrlId()),
                IControl.Icon.reload, "Refresh Now");

        // The encoded order value carries both the direction and the column indexes, and the first
        // decoded index becomes the highlighted sort column.
        String order = (String) this.parameters.get("order_thread_table");
        if (order != null) {
            boolean ascending = TableSection.decodeAscending(order);
            threadTable.setAscending(ascending);

            int[] indexes = TableSection.decodeIndexes(order);
            threadTable.setOrderByColumn(indexes[0]);
            threadTable.sortTable(new GenericRowComparator(indexes, ascending, -1));
        } else {
            threadTable.setAscending(true);
            threadTable.setOrderByColumn(0);
            int[] indexes = new int[]{0, 0};
            threadTable.sortTable(new GenericRowComparator(indexes, true, -1));
        }
        // Set after sorting so the client knows the current sort state and where to send a new
        // order request.
        threadTable.setOrderable(true, "?p=" + getPageUrlId());

        // This section's JSON is produced by its overridden toJSONString when it is serialized, so
        // its thread snapshot is separate from, and later than, the table's.
        Section dataSection = getActiveTransactionSection();
        pageBuilder.addSection(dataSection);

        setPageString(pageBuilder.toJSONString());
    }

    private Section getActiveTransactionSection() {
        Section section = new Section("transaction-data", "transaction-data", "transaction-data") {
            @Override
            public String toJSONString() {
                // The MXBean snapshot carries ids but not Thread objects, which the transit lookup
                // needs, so the two snapshots are joined by id through threadMap.
                ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
                Set<Thread> threads = Thread.getAllStackTraces().keySet();

                Map<Long, Thread> threadMap = new HashMap<Long, Thread>();
                ArrayList<Long> runningThreads = new ArrayList<Long>();

                Map<String, Object> result = getJsonObject();

                for (Thread thread : threads) {
                    threadMap.put(thread.getId(), thread);
                }
                for (ThreadInfo threadInfo : threadInfos) {
                    // A thread that ended between the two snapshots has no map entry and is
                    // skipped rather than looked up.
                    Thread thread = threadMap.get(threadInfo.getThreadId());
                    if (thread != null) {
                        BaseTransaction txn = ThreadList.this.transit.getActiveMasterTransaction(thread);
                        if (txn != null) {
                            // The id added is the one from the transaction's own thread, and a
                            // transaction without a thread adds nothing.
                            Thread transThread = txn._getThread();
                            if (transThread != null) {
                                runningThreads.add(transThread.getId());
                            }
                        }
                    }
                }
                // Serializes as, for example, {"active":[12,57]} when threads 12 and 57 have
                // active master transactions, or an empty list when none do.
                result.put("active", runningThreads);
                return SerializeJson.serialize(result).toString();
            }
        };
        section.setShowHeader(false);
        return section;
    }

    @IgnoreJRERequirement
    private void dumpAllThreads(Set<Long> deadlockThreadIds, TableSectionBuilder threadTable) {

        // dumpAllThreads(true, true) also collects locked monitors and synchronizers.
        ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
        Set<Thread> threads = Thread.getAllStackTraces().keySet();

        Map<Long, Thread> threadMap = new HashMap<Long, Thread>();
        for (Thread thread : threads) {
            threadMap.put(thread.getId(), thread);
        }

        for (ThreadInfo threadInfo : threadInfos) {
            Thread thread = threadMap.get(threadInfo.getThreadId());
            // When the Thread object is present, its group, state and name are used.
            if (thread != null) {
                ThreadGroup group = thread.getThreadGroup();
                // A thread's group can be null, for instance once it has terminated, so "Unknown"
                // is shown instead.
                dumpSingleThread(deadlockThreadIds, group == null ? "Unknown" : group.getName(), thread.getId(), thread.getState(), thread.getName(),
                        threadTable);
            } else {
                // No live Thread matched this id, so the group is unknown and the state and name
                // come from the MXBean snapshot.
                dumpSingleThread(deadlockThreadIds, "Unknown", threadInfo.getThreadId(), threadInfo.getThreadState(), threadInfo.getThreadName(),
                        threadTable);
            }
        }
    }

    /**
     * Adds one row with cells for id, group, name and state, then actions for stack trace, kill,
     * profiling and pausing.
     */
    private void dumpSingleThread(Set<Long> deadlockThreadIds, String groupName, long id, Thread.State state, String name, TableSectionBuilder tsb) {
        // The optional services are read once, so an unbind between a null check and a call
        // cannot make the call hit null.
        IProfiler profiler = this.profiler;
        IJvmtiThreadStatus debugThreadStatus = this.debugThreadStatus;
        IJvmtiFeatures debugFeatures = this.debugFeatures;
        RowBuilder row = tsb.addRow();
        row.addCell(String.valueOf(id));
        row.addCell(groupName);

        Cell nameCell = row.addCell(name);
        // A thread under profiling gets a link to its profiler view next to its name.
        if (profiler != null && profiler.isProfilingThread(id)) {
            nameCell.addExtra(Link.reactorCommandHref("profileThread", "&view&tid=" + id, "Profiler", "frNavigate"));
        }

        // The deadlock check runs first, so membership overrides the real state. For example, a
        // BLOCKED thread in the deadlock set gets the "error" row, the ban icon and the text
        // "DEADLOCKED" instead of the blocked styling. RUNNABLE and NEW keep the play icon and
        // btn-runnable defaults.
        String stateString = state.toString();
        IControl.Icon icon = IControl.Icon.play;
        String btnClass = " btn-runnable";
        if (deadlockThreadIds.contains(id)) {
            row.setRowClass("error");
            icon = IControl.Icon.ban;
            btnClass = " btn-deadlock";
            stateString = "DEADLOCKED";
        } else if (state == Thread.State.BLOCKED) {
            row.setRowClass("warning");
            icon = IControl.Icon.stop;
            btnClass = " btn-blocked";
        } else if (state == Thread.State.TIMED_WAITING) {
            icon = IControl.Icon.clock;
            btnClass = " btn-timedwait";
        } else if (state == Thread.State.WAITING) {
            icon = IControl.Icon.pause;
            btnClass = " btn-wait";
        } else if (state == Thread.State.TERMINATED) {
            icon = IControl.Icon.play;
            btnClass = " btn-terminated";
        }

        // The cell text is HTML: an icon element whose class is the icon value, then the state
        // name.
        Cell stateCell = row.addCell("<i class='" + icon + "'></i>&nbsp;" + stateString);
        stateCell.setClassName(btnClass + " thread-state disabled");

        ButtonControl trace = new ButtonControl(ACTION_IDS[0], "Stack Trace",
                Link.reactorCommand("traceThread", "&id=" + id), IControl.Icon.alignLeft);
        trace.setShowLabel(false);
        row.addAction(trace);

        // The kill action is only offered to users at manager level or above, while stack traces
        // are offered to everyone.
        if (isUserSufficient(PageContributorImpl.UserLevel.manager)) {
            ButtonControl kill = new ButtonControl(ACTION_IDS[1], "Kill Thread",
                    Link.reactorCommand("killThread", "&mode=name&id=" + id), IControl.Icon.remove);
            kill.setShowLabel(false);
            row.addAction(kill);
        }

        // All three profiling variants share the action id "profile" plus the thread id. The start
        // and stop variants run as background commands that refresh the page afterwards.
        if (profiler != null) {
            if (profiler.isProfilingThread(id)) {
                ButtonControl stopProfile = new ButtonControl("profile" + id,
                        "Stop Profiling Thread",
                        Link.reactorCommand("profileThread", "&op=stop&tid=" + id),
                        IControl.Icon.stop,
                        "backgroundCmdAndRefresh");
                stopProfile.setBefore("spinDisableButton");
                stopProfile.setShowLabel(false);
                stopProfile.setClassNames(" btn-danger");
                row.addAction(stopProfile);
            } else {
                ButtonControl startProfile = new ButtonControl("profile" + id,
                        "Start Profiling Thread",
                        Link.reactorCommand("profileThread", "&op=start&tid=" + id),
                        IControl.Icon.clock,
                        "backgroundCmdAndRefresh");
                startProfile.setBefore("spinDisableButton");
                startProfile.setShowLabel(false);
                row.addAction(startProfile);
            }
        } else {
            // Without a profiler the button only routes to the profilerUnavailable command.
            ButtonControl profilerButton = new ButtonControl("profile" + id, "Start Profiling Thread",
                    Link.reactorCommand("profilerUnavailable"), IControl.Icon.stop);
            profilerButton.setShowLabel(false);
            row.addAction(profilerButton);
        }

        // The order of these branches matters. Missing debug features, or an agent that is not
        // installed, each yield a placeholder Pause button before the thread status is consulted.
        // If the features are present and installed but the status service is not bound, no debug
        // action is added at all.
        if (debugFeatures == null) {
            ButtonControl notAvailable = new ButtonControl("debug" + id, "Pause Thread", Link.reactorCommand("debugUnavailable"),
                    IControl.Icon.pause);
            notAvailable.setShowLabel(false);
            row.addAction(notAvailable);
        }

        else if (debugFeatures != null && !debugFeatures.isAgentInstaller()) {
            ButtonControl suspendThreadButton = new ButtonControl("debug" + id, "Pause Thread",
                    Link.reactorCommand("debugNotInstalled"), IControl.Icon.pause);
            suspendThreadButton.setShowLabel(false);
            row.addAction(suspendThreadButton);
        }

        else if (debugThreadStatus != null && debugThreadStatus.hasSuspendSupport()) {
            // A paused thread shows the Debug action whatever the user level, while pausing is
            // offered only to managers.
            if (debugThreadStatus.isPaused(id)) {
                ButtonControl debugThreadButton = new ButtonControl("debug" + id, "Debug",
                        Link.reactorCommand("debugDebugger", "&details&thread=" + id), IControl.Icon.bug);
                debugThreadButton.setShowLabel(false);
                debugThreadButton.setClassNames(" btn-warning");
                row.addAction(debugThreadButton);
            } else if (isUserSufficient(UserLevel.manager)) {
                ButtonControl suspendThreadButton = new ButtonControl("debug" + id, "Pause Thread",
                        Link.reactorCommand("debugSuspend", "&tid=" + id), IControl.Icon.pause, "backgroundCmdAndRefresh");
                suspendThreadButton.setShowLabel(false);
                // The pause button is still shown when this thread cannot be suspended, but it is
                // disabled.
                suspendThreadButton.setDisabled(!debugThreadStatus.canSuspendThread(id));
                row.addAction(suspendThreadButton);
            }
        }

        else if (debugThreadStatus != null && !debugThreadStatus.hasSuspendSupport()) {
            ButtonControl suspendThreadButton = new ButtonControl("debug" + id, "Pause Thread",
                    Link.reactorCommand("debugOutOfDate"), IControl.Icon.pause);
            suspendThreadButton.setShowLabel(false);
            row.addAction(suspendThreadButton);
        }
    }

    /**
     * Each unbind clears its field only when the instance being removed is the one currently held,
     * so a late unbind of a replaced service does not wipe out its replacement.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindProfiler(IProfiler profiler) {
        this.profiler = profiler;
    }

    protected void unbindProfiler(IProfiler profiler) {
        if (this.profiler == profiler) {
            this.profiler = null;
        }
    }

    protected void bindDebugThreadStatus(IJvmtiThreadStatus debugThreadStatus) {
        this.debugThreadStatus = debugThreadStatus;
    }

    protected void unbindDebugThreadStatus(IJvmtiThreadStatus status) {
        if (this.debugThreadStatus == status) {
            this.debugThreadStatus = null;
        }
    }

    protected void bindDebugFeatures(IJvmtiFeatures debugFeatures) {
        this.debugFeatures = debugFeatures;
    }

    protected void unbindDebugFeatures(IJvmtiFeatures features) {
        if (this.debugFeatures == features) {
            this.debugFeatures = null;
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
