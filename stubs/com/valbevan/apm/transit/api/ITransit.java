/*
 * Stand-in for the host's transaction registry API. Query flags (a bit set): 0x01 running
 * transactions, 0x02 finished ones (the bounded history), 0x04 sub-transactions as well as
 * masters, 0x08 nascent (queued, not yet started) ones.
 */
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public interface ITransit
{
    /** The transactions of this flavour (null: every flavour) that the flags select; a new list. */
    List<BaseTransaction> query(String flavor, short flags);

    /** As query(flavor, flags), kept when the filter (may be null) accepts them, sorted by the comparator (may be null). */
    List<BaseTransaction> query(String flavor, short flags, Comparator<? super BaseTransaction> order,
        Predicate<? super BaseTransaction> filter);

    /** A running or remembered finished transaction by id, or null. */
    BaseTransaction getTransaction(long id);

    /** The running master transaction on the current thread, or null. */
    BaseTransaction getActiveMasterTransaction();

    /** The running master transaction on this thread, or null. */
    BaseTransaction getActiveMasterTransaction(Thread thread);

    /** The flavours of the transactions that the flags select; a new set. */
    Set<String> getFlavors(short flags);

    /** The sub-flavours of the transactions of this flavour that the flags select; a new set. */
    Set<String> getSubFlavors(short flags, String flavor);

    /** The renderer for a flavour or a renderer name. */
    ITransactionRenderer getRenderer(String name);

    ITransactionRenderer getRenderer(BaseTransaction transaction);

    /** The renderer for a transaction context, or null when there is none for it. */
    IContextRenderer getRenderer(Context context);
}
