package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Comparator;

/**
 * helper to do comparisons of two {@link BaseTransaction}s based on their run time {@link BaseTransaction#getDuration()}.
 */
public class BaseTransactionRuntimeComparator implements Comparator<BaseTransaction> {
    /**
     * The arguments are swapped, so sorting puts the longest duration first.
     */
    @Override public int compare(BaseTransaction transaction1, BaseTransaction transaction2) {
        return compare(transaction2.getDuration(), transaction1.getDuration());
    }

    /**
     * Gives -1, 0 or 1 by comparison rather than by subtracting two longs, so large durations
     * cannot overflow the int result.
     */
    private int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
