/*
 * Provides static helpers over a transit service for transaction pages. It lists transaction
 * flavours and sub-flavours for a query flag, shortens dotted flavour names for display, and
 * counts running transactions of one flavour.
 */
package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utilities for dealing with {@link BaseTransaction}s
 */
public class TransitHelper {
    public static String TXN_STATUS_CODE_ROOT = "/transit/global/WebTransactions/statuscode/";

    public static final String FUSION_REQUEST_FLAVOUR = "WebRequest";
    public static final String JDBC_REQUEST_FLAVOUR = "JDBCRequest";
    public static final String FLAVOR = "flavor";
    public static final String ALL = "All";

    private TransitHelper() {
    }

    public static List<String> buildFlavours(ITransit transit, short query) {
        // The two uem flavours are removed from the returned set before it is copied, so the
        // list's order follows the set's iteration order.
        Set<String> flavors = transit.getFlavors(query);
        flavors.remove("uem-web");
        flavors.remove("uem-net");

        return new ArrayList<String>(flavors);
    }

    public static List<String> buildSubFlavours(ITransit transit, short query, String flavor) {
        Set<String> flavorTypes = transit.getSubFlavors(query, flavor);
        return new ArrayList<String>(flavorTypes);
    }

    /**
     * The {@link ITransit} instance
     */
    public static ITransit transit = null;


    /**
     * convert the flavour to a display string
     *
     * @param flavor the flavour to convert
     * @return the display
     */
    public static String flavorForDisplay(String flavor) {
        // The text after the last dot is kept: "a.b.WebRequest" becomes "WebRequest". With no dot,
        // lastIndexOf gives -1, so the whole string is returned.
        return flavor.substring((flavor.lastIndexOf('.') + 1));
    }

    public static int getRunningRequestCount(ITransit transit, String flavour, short flags) {
        List<BaseTransaction> transactions = new ArrayList<BaseTransaction>();

        // A null transit or a null query result both count as 0.
        if (transit == null)
            return 0;

        transactions = transit.query(flavour, flags);

        if (transactions == null)
            return 0;

        Iterator<BaseTransaction> iterator = transactions.iterator();

        while (iterator.hasNext()) {
            BaseTransaction transaction = iterator.next();
            // Nascent transactions and those with extended metrics inhibited are removed from the
            // queried list, so only the rest are counted.
            if (transaction.getStatus() == ETransactionStatus.NASCENT || transaction._getInhibitExtendedMetrics()) {
                iterator.remove();
            }
        }

        return transactions.size();
    }
}
