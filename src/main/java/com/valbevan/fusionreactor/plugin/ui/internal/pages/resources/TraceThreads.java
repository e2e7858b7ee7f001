/*
 * Builds the stack-trace pages of the UI in three forms: one for every thread, one for the threads
 * running requests, and one for a single thread. Each page has a "Rich" tab of HTML sections and a
 * "Plain" tab holding a text dump. doCommand picks the form from the request parameters. Each
 * thread then passes through buildRich and buildPlain, called directly or through buildTraceThread
 * or dumpThreads, and the finished text dump is written to the "stacktrace" log. The bound transit
 * service links threads to their active requests. The optional profiler and JVMTI services may
 * unbind at any time, so each is read once into a local before use; they decide which profile and
 * pause buttons and links appear. The finished page is handed over as JSON through setPageString.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.BaseTransactionDateComparator;
import com.valbevan.fusionreactor.plugin.ui.helpers.ThreadHelper;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;
import com.valbevan.fusionreactor.toolkit.JvmtiHelper;
import com.valbevan.fusionreactor.toolkit.LongUtils;
import com.valbevan.fusionreactor.toolkit.thread.ExtendedThreadInfo;
import com.valbevan.fusionreactor.toolkit.thread.ThreadUtils;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/**
 * Registered as an immediate component that ignores configuration; the container supplies the
 * references below through the bind and unbind methods at the end of the class.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class TraceThreads extends PageContributorImpl {

    /**
     * Mandatory request-tracking service: it maps a Thread to its active master transaction and
     * answers the running-request query, and the page code uses it without a null check.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;
    /**
     * Mandatory configuration, handed to ThreadHelper at the start of each command to work out
     * which thread ids are deadlocked.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * Optional and dynamic, so it can turn null at any moment; users copy it to a local before
     * testing it. When it is absent, pause buttons and line links point to the debugUnavailable
     * command.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiFeatures debugFeatures;
    /**
     * Optional, dynamic profiler; when bound it supplies the profiling state, the profile details
     * and the tree table shown on the Profile tab.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile IProfiler profiler;
    /**
     * Optional, dynamic thread-status service; on the single-thread page it decides between a
     * Debug and a Pause Thread button and whether pausing is enabled.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiThreadStatus debugThreadStatus;

    @Override
    protected String getPageUrlId() {
        // This id is the command in every refresh link built here, and the lock-owner links in
        // traceThread use the same literal, so they open this page for another thread.
        return "traceThread";
    }

    /**
     * Generate a diagnostic string containing the thread and lock information for an individual thread
     *
     * @param threadInfo
     *            The Extended thread info object for the thread that will be output.
     * @return The thread description and dump of locks
     */
    private static String generateHeader(ExtendedThreadInfo threadInfo) {
        // Example: a thread "main" with id 1, BLOCKED on java.lang.Object@1b6d3586 held by
        // "worker" Id=5 and not in native code, gives "main" Id=1 BLOCKED on
        // java.lang.Object@1b6d3586 owned by "worker" Id=5, followed by a trailing space; a
        // RUNNABLE native thread ends in "RUNNABLE (in native)".
        String nativeFlag = "";
        if (threadInfo.threadInfo().isInNative()) {
            nativeFlag = "(in native)";
        }

        Thread.State threadState = threadInfo.threadInfo().getThreadState();
        String threadStateInformation = threadState.toString();
        // Lock details are added only for the three waiting states and only when a lock name
        // exists; the owner part also needs an owner name, so a thread waiting on an unowned
        // condition shows just "WAITING on <lock>".
        if (threadState == Thread.State.BLOCKED ||
                threadState == Thread.State.TIMED_WAITING ||
                threadState == Thread.State.WAITING) {
            if (threadInfo.threadInfo().getLockName() != null) {
                threadStateInformation += " on " + threadInfo.threadInfo().getLockName();
                if (threadInfo.threadInfo().getLockOwnerName() != null) {
                    threadStateInformation +=
                            " owned by \"" + threadInfo.threadInfo().getLockOwnerName() +
                                    "\" Id=" + threadInfo.threadInfo().getLockOwnerId();
                }
            }
        }

        // The state text already carries a trailing space, so nativeFlag follows it directly; with
        // no native flag the header simply ends in that space.
        String header = String.format("\"%s\" Id=%s %s%s",
                threadInfo.threadInfo().getThreadName(),
                threadInfo.threadInfo().getThreadId(),
                threadStateInformation + " ",
                nativeFlag);

        return header;
    }

    /**
     * Take a state and generate the HTML class name for the alert
     *
     * @param s
     *            the thread state
     * @param isDeadlocked
     *            true if deadlocked (overrides state)
     */
    private static String getClassForThreadState(Thread.State s, boolean isDeadlocked) {
        // Deadlock is tested first, so a deadlocked thread gets the deadlock style whatever its
        // state. Any state not listed, such as NEW, falls through to alert-info. Every result
        // starts with a space because callers append it to other class names, such as " left
        // code".
        if (isDeadlocked) {
            return " alert alert-deadlock";
        } else if (s == Thread.State.RUNNABLE) {
            return " alert alert-runnable";
        } else if (s == Thread.State.BLOCKED) {
            return " alert alert-blocked";
        } else if (s == Thread.State.WAITING) {
            return " alert alert-wait";
        } else if (s == Thread.State.TERMINATED) {
            return " alert alert-terminated";
        } else if (s == Thread.State.TIMED_WAITING) {
            return " alert alert-timedwait";
        }

        return " alert alert-info";
    }

    @Override
    public void doCommand() throws Exception {
        // Computed once, up front, and passed to every builder, so all views produced by one
        // request agree on which threads are deadlocked.
        Set<Long> deadlockThreadIds = ThreadHelper.getDeadlockThreadIds(configuration);

        // The parameters choose the page: "id" gives the single-thread page, "requests" the page
        // of threads serving requests, and neither gives a dump of all threads; "id" wins when
        // both are present.
        if (parameters.containsKey("id")) {
            doSingle(deadlockThreadIds);
            return;
        }

        if (parameters.containsKey("requests")) {
            traceRequests(deadlockThreadIds);
            return;
        }

        PageBuilder pageBuilder = new PageBuilder("trace_thread_all", "Stack Trace All Threads");

        // The Rich tab receives per-thread HTML sections, while the Plain tab receives one
        // preformatted text block built up alongside them.
        TabSectionBuilder tabs = pageBuilder.addTabSection("_Tabs", "");
        TabPage rich = new TabPage("_rich", "Rich");
        TabPage plain = new TabPage("_plain", "Plain");
        tabs.addTabPage(rich);
        tabs.addTabPage(plain);

        // stringbuilder to store the plain version
        StringBuilder plainBuilder = new StringBuilder();

        // collect all the threads
        ExtendedThreadInfo[] allThreads = getAllThreads();

        // build the stack trace
        int threadsFound = dumpThreads(deadlockThreadIds,
                allThreads, rich, plainBuilder);

        // add a refresh button
        pageBuilder.addTopButton("refresh_now", "Refresh", Link.reactorCommand(getPageUrlId()), IControl.Icon.reload);

        // add the plain version
        CustomSection cs = new CustomSection("_dump_code_trace", "trace");
        // The element id set here matches the argument given to the selectAll event, which is how
        // the Select All button targets this block of text.
        cs.addValue("content", plainBuilder.toString());
        cs.addValue("class", " left");
        cs.addValue("id", "_dump_code_trace_pre");
        ButtonControl selectAllCode = new ButtonControl("_select_all_code", "Select All", "");
        selectAllCode.setEventFunction("selectAll", new String[]{
                "_dump_code_trace_pre",
        });
        cs.addTopControl(selectAllCode);
        if (threadsFound >= 0) {
            plain.addSection(cs);
        }

        // The same snapshot array feeds the transaction-data section, so it reports active
        // requests only for threads that were present when the dump was taken.
        Section dataSection = getActiveTransactionSection(allThreads);
        pageBuilder.addSection(dataSection);

        // Serializing the page calls each section's toJSONString, which is the moment the
        // transaction-data section below works out its content.
        setPageString(pageBuilder.toJSONString());
    }

    @IgnoreJRERequirement
    private ExtendedThreadInfo[] getAllThreads() {
        // One snapshot of all threads, returned as an array; callers hand it to more than one
        // builder, so each view describes the same set of threads.
        Collection<ExtendedThreadInfo> allThreads = ThreadUtils.getAllThreads();
        return allThreads.toArray(new ExtendedThreadInfo[allThreads.size()]);
    }

    private Section getActiveTransactionSection(final ExtendedThreadInfo[] threadInfos) {
        // The anonymous subclass defers its work to serialization: every toJSONString call
        // rebuilds the list from the threads alive at that moment, not at construction.
        Section section = new Section("transaction-data", "transaction-data", "transaction-data") {
            @Override
            public String toJSONString() {
                // Snapshot ids are mapped back to live Thread objects through
                // Thread.getAllStackTraces, because the transit lookup takes a Thread; a thread
                // that has ended since the snapshot is missing from the map, gives null and is
                // skipped.
                Map<Long, Thread> threadMap = new HashMap<>();
                Set<Thread> threads = Thread.getAllStackTraces().keySet();
                ArrayList<Long> runningThreads = new ArrayList<>();
                Map<String, Object> result = getJsonObject();
                for (Thread thread : threads) {
                    threadMap.put(thread.getId(), thread);
                }

                for (ExtendedThreadInfo info : threadInfos) {
                    Thread thread = threadMap.get(info.getThreadId());
                    // Looked up once, so a request that ends meanwhile cannot make a second lookup
                    // return null.
                    BaseTransaction transaction = thread == null ? null : transit.getActiveMasterTransaction(thread);
                    if (transaction != null) {
                        Thread transThread = transaction._getThread();
                        // The id recorded is that of the thread stored on the transaction; they
                        // are emitted under "active" in snapshot order, e.g. [12, 47] when threads
                        // 12 and 47 are serving requests.
                        runningThreads.add(transThread.getId());
                    }
                }

                result.put("active", runningThreads);
                return SerializeJson.serialize(result).toString();
            }
        };

        // The section carries data only, so its header is hidden.
        section.setShowHeader(false);

        return section;
    }

    @IgnoreJRERequirement
    private void traceRequests(Set<Long> deadlockThreadIds) {
        // call the transit api to get all running requests and order by start time
        short flags = 13;

        // Flavor is optional. When it is null the query runs without it, the title gets no suffix
        // and the refresh link leaves it out. The refresh link always keeps requests=true, so
        // refreshing stays on this page.
        String flavor = (String) parameters.get("flavor");
        // Results come back ordered by BaseTransactionDateComparator, built with false; the flags
        // value and a null last argument are passed as given.
        List<BaseTransaction> transactions = transit.query(flavor,
                flags,
                new BaseTransactionDateComparator(false),
                null);

        PageBuilder pageBuilder = new PageBuilder("stack_trace", "Stack Trace ALL" + (flavor == null ? "" : ": " + TransitHelper.flavorForDisplay(flavor)));
        pageBuilder.addTopButton("refresh_now", "Refresh", Link.reactorCommand(getPageUrlId(), "&requests=true" + (flavor == null ? "" : "&flavor=" + flavor)), IControl.Icon.reload);

        // An empty result still gets the tab section below, but the Plain section and its Select
        // All button are added only when there were transactions.
        if (transactions.isEmpty()) {
            // there is nothing to do, inform the user
            pageBuilder.addTextSection("There are currently no running requests.", " center alert alert-info");
        }

        TabSectionBuilder tabs = pageBuilder.addTabSection("_Tabs", "");
        TabPage rich = new TabPage("_rich", "Rich");
        TabPage plain = new TabPage("_plain", "Plain");
        tabs.addTabPage(rich);
        tabs.addTabPage(plain);

        // stringbuilder to store the plain version
        StringBuilder plainBuilder = new StringBuilder();

        // This Profile tab is passed to buildTraceThread, which may add profile sections to it,
        // but it is not added to the tab section here.
        TabPage profile = new TabPage("_profile", "Profile");

        // ids collects thread ids for one batched ThreadMXBean call, and threadToTxn maps each id
        // back to its transaction; a later transaction on the same thread replaces an earlier one
        // in the map.
        List<Long> ids = new ArrayList<Long>();
        Map<Long, BaseTransaction> threadToTxn = new HashMap<Long, BaseTransaction>();

        for (BaseTransaction transaction : transactions) {
            Thread thread = transaction._getThread();
            // A transaction with no attached thread has nothing to trace and is left out of both
            // collections.
            if (thread != null) {
                ids.add(thread.getId());
                threadToTxn.put(thread.getId(), transaction);
            }
        }
        // Both true arguments ask for locked monitors and ownable synchronizers, which buildPlain
        // and traceThread print; the standard API returns a null entry for any id whose thread is
        // no longer alive.
        ThreadInfo[] infos = ManagementFactory.getThreadMXBean().getThreadInfo(LongUtils.toArray(ids), true, true);

        if (infos != null) {
            for (ThreadInfo info : infos) {
                // threads that have ended in the meantime have no info
                if (info == null) {
                    continue;
                }

                // Every id came from threadToTxn, so this lookup should succeed; the null check
                // keeps a missing entry from breaking the page.
                BaseTransaction transaction = threadToTxn.get(info.getThreadId());

                if (transaction == null) {
                    continue;
                }

                // Pairs the Thread stored on the transaction with its ThreadInfo, so the rich,
                // plain and profile builders all see the same thread data.
                ExtendedThreadInfo threadInfo = new ExtendedThreadInfo(transaction._getThread(), info);
                buildTraceThread(deadlockThreadIds, threadInfo, rich, plainBuilder, profile, transaction, pageBuilder);
            }
        }

        // lets log the stack here - context of this request is usr - so will come from there
        logStackTraceNow("User", plainBuilder.toString());

        // add the plain version
        CustomSection cs = new CustomSection("_dump_code_trace", "trace");
        // The same text that was just logged becomes the Plain tab's content.
        cs.addValue("content", plainBuilder.toString());
        cs.addValue("class", " left");
        cs.addValue("id", "_dump_code_trace_pre");
        ButtonControl selectAllCode = new ButtonControl("_select_all_code", "Select All", "");
        selectAllCode.setEventFunction("selectAll", new String[]{
                "_dump_code_trace_pre",
        });

        // Select All and the Plain section are attached only when there was at least one request,
        // matching the empty-result message above.
        if (!transactions.isEmpty()) {
            cs.addTopControl(selectAllCode);
            plain.addSection(cs);
        }
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Adds two sections per thread to the Rich tab: a styled header line, then a column layout
     * with the property table on the left and the linked trace on the right. Any Throwable is
     * caught so that one bad thread cannot stop the page. Sections added before the failure stay,
     * an error notice pointing to the Plain tab is appended, and a failure while adding that
     * notice is ignored.
     */
    private void buildRich(
            Set<Long> deadlockThreadIds,
            ExtendedThreadInfo threadInfo,
            TabPage rich, BaseTransaction transaction) {
        try {
            // One timestamp per thread, shown as the Trace Time row of the property table.
            Date now = new Date();

            // add a header for this thread
            StringBuilder header = new StringBuilder(generateTMIHeader(threadInfo));

            // A deadlock is marked twice: as bold text appended to the header here, and as the
            // deadlock alert class below, which overrides the style for the thread's state.
            if (deadlockThreadIds.contains(threadInfo.threadInfo().getThreadId())) {
                header.append(" <b>DEADLOCKED</b>");
            }

            // Section ids begin with the thread id, e.g. "26_text" and "26_cols", which keeps them
            // distinct when a page holds many threads.
            CustomSection cs = new CustomSection(threadInfo.threadInfo().getThreadId() + "_text", "text");
            cs.addValue("content", header);
            cs.addValue("class",
                    " left code" + getClassForThreadState(threadInfo.threadInfo().getThreadState(), deadlockThreadIds.contains(threadInfo.threadInfo().getThreadId())));
            rich.addSection(cs);

            // add columns for rich layout
            ColumnSection columns = new ColumnSection(threadInfo.threadInfo().getThreadId() + "_cols", "cols");
            columns.setShowHeader(false);
            // A ratio of 4 is passed to the column layout holding the table and the trace.
            columns.setRatio(4);

            // add the table of data on the left
            columns.addLeftSection(buildTableForThread(deadlockThreadIds, now, threadInfo, transaction));

            // add the feature rich stack trace on the right
            columns.addRightSection(traceThread(threadInfo.threadInfo().getThreadId(), threadInfo));

            rich.addSection(columns);
        } catch (Throwable t) {
            try {
                // The id is read again inside the handler because the failing step may have come
                // before any local values were kept.
                long id = threadInfo.threadInfo().getThreadId();
                rich.addSection(new TextSection(id + "_trace_error", "An error occured and we have been unable to display this view of the Thread - \""
                        + threadInfo.threadInfo().getThreadName() + "\" (Id= " + id + ")</br>" +
                        "Please check the 'Plain' tab for the complete trace.", "", " center alert alert-error"));
            } catch (Throwable e) {
            }
        }
    }

    @IgnoreJRERequirement
    private void buildPlain(StringBuilder plain, ExtendedThreadInfo threadInfo) {
        // Appends one thread as text: a header line, a state line, one "at" line per frame with
        // lock notes, then any locked ownable synchronizers and a blank line. It only appends, so
        // the caller owns the builder and the order of threads.
        try {
            StackTraceElement[] stackTrace = threadInfo.getStackTrace();
            String header = generateHeader(threadInfo);
            plain.append(header + "\n");
            plain.append("   java.lang.Thread.State: " + threadInfo.threadInfo().getThreadState().toString() + "\n");
            for (int i = 0; i < stackTrace.length; i++) {
                StackTraceElement ste = stackTrace[i];
                plain.append("        at ").append(ste.toString());
                plain.append('\n');

                // The blocked or waiting note goes only after the top frame, where the thread is
                // stopped; RUNNABLE and the other states print nothing even when lock info exists.
                if (i == 0 && threadInfo.threadInfo().getLockInfo() != null) {
                    Thread.State ts = threadInfo.threadInfo().getThreadState();
                    switch (ts) {
                        // For BLOCKED the owner name is appended as returned, so when no owner is
                        // known the text reads owned by "null".
                        case BLOCKED:
                            plain.append("        - waiting to lock ")
                                    .append(threadInfo.threadInfo().getLockInfo().toString());
                            plain.append(" owned by \"")
                                    .append(threadInfo.threadInfo().getLockOwnerName())
                                    .append("\"");
                            plain.append('\n');
                            break;
                        case WAITING:
                            plain.append("        - waiting on ")
                                    .append(threadInfo.threadInfo().getLockInfo().toString());
                            plain.append('\n');
                            break;
                        case TIMED_WAITING:
                            plain.append("        - waiting on ")
                                    .append(threadInfo.threadInfo().getLockInfo().toString());
                            plain.append('\n');
                            break;
                        default:
                            break;
                    }
                }

                // Each monitor is printed under the frame whose index equals its locked stack
                // depth, so a monitor at depth 2 appears after the third "at" line; the full
                // monitor list is scanned once per frame.
                for (MonitorInfo mi : threadInfo.threadInfo().getLockedMonitors()) {
                    if (mi.getLockedStackDepth() == i) {
                        plain.append("        - locked ").append(mi);
                        plain.append('\n');
                    }
                }
            }
            plain.append("\n");

            LockInfo[] lockedSynchronizers = threadInfo.threadInfo().getLockedSynchronizers();
            // Each synchronizer prints as its class name plus its identity hash in hex; a hash of
            // 255 becomes <0xff>.
            if (lockedSynchronizers.length > 0) {
                plain.append("   Locked ownable synchronizers: \n");
                for (LockInfo lock : lockedSynchronizers) {
                    plain.append("        - " + lock.getClassName() + " <0x" + Integer.toHexString(lock.getIdentityHashCode()) + ">\n");
                }
            }

            plain.append('\n');
        } catch (Throwable t) {
            try {
                // Text appended before the failure stays in the builder, so this line marks where
                // the trace of this thread breaks off.
                plain.append("\n        ERROR: Something went wrong, this trace may be incomplete.. \n");
            } catch (Throwable e) {
            }
        }
    }

    @IgnoreJRERequirement
    private void doSingle(Set<Long> deadlockThreadIds) {
        // The id parameter must be a decimal thread id: it is parsed with Long.parseLong several
        // times below, and anything else throws NumberFormatException.
        String id = (String) parameters.get("id");
        PageBuilder pageBuilder = new PageBuilder("trace_thread", "Stack Trace");

        Thread thread = ThreadHelper.findThreadById(id);
        // Asks for this one id with monitors and synchronizers. Entry 0 is null when the thread
        // has ended, which, like a missing Thread, leads to the not-found message at the end.
        ThreadInfo ti = ManagementFactory.getThreadMXBean().getThreadInfo(new long[]{
                Long.parseLong(id)
        }, true, true)[0];

        if (thread != null && ti != null) {
            ExtendedThreadInfo threadInfo = new ExtendedThreadInfo(thread, ti);
            // The optional services are read once, so an unbind between a null check and a call
            // cannot make the call hit null.
            IProfiler profiler = this.profiler;
            IJvmtiFeatures debugFeatures = this.debugFeatures;
            IJvmtiThreadStatus debugThreadStatus = this.debugThreadStatus;

            // Profile button: a red Stop Profiling when this thread is already being profiled,
            // otherwise Profile; both run their command in the background and refresh. With no
            // profiler, the button links to the profilerUnavailable command.
            if (profiler != null) {
                if (profiler.isProfilingThread(Long.parseLong(id))) {
                    ButtonControl stopProfile = pageBuilder.addTopButton("profile" + id, "Stop Profiling", Link.reactorCommand("profileThread", "&op=stop&tid=" + id), IControl.Icon.stop);
                    stopProfile.setClassNames(" btn-danger");
                    stopProfile.setEventFunction("backgroundCmdAndRefresh", Link.reactorCommand("profileThread", "&op=stop&tid=" + id));
                } else {
                    ButtonControl startProfile = pageBuilder.addTopButton("profile" + id, "Profile", Link.reactorCommand("profileThread", "&op=start&tid=" + id), IControl.Icon.clock);
                    startProfile.setEventFunction("backgroundCmdAndRefresh", Link.reactorCommand("profileThread", "&op=start&tid=" + id));
                }
            } else {
                pageBuilder.addTopButton("profile" + id, "Profile", Link.reactorCommand("profilerUnavailable"), IControl.Icon.stop);
            }

            // Pause button, first match wins. No features service gives debugUnavailable, and
            // isAgentInstaller being false gives debugNotInstalled. A status service with suspend
            // support gives Debug for a paused thread, or Pause Thread for instance administrators
            // only. A status service without suspend support gives debugOutOfDate. Features
            // installed with no status service add no button.
            if (debugFeatures == null) {
                pageBuilder.addTopButton("debug" + id, "Pause Thread", Link.reactorCommand("debugUnavailable"), IControl.Icon.pause);
            } else if (debugFeatures != null && !debugFeatures.isAgentInstaller()) {
                pageBuilder.addTopButton("debug" + id, "Pause Thread", Link.reactorCommand("debugNotInstalled"), IControl.Icon.pause);
            } else if (debugThreadStatus != null && debugThreadStatus.hasSuspendSupport()) {
                long threadId = Long.parseLong(id);
                if (debugThreadStatus.isPaused(threadId)) {
                    IControl debugThreadButton = new ButtonControl("debug" + id, "Debug", Link.reactorCommand("debugDebugger", "&details&thread=" + id), IControl.Icon.bug);
                    debugThreadButton.setClassNames(" btn-warning");
                    pageBuilder.addTopControl(debugThreadButton);
                } else if (isUserSufficient(Role.InstanceAdministrator)) { // Do not display button if user has no permission
                    ButtonControl suspendThreadButton = pageBuilder.addTopButton("debug" + id, "Pause Thread", Link.reactorCommand("debugSuspend", "&tid=" + id), IControl.Icon.pause);
                    suspendThreadButton.setEventFunction("backgroundCmdAndRefresh", Link.reactorCommand("debugSuspend", "&tid=" + id));
                    // Pause Thread is still shown but disabled when the status service reports
                    // that this thread cannot be suspended.
                    suspendThreadButton.setDisabled(!debugThreadStatus.canSuspendThread(threadId));
                }
            } else if (debugThreadStatus != null && !debugThreadStatus.hasSuspendSupport()) {
                pageBuilder.addTopButton("debug" + id, "Pause Thread", Link.reactorCommand("debugOutOfDate"), IControl.Icon.pause);
            }

            // Kill Thread appears only for users with the Administrator role and targets the
            // thread by the same id.
            if (isUserSufficient(Role.Administrator)) {
                pageBuilder.addTopButton("kill_thread", "Kill Thread", Link.reactorCommand("killThread", "&mode=name&id=" + id), IControl.Icon.remove);
            }

            ButtonControl refresh = pageBuilder.addTopButton("refresh_now", "Refresh", Link.reactorCommand(getPageUrlId(), "&id=" + id), IControl.Icon.reload);

            // The request now on the thread decides the refresh target and whether the page warns
            // that the request has changed.
            BaseTransaction activeMasterTransaction = transit.getActiveMasterTransaction(thread);

            if (activeMasterTransaction != null) {
                // A "transaction" parameter means the page was opened for one request. If the
                // thread now runs a request with a different id, the warning shows and the refresh
                // keeps the original id. Without the parameter, the refresh records the current
                // request's id, so a later refresh can detect a change. The value must parse as a
                // long.
                if (parameters.containsKey("transaction")) {
                    long tid = Long.valueOf((String) parameters.get("transaction"));

                    if (activeMasterTransaction.getTransactionId() != tid) {
                        pageBuilder.addTextSection("The request that was on this thread has finished!<br/>" +
                                "These are the details of the new request on this thread.", " alert alert-warn center");
                    }

                    refresh.setEventFunction("doCommand", Link.reactorCommand(getPageUrlId(), "&transaction=" + parameters.get("transaction") + "&id=" + id));
                } else {
                    refresh.setEventFunction("doCommand", Link.reactorCommand(getPageUrlId(), "&transaction=" + activeMasterTransaction.getTransactionId() + "&id=" + id));
                }
            }

            // The thread no longer runs any request although one was named in the link, so the
            // same warning is shown and the named id is carried forward.
            if (activeMasterTransaction == null && parameters.containsKey("transaction")) {
                pageBuilder.addTextSection("The request that was on this thread has finished!<br/>" +
                        "These are the details of the new request on this thread.", " alert alert-warn center");
                refresh.setEventFunction("doCommand", Link.reactorCommand(getPageUrlId(), "&transaction=" + parameters.get("transaction") + "&id=" + id));
            }

            refresh.setEventFunction("customRefreshFunction");

            TabSectionBuilder tabs = pageBuilder.addTabSection("_Tabs", "");
            TabPage rich = new TabPage("_rich", "Rich");
            TabPage plain = new TabPage("_plain", "Plain");
            // The Profile tab is always created, but it joins the tab section only when the
            // profiler holds a profile for this thread, that is an id other than -1.
            TabPage profile = new TabPage("_profile", "Profile");

            tabs.addTabPage(rich);
            tabs.addTabPage(plain);

            // stringbuilder to store the plain version
            StringBuilder plainBuilder = new StringBuilder();

            if (profiler != null && threadInfo != null && profiler.getProfileIdForThread(threadInfo.getThreadId()) != -1) {
                tabs.addTabPage(profile);
            }
            // activeMasterTransaction may be null here; the property table then leaves out its
            // request rows.
            buildTraceThread(deadlockThreadIds, threadInfo, rich, plainBuilder, profile, activeMasterTransaction, pageBuilder);

            String plainStackTrace = plainBuilder.toString();
            // Viewing a single thread also writes its plain trace to the stacktrace log, with
            // "User" as the source.
            logStackTraceNow("User", plainStackTrace);

            // add the plain version
            CustomSection cs = new CustomSection("_dump_code_trace", "trace");
            // This section is added to the Profile tab after buildTraceThread has filled it, so it
            // follows the profile table and tree.
            CustomSection customSection = new CustomSection("profile", "profile");
            profile.addSection(customSection);
            cs.addValue("content", plainStackTrace);
            cs.addValue("class", " left");
            cs.addValue("id", "_dump_code_trace_pre");
            ButtonControl selectAllCode = new ButtonControl("_select_all_code", "Select All", "");
            selectAllCode.setEventFunction("selectAll", new String[]{"_dump_code_trace_pre",});
            cs.addTopControl(selectAllCode);
            plain.addSection(cs);
            setPageString(pageBuilder.toJSONString());
        } else {
            // Reached when either the Thread or its ThreadInfo is missing; the requested id is
            // echoed in the message.
            pageBuilder.addTextSection("Unable to find thread for id: " + id + "<br/>The thread might have already completed, or died.", " alert alert-info center");
            setPageString(pageBuilder.toJSONString());
        }
    }

    void buildTraceThread(
            Set<Long> deadlockThreadIds,
            ExtendedThreadInfo threadInfo,
            TabPage rich,
            StringBuilder plain, TabPage profile, BaseTransaction transaction, PageBuilder pageBuilder) {
        // add a header for this thread
        buildRich(deadlockThreadIds, threadInfo, rich, transaction);

        // add the plain stack trace
        buildPlain(plain, threadInfo);

        // Copied once, because an unbind between the null check and the call would otherwise leave
        // the call hitting null.
        IProfiler profiler = this.profiler;
        if (profiler != null) {

            // -1 means the profiler holds no profile for this thread, so nothing is added to the
            // Profile tab.
            if (profiler.getProfileIdForThread(threadInfo.getThreadId()) != -1) {
                buildProfile(threadInfo, pageBuilder, transaction, profile, plain);
            }
        }
    }

    public void buildProfile(ExtendedThreadInfo threadInfo, PageBuilder pageBuilder,
                             BaseTransaction transaction, TabPage profile, StringBuilder plain) {

        // Checked again because this method is public and can be reached without the check in
        // buildTraceThread; the profiler is read once, as it can be unbound at any moment.
        IProfiler profiler = this.profiler;
        if (profiler != null && profiler.getProfileIdForThread(threadInfo.getThreadId()) != -1) {

            // The details map is read by key: "start" and "end" become Dates as epoch
            // milliseconds, "duration" is divided by 1,000,000 and labelled ms, and "samples" is
            // shown as stored. start, end and duration must be present and numeric, or
            // Long.valueOf throws.
            Map<String, String> profileDetails = profiler.getProfileDetails(threadInfo.getThreadId());
            TableSection section = new TableSection("", "");
            TableSectionBuilder tableSectionBuilder = new TableSectionBuilder(section);

            tableSectionBuilder.addRow(new String[]{"Profiling Started: ", Formatter.formatDataTime(new Date(Long.valueOf(profileDetails.get("start"))))});

            // The heading names the thread by id and the name of its live Thread object.
            profile.setHeading("Profiling Thread : " + threadInfo.getThreadId() + " / " + threadInfo.getThread().getName());
            tableSectionBuilder.addRow(new String[]{"Profiling End: ", Formatter.formatDataTime(new Date(Long.valueOf(profileDetails.get("end"))))});
            // Example: a stored duration of 2,500,000,000 becomes 2500 before being passed to
            // Formatter.addCommas.
            tableSectionBuilder.addRow(new String[]{"Duration (ms)", Formatter.addCommas(String.valueOf((Long.valueOf(profileDetails.get("duration")) / 1000000)))}, "thin");
            // The state is read live, so a profile that is still collecting shows Profiling, and a
            // stopped one shows Finished.
            tableSectionBuilder.addRow(new String[]{"State", profiler.isProfilingThread(threadInfo.getThreadId()) ? "Profiling" : "Finished"}, "thin");
            tableSectionBuilder.addRow(new String[]{"Samples", profileDetails.get("samples")}, "thin");
            // Shown in hex and decimal; id 26 gives "0x1a (26)".
            tableSectionBuilder.addRow(new String[]{"Thread Id", "0x" + Long.toHexString(threadInfo.getThreadId()) + " (" + threadInfo.getThreadId() + ")"}, "thin");
            tableSectionBuilder.addRow(new String[]{"Thread Name", threadInfo.getThread().getName()}, "thin");

            ColumnSection columnSection = new ColumnSection("_left_right_split", "");
            columnSection.setShowHeader(false);
            // Only a left section is added, with a ratio of 1.
            columnSection.setRatio(1);
            columnSection.addLeftSection(tableSectionBuilder.getSection());

            profile.addSection(columnSection);

            // The InstanceAdministrator check is passed to the profiler's tree table as a flag; it
            // is the same role test that gates the class and method links in traceThread.
            boolean showDecompileLink = isUserSufficient(Role.InstanceAdministrator);

            // The tree table is cast to Section, so the profiler must return one, or a
            // ClassCastException results.
            profile.addSection((Section) profiler.getTreeTable(threadInfo.getThreadId(), showDecompileLink));
        }
    }

    public synchronized String getCompleteStackTrace() {
        // Takes a fresh snapshot of all threads and renders each in the plain format only, with no
        // rich sections.
        ExtendedThreadInfo[] allThreadInfo = getAllThreads();
        return getTraceFromThreadInfo(allThreadInfo);
    }


    private String getTraceFromThreadInfo(ExtendedThreadInfo[] allThreadInfo) {
        // 4096 is only the starting capacity; the builder grows as the dump needs.
        final StringBuilder dump = new StringBuilder(4096);

        for (ExtendedThreadInfo info : allThreadInfo) {
            buildPlain(dump, info);
        }

        return dump.toString();
    }

    public synchronized void logStackTraceNow(String source) {
        // Builds the full plain dump and logs it in one call; the nested synchronized call is
        // allowed because the lock on this instance is reentrant.
        logStackTraceNow(source, getCompleteStackTrace());
    }

    public synchronized void logStackTraceNow(String source, String dump) {

        // Writes two entries to the "stacktrace" log: a line with the current epoch milliseconds,
        // the source and a fixed notice, then the dump itself. Every logging method here locks
        // this instance, so two callers going through them cannot interleave their pairs.
        FRAPI.getInstance().log("stacktrace",
                null,
                System.currentTimeMillis() + " " + source + " " + "Requested Thread Stack Trace follows:");
        FRAPI.getInstance().log("stacktrace", null, dump);
    }

    @IgnoreJRERequirement
    private Section traceThread(long id, ExtendedThreadInfo threadInfo) {
        // Builds the HTML trace of one thread: each frame as class.method(file:line), then lock
        // and synchronizer notes. A notice section is returned instead when the thread has no
        // frames.
        boolean isFirst = true;
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();

        if (stackTrace == null || stackTrace.length == 0) {
            return new TextSection(id + "_no_trace__", "Unable to collect stack trace for this thread.", "", " center alert alert-info");
        }

        StringBuilder frameTrace = new StringBuilder();
        // counter numbers the link index of every entry. It is 0 for the first frame and also
        // advances for each waiting-on, locked-monitor and synchronizer entry; with a waiting-on
        // note after the top frame, the second frame gets index 2.
        int counter = -1;
        for (int level = 0; level < stackTrace.length; level++) {
            counter++;
            StackTraceElement frame = stackTrace[level];
            int ln = frame.getLineNumber();

            // class name breakpoint set
            frameTrace.append("<span class='traceClass'>");
            // Class and method names become command links carrying the class, method, file, line
            // and index only for InstanceAdministrator users; others get plain text. Method names
            // are HTML-escaped either way.
            if (isUserSufficient(Role.InstanceAdministrator)) {
                frameTrace.append("<a class='decompileLink' href='").append(Link.reactorCommand("decompile", "&classname=" + frame.getClassName() + "&lineNo=" + ln)).append("&filename=").append(frame.getFileName()).append("&advanceModal=true&index=").append(counter).append("'>").append(frame.getClassName()).append("</a>");
            } else {
                frameTrace.append(frame.getClassName());
            }
            frameTrace.append("</span>.<span class='traceMethod'>");

            // method breakpoint set
            if (isUserSufficient(Role.InstanceAdministrator)) {
                frameTrace.append("<a class='decompileLink' href='")
                        .append(Link.reactorCommand("decompile", "&classname=" + frame.getClassName() + "&method=" + Formatter.htmlEscape(frame.getMethodName()) + "&advanceModal=true&lineNo=" + ln + "&filename=" + frame.getFileName())).append("&index=").append(counter).append("'>").append(Formatter.htmlEscape(frame.getMethodName())).append("</a>");
            } else {
                frameTrace.append(Formatter.htmlEscape(frame.getMethodName()));
            }

            frameTrace.append("</span>");

            // Native frames show "Native Method" in place of file and line, and never get a line
            // link.
            if (frame.isNativeMethod()) {
                frameTrace.append("(<span class='traceFile'>Native Method</span>)");
            } else {
                frameTrace.append("(");

                String filename = frame.getFileName();
                boolean addedLink = false;
                // A line link needs a file name, a positive line number and the
                // InstanceAdministrator role; addedLink records this so the closing tag is written
                // only when the opening tag was.
                if (filename != null &&
                        ln > 0 && isUserSufficient(Role.InstanceAdministrator)) {
                    addedLink = true;
                    // When JvmtiHelper returns a function name for the class, the line link also
                    // carries cf_filename and cf_function_name.
                    String cfFunction = JvmtiHelper.getCFFunctionFromClassname(frame.getClassName());
                    String debugUrl = Link.reactorCommand("debugNewTrigger",
                            "&trigger=line&line_file=" + filename +
                                    "&line_no=" + ln +
                                    "&method_name=" + frame.getClassName() + "." + Formatter.htmlEscape(frame.getMethodName()) +
                                    (cfFunction != null ? "&cf_filename=" + filename + "&cf_function_name=" + cfFunction : ""));

                    String linkClass = "useHistory";
                    IJvmtiFeatures jvmti = debugFeatures;
                    // Without the JVMTI features service, the line link points to debugUnavailable
                    // and uses the class frNavigate in place of useHistory.
                    if (jvmti == null) {
                        debugUrl = Link.reactorCommand("debugUnavailable");
                        linkClass = "frNavigate";
                    }

                    frameTrace.append("<a class='");
                    frameTrace.append(linkClass);
                    frameTrace.append("' href='");
                    frameTrace.append(debugUrl);
                    frameTrace.append("'>");
                }

                frameTrace.append("<span class='traceFile'>");
                if (filename == null) {
                    frameTrace.append("Unknown Source");
                } else {
                    frameTrace.append(frame.getFileName());
                }
                frameTrace.append("</span>");
                // Line numbers of 0 or less are left out, so a frame shows "Foo.java" rather than
                // "Foo.java:-1".
                if (ln > 0) {
                    frameTrace.append(":<span class='traceLine'>").append(ln).append("</span>");
                }

                if (addedLink) {
                    frameTrace.append("</a>");
                }

                frameTrace.append(")");
            }

            frameTrace.append("<br/>");

            // The waiting-on note is written once, just after the top frame, and only when the
            // thread has a lock name.
            if (isFirst) {
                isFirst = false;
                if (threadInfo.threadInfo().getLockName() != null) {
                    counter++;
                    // wait on
                    String[] components = threadInfo.threadInfo().getLockName().split("@");
                    // The standard lock name is the class name, an '@' and the identity hash in
                    // hex; "java.lang.Object@1b6d3586" splits into "java.lang.Object" and
                    // "1b6d3586" and shows as <0x1b6d3586> (a java.lang.Object).
                    frameTrace.append("- waiting on ")
                            .append("<a style=\"cursor: pointer;\" name='lockedLink'>")
                            .append("<0x" + components[1] + ">")
                            .append("</a> (a ")
                            .append("<span class='traceClass'>");

                    // add the owner
                    if (isUserSufficient(Role.InstanceAdministrator)) {
                        frameTrace.append("<a class='decompileLink' href = '" + Link.reactorCommand("decompile", "&classname=" + components[0] + "&advanceModal=true") + "&index=" + counter + "'>" + components[0] + "</a></span>");
                    } else {
                        frameTrace.append(components[0] + "</span > ");
                    }

                    // The standard API gives -1 when no thread owns the lock, so the "held by"
                    // part, with a link to the owner's trace page, appears only when an owner
                    // exists.
                    long lockOwnerId = threadInfo.threadInfo().getLockOwnerId();
                    if (lockOwnerId > -1) {
                        frameTrace.append(" held by thread ")
                                .append("<a class='frNavigate' href = '" + Link.reactorCommand("traceThread", "&id=" + lockOwnerId) + "'>" + lockOwnerId + "</a>")
                                .append(", ").append(Formatter.htmlEscape(threadInfo.threadInfo().getLockOwnerName()));
                    }
                    frameTrace.append(")<br/>");
                }
            }

            MonitorInfo[] monitors = threadInfo.threadInfo().getLockedMonitors();
            // As in the plain view, a monitor is listed after the frame whose index equals its
            // locked stack depth, and each listed monitor takes the next index.
            for (MonitorInfo monitor : monitors) {
                if (monitor.getLockedStackDepth() == level) {
                    counter++;
                    // owner of lock
                    frameTrace.append(" - locked <a style=\"cursor: pointer;\" name='lockedLink'><0x" + Integer.toHexString(monitor.getIdentityHashCode()) + "></a> (a <span class='traceClass'>");

                    // add the decompile link
                    if (isUserSufficient(Role.InstanceAdministrator)) {
                        String classname = monitor.getClassName();
                        String additionalChars = "";
                        // Array classes are named like "[Ljava.lang.String;": the first two
                        // characters stay outside the link and the trailing ';' is dropped, so the
                        // entry shows "[L" followed by a link on java.lang.String.
                        if (!monitor.getClass().isPrimitive() && (classname.startsWith("[") && classname.endsWith(";"))) {
                            additionalChars = classname.substring(0, 2);
                            classname = classname.substring(2, classname.length() - 1);
                        }
                        frameTrace.append(additionalChars + "<a class='decompileLink' href='" + Link.reactorCommand("decompile", "&classname=" + classname + "&advanceModal=true&index=" + counter + "'>" + classname + "</a></span>)<br/>"));
                    } else {
                        frameTrace.append(monitor.getClassName() + "</span>)<br/>");
                    }
                }
            }
        }

        // Check for locked synchronizers
        frameTrace.append("\n");
        LockInfo[] lockedSynchronizers = threadInfo.threadInfo().getLockedSynchronizers();
        // Synchronizers follow all frames; each gets the next index and its identity hash in hex.
        if (lockedSynchronizers.length > 0) {
            frameTrace.append("Locked ownable synchronizers: \n");
            for (LockInfo lock : lockedSynchronizers) {
                counter++;
                frameTrace.append("    - <span class='traceClass'>");
                if (isUserSufficient(Role.InstanceAdministrator)) {
                    frameTrace.append("<a class='decompileLink' href='" + Link.reactorCommand("decompile", "&classname=" + lock.getClassName() + "&advanceModal=true") + "&index=" + counter + "'>" + lock.getClassName() + "</a></span> <a style=\"cursor: pointer;\" name='lockedLink'><0x" + Integer.toHexString(lock.getIdentityHashCode()) + "></a>\n");
                } else {
                    frameTrace.append(lock.getClassName() + "</span><a style=\"cursor: pointer;\" name='lockedLink'> <0x" + Integer.toHexString(lock.getIdentityHashCode()) + "></a>\n");
                }
            }
        }

        // add section for rich layout
        CustomSection cs = new CustomSection(id + "_code_trace", "trace");
        // The finished HTML goes into a section whose id starts with the thread id, and buildRich
        // places it in the right-hand column.
        cs.addValue("content", frameTrace.toString());
        cs.addValue("class", " left");

        return cs;
    }

    /**
     * Build the overview properties table for a thread
     *
     * @param deadlockThreadIds the deadlocked threads
     * @param now               the current time, when the trace was called
     * @param threadInfo        the info for this thread
     * @param transaction       the active transaction for this thread
     */
    private Section buildTableForThread(Set<Long> deadlockThreadIds, Date now, ExtendedThreadInfo threadInfo, BaseTransaction transaction) {
        // The table is titled with the thread name, and its header is hidden.
        TableSectionBuilder tsb = new TableSectionBuilder(new TableSection(threadInfo.threadInfo().getThreadId() + "_table", threadInfo.threadInfo().getThreadName()));
        tsb.setShowHeader(false);
        tsb.addRow(new String[]{"Trace Time", Formatter.getFullDateTimeFormat().format(now)}, "thin");

        // Request rows appear only when a transaction is given, and dumpThreads always passes
        // null. The memory figures come from the heap reading the transaction holds from its
        // start.
        if (transaction != null) {
            tsb.addRow(new String[]{"Request ID", String.valueOf(transaction.getTransactionId())}, "thin");
            tsb.addRow(new String[]{"Description", transaction.getDescription()}, "thin");
            tsb.addRow(new String[]{"Started", Formatter.getFullDateTimeFormat().format(new Date(transaction.getStartTime()))}, "thin");
            tsb.addRow(new String[]{"Duration", Formatter.formatDurationInMs(transaction.getDuration())}, "thin");
            tsb.addRow(new String[]{"Memory Used", "(" + transaction.getGlobalHeapStart().getUsedPercent() + "%) " + Formatter.numberInK(transaction.getGlobalHeapStart().getUsed())}, "thin");
            tsb.addRow(new String[]{"Memory Free", Formatter.numberInK(transaction.getGlobalHeapStart().getFree())}, "thin");
        }

        // Example: thread id 26 shows as "0x1a (26)".
        tsb.addRow(new String[]{"Thread Id", "0x" + Long.toHexString(threadInfo.threadInfo().getThreadId()) + " (" + threadInfo.threadInfo().getThreadId() + ")"}, "thin");
        tsb.addRow(new String[]{"Thread Name", threadInfo.threadInfo().getThreadName()}, "thin");
        tsb.addRow(new String[]{"Priority", String.valueOf(threadInfo.getPriority())}, "thin");
        tsb.addRow(new String[]{"HashCode", String.valueOf(threadInfo.threadHashCode())}, "thin");

        // The State row takes the same alert class as the header, so a deadlocked thread is styled
        // as deadlocked whatever its state.
        RowBuilder stateRow = tsb.addRow(new String[]{"State", getStateString(deadlockThreadIds, threadInfo)}, "thin");
        stateRow.setRowClass(getClassForThreadState(threadInfo.threadInfo().getThreadState(),
                deadlockThreadIds.contains(threadInfo.threadInfo().getThreadId())));
        tsb.addRow(new String[]{"Daemon", String.valueOf(threadInfo.isDaemon())}, "thin");
        tsb.addRow(new String[]{"Blocked Time ", Formatter.formatDurationInMs(threadInfo.threadInfo().getBlockedTime())}, "thin");
        tsb.addRow(new String[]{"Blocked Count ", String.valueOf(threadInfo.threadInfo().getBlockedCount())}, "thin");
        tsb.addRow(new String[]{"Waited Time ", Formatter.formatDurationInMs(threadInfo.threadInfo().getWaitedTime())}, "thin");
        tsb.addRow(new String[]{"Waited Count ", String.valueOf(threadInfo.threadInfo().getWaitedCount())}, "thin");
        // CPU and user times are divided by 1,000,000 before being formatted as milliseconds;
        // 45,000,000 becomes 45.
        tsb.addRow(new String[]{"CPU Time ", Formatter.formatDurationInMs(threadInfo.getCpuTime() / 1000000)}, "thin");
        tsb.addRow(new String[]{"User Time ", Formatter.formatDurationInMs(threadInfo.getUserTime() / 1000000)}, "thin");
        long allocatedBytes = ThreadUtils.getThreadAllocatedBytes(threadInfo.threadInfo().getThreadId());
        // -1 means the allocation figure is not available for this thread, so the row is left out
        // instead of showing a negative size.
        if (allocatedBytes != -1) {
            tsb.addRow(new String[]{"Allocated Memory ", Formatter.formatMB(allocatedBytes)}, "thin");
        }
        return tsb.getSection();
    }

    private static String getStateString(Set<Long> deadlockThreadIds, ExtendedThreadInfo threadInfo) {
        long id = threadInfo.threadInfo().getThreadId();
        // The state name is HTML-escaped, and a deadlocked thread gets bold markup, e.g. "BLOCKED
        // / <b>DEADLOCKED</b>".
        StringBuilder stateText = new StringBuilder(Formatter.htmlEscape(String.valueOf(threadInfo.threadInfo().getThreadState())));
        if (deadlockThreadIds.contains(id)) {
            stateText.append(" / <b>DEADLOCKED</b>");
        }
        return stateText.toString();
    }

    /**
     * Generate a diagnostic string containing the thread and lock information for an individual thread
     *
     * @param threadInfo The Extended thread info object for the thread that will be output.
     * @return The thread description and dump of locks
     */
    private static String generateTMIHeader(ExtendedThreadInfo threadInfo) {
        // Gives the rich header the same text as the plain header.
        return generateHeader(threadInfo);
    }

    /**
     * Build the stack trace in rich and plain formats
     *
     * @param deadlockThreadIds The set of threads that are deadlocked
     * @param threadInfos       the list of threads that have been dumped
     * @param rich              The rich tab page
     * @param plain             The stringbuilder to hold the plain representation
     * @return the number of threads we processed
     */
    private int dumpThreads(Set<Long> deadlockThreadIds,
                            ExtendedThreadInfo[] threadInfos,
                            TabPage rich, StringBuilder plain) {
        int threadsFound = 0;


        // Every thread goes into the plain text first, so the whole dump is logged before any rich
        // rendering starts.
        for (ExtendedThreadInfo info : threadInfos) {
            buildPlain(plain, info);
        }


        // lets log the stack here - context of this request is usr - so will come from there
        logStackTraceNow("User", plain.toString());

        for (ExtendedThreadInfo info : threadInfos) {
            // buildRich catches its own errors and returns normally, so every thread is counted
            // and the result equals threadInfos.length; the null transaction leaves out the
            // request rows.
            buildRich(deadlockThreadIds, info, rich, null);
            threadsFound++;
        }

        return threadsFound;
    }

    // OSGi

    protected void bindTransit(ITransit transit) {
        // Bind methods simply store the newest service; the dynamic optional fields are volatile
        // so readers see the change.
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        // Clears the field only when the departing service is the one held, so a replacement bound
        // before the old one is unbound is kept.
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Same identity check as for transit, so only the held configuration is cleared.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindDebugFeatures(IJvmtiFeatures debugFeatures) {
        this.debugFeatures = debugFeatures;
    }

    protected void unbindDebugFeatures(IJvmtiFeatures features) {
        // Compared by identity; a different features service being unbound leaves the current one
        // in place.
        if (debugFeatures == features) {
            debugFeatures = null;
        }
    }

    protected void bindProfiler(IProfiler profiler) {
        this.profiler = profiler;
    }

    protected void unbindProfiler(IProfiler profiler) {
        // Clears only the profiler actually held, so readers that copied it earlier keep working
        // with their local copy.
        if (this.profiler == profiler) {
            this.profiler = null;
        }
    }

    protected void bindDebugThreadStatus(IJvmtiThreadStatus debugThreadStatus) {
        this.debugThreadStatus = debugThreadStatus;
    }

    protected void unbindDebugThreadStatus(IJvmtiThreadStatus status) {
        // Same identity rule; once cleared, the single-thread page falls back to the buttons for a
        // missing status service.
        if (debugThreadStatus == status) {
            debugThreadStatus = null;
        }
    }
}
