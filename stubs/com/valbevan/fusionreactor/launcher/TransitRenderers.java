/*
 * Stand-in for the host's transaction renderers: one renderer for every flavour, which turns a
 * transaction into a table row (with its column headings) and into a "main" detail tab, and the
 * renderer of the TRANSIT_AUDIT context (the locks that a transaction's thread holds or waits for).
 * A queued transaction rendered with the setting __fr__queued becomes a row of the request queue.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class TransitRenderers
{
    private TransitRenderers()
    {
    }

    private static String time(long epochMs)
    {
        return epochMs == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMs));
    }

    private static ITransactionRenderer.ITransactionPage page(final TabPage tab)
    {
        return new ITransactionRenderer.ITransactionPage()
        {
            @Override
            public Object getPage()
            {
                return tab;
            }
        };
    }

    private static ITransactionRenderer.IColumns columns(final String[] headers, final double[] widths)
    {
        return new ITransactionRenderer.IColumns()
        {
            @Override
            public String[] getHeaders()
            {
                return headers.clone();
            }

            @Override
            public double[] getWidths()
            {
                return widths.clone();
            }
        };
    }

    /**
     * Columns: the start (running) or end (finished) time first, the time taken (ms) sixth, as the
     * pages' default orders expect. A row of a transaction with sub-transactions or links links to
     * them (kidsOf): a running one's to the running ones only, unless the setting toggle is "all".
     */
    static final class TransactionRenderer implements ITransactionRenderer
    {
        private static final IColumns RUNNING = columns(new String[] {"Started", "Id", "Flavour", "Description", "Thread", "Time (ms)"},
            new double[] {14, 8, 10, 46, 12, 10});
        private static final IColumns FINISHED = columns(new String[] {"Ended", "Id", "Flavour", "Description", "Status", "Time (ms)"},
            new double[] {14, 8, 10, 50, 8, 10});

        @Override
        public IColumns getRowColumns(boolean running)
        {
            return running ? RUNNING : FINISHED;
        }

        @Override
        public ITransactionListEntry asList(final BaseTransaction transaction, final Map<String, ?> settings)
        {
            return new ITransactionListEntry()
            {
                @Override
                public Object getRow()
                {
                    return row(transaction, settings);
                }

                /** The row with a sub-row for each direct child. */
                @Override
                public Object getDetailedRow()
                {
                    CollapsibleRow row = row(transaction, settings);
                    for (BaseTransaction child : transaction.getDirectChildren())
                        row.addSubRow(row(child, settings));
                    return row;
                }
            };
        }

        private static CollapsibleRow row(BaseTransaction txn, Map<String, ?> settings)
        {
            if (settings.containsKey("__fr__queued"))
                return queuedRow(txn, Long.parseLong(String.valueOf(settings.get("__fr__queued"))));
            boolean running = !txn.isFinished();
            CollapsibleRow row = new CollapsibleRow();
            row.addCell(new Cell(time(running ? txn.getStartTime() : txn.getEndTime())));
            row.addCell(new Cell(String.valueOf(txn.getTransactionId())));
            row.addCell(new Cell(Formatter.htmlEscape(txn.getFlavor())));
            row.addCell(new Cell(Link.reactorCommandHref("reqDetails", "&id=" + txn.getTransactionId(),
                Formatter.htmlEscape(description(txn, settings)), "")));
            row.addCell(new Cell(running ? Formatter.htmlEscape(txn.getThreadName()) : status(txn)));
            row.addCell(new Cell(String.valueOf(txn.getDuration())));
            if (txn.hasChildren() || !txn.getDirectLinks().isEmpty())
                row.addAction(new ButtonControl("kids_" + txn.getTransactionId(), "Sub-transactions", Link.reactorCommand("kidsOf",
                    "&id=" + txn.getTransactionId() + "&active=" + (running && !"all".equals(settings.get("toggle"))))));
            return row;
        }

        /**
         * A row of the request queue (the setting __fr__queued is the queue's timeout, ms): entered
         * queue, status code / IP (none yet), id / thread, URL, time in queue and time to live (ms).
         */
        private static CollapsibleRow queuedRow(BaseTransaction txn, long timeout)
        {
            String url = ((RegistryTransaction) txn).url();
            CollapsibleRow row = new CollapsibleRow();
            row.addCell(new Cell(time(txn.getStartTime())));
            row.addCell(new Cell(""));
            row.addCell(new Cell(txn.getTransactionId() + " / " + Formatter.htmlEscape(txn.getThreadName())));
            row.addCell(new Cell(Formatter.htmlEscape(url == null ? String.valueOf(txn.getDescription()) : url)));
            row.addCell(new Cell(String.valueOf(txn.getDuration())));
            row.addCell(new Cell(String.valueOf(Math.max(0, timeout - txn.getDuration()))));
            return row;
        }

        /** The description; a JDBC statement's literals become ? when jdbc.txn.obfuscate is true. */
        private static String description(BaseTransaction txn, Map<String, ?> settings)
        {
            String description = txn.getDescription() == null ? "" : txn.getDescription();
            if ("JDBCRequest".equals(txn.getFlavor()) && "true".equals(String.valueOf(settings.get("jdbc.txn.obfuscate"))))
                description = description.replaceAll("'(?:[^']|'')*'", "?").replaceAll("\\b\\d+(?:\\.\\d+)?\\b", "?");
            return description;
        }

        private static String status(BaseTransaction txn)
        {
            int code = ((RegistryTransaction) txn).statusCode();
            return code == 0 ? "" : String.valueOf(code);
        }

        /** One tab, "main": the transaction's figures and its direct sub-transactions. */
        @Override
        public List<ITransactionPage> asPages(BaseTransaction txn, Map<String, ?> settings)
        {
            RegistryTransaction registered = (RegistryTransaction) txn;
            TabPage main = new TabPage("main", "Main");
            TableSectionBuilder figures = new TableSectionBuilder(new TableSection("main_figures", "Transaction"));
            figures.setHeaders(new String[] {"Property", "Value"}, new double[] {25, 75});
            figures.addRow(new String[] {"Id", String.valueOf(txn.getTransactionId())});
            figures.addRow(new String[] {"Flavour", Formatter.htmlEscape(txn.getFlavor())});
            if (txn.getSubFlavour() != null)
                figures.addRow(new String[] {"Sub-flavour", Formatter.htmlEscape(txn.getSubFlavour())});
            figures.addRow(new String[] {"Description", Formatter.htmlEscape(description(txn, settings))});
            if (registered.url() != null)
                figures.addRow(new String[] {"URL", Formatter.htmlEscape(registered.url())});
            figures.addRow(new String[] {"Application", Formatter.htmlEscape(txn.getApplicationName().getName())});
            figures.addRow(new String[] {"Status", txn.getStatus() + (txn.isFinished() ? " " + status(txn) : "")});
            figures.addRow(new String[] {"Started", time(txn.getStartTime())});
            figures.addRow(new String[] {"Ended", time(txn.getEndTime())});
            figures.addRow(new String[] {"Time (ms)", String.valueOf(txn.getDuration())});
            figures.addRow(new String[] {"Thread", Formatter.htmlEscape(txn.getThreadName()) + " (" + txn.getThreadId() + ")"});
            if (registered.parent() != null)
                figures.addRow(new String[] {"Parent", Link.reactorCommandHref("reqDetails", "&id=" + registered.parent().getTransactionId(),
                    String.valueOf(registered.parent().getTransactionId()), "")});
            main.addSection(figures.getSection());

            List<BaseTransaction> children = txn.getDirectChildren();
            if (!children.isEmpty())
            {
                TableSectionBuilder subs = new TableSectionBuilder(new TableSection("main_children", "Sub-transactions"));
                subs.setHeaders(new String[] {"Id", "Flavour", "Description", "Time (ms)"}, new double[] {10, 15, 60, 15});
                for (BaseTransaction child : children)
                    subs.addRow(new String[] {Link.reactorCommandHref("reqDetails", "&id=" + child.getTransactionId(),
                        String.valueOf(child.getTransactionId()), ""), Formatter.htmlEscape(child.getFlavor()),
                        Formatter.htmlEscape(description(child, settings)), String.valueOf(child.getDuration())});
                main.addSection(subs.getSection());
            }
            return Collections.singletonList(page(main));
        }
    }

    /** The TRANSIT_AUDIT context: the thread whose locks are read when it is rendered. */
    static final class LockContext implements Context
    {
        private final long threadId;

        LockContext(long threadId)
        {
            this.threadId = threadId;
        }
    }

    /** A "locks" tab: the monitors and synchronizers that the thread holds, and the lock it waits for. */
    static final class LockRenderer implements IContextRenderer
    {
        @Override
        public ITransactionRenderer.ITransactionPage getTabPage(Context context, Map<String, String> settings)
        {
            long threadId = ((LockContext) context).threadId;
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            ThreadInfo[] infos = threads.getThreadInfo(new long[] {threadId}, threads.isObjectMonitorUsageSupported(),
                threads.isSynchronizerUsageSupported());
            ThreadInfo info = infos[0];
            List<String[]> rows = new ArrayList<>();
            if (info != null)
            {
                if (info.getLockInfo() != null)
                    rows.add(new String[] {"Waiting for", Formatter.htmlEscape(info.getLockInfo().toString()),
                        Formatter.htmlEscape(info.getLockOwnerName() == null ? "" : "held by " + info.getLockOwnerName())});
                for (MonitorInfo monitor : info.getLockedMonitors())
                    rows.add(new String[] {"Holds monitor", Formatter.htmlEscape(monitor.toString()),
                        Formatter.htmlEscape(String.valueOf(monitor.getLockedStackFrame()))});
                for (LockInfo lock : info.getLockedSynchronizers())
                    rows.add(new String[] {"Holds lock", Formatter.htmlEscape(lock.toString()), ""});
            }
            TabPage tab = new TabPage("locks", "Locks");
            TableSectionBuilder table = new TableSectionBuilder(new TableSection("locks_table", "Locks"));
            table.setHeaders(new String[] {"Kind", "Lock", "Where"}, new double[] {15, 40, 45});
            table.setEmptyMessage(info == null ? "The thread has ended." : "The thread holds and waits for no lock.");
            for (String[] row : rows)
                table.addRow(row);
            tab.addSection(table.getSection());
            return page(tab);
        }
    }
}
