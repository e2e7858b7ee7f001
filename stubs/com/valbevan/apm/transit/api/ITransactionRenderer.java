/*
 * Stand-in for the host's transaction registry API: turns a transaction into a table row (with
 * its column headings) and into detail tabs. Rows are the template library's table rows and
 * pages its tab pages.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;
import java.util.Map;

public interface ITransactionRenderer
{
    IColumns getRowColumns(boolean running);

    ITransactionListEntry asList(BaseTransaction transaction, Map<String, ?> settings);

    List<ITransactionPage> asPages(BaseTransaction transaction, Map<String, ?> settings);

    interface IColumns
    {
        String[] getHeaders();

        double[] getWidths();
    }

    interface ITransactionListEntry
    {
        /** A collapsible table row. */
        Object getRow();

        /** A collapsible table row with more columns' worth of detail. */
        Object getDetailedRow();
    }

    interface ITransactionPage
    {
        /** A tab page. */
        Object getPage();
    }
}
