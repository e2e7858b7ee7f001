package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Comparator;
import java.util.Date;

/**
 * helper to do comparisons of two {@link BaseTransaction}s based on their start time {@link BaseTransaction#getStartTime()}.
 * <p>
 * if finished is true then order by {@link BaseTransaction#getEndTime()}
 * </p>
 */
public class BaseTransactionDateComparator implements Comparator<BaseTransaction> {
    private boolean finished;

    /**
     * @param finished true if the end time should be used
     */
    public BaseTransactionDateComparator(boolean finished) {
        this.finished = finished;
    }

    /**
     * The arguments are swapped, so sorting puts the latest time first. When finished is true the
     * end time is used, otherwise the start time.
     */
    @Override public int compare(BaseTransaction transaction1, BaseTransaction transaction2) {
        if(finished) {
            return new Date(transaction2.getEndTime()).compareTo(new Date(transaction1.getEndTime()));
        } else {
            return new Date(transaction2.getStartTime()).compareTo(new Date(transaction1.getStartTime()));
        }
    }
}
