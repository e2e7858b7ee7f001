/*
 * Stand-in for the host's transaction registry API: one transaction (a web request, a JDBC
 * query, ...), running or finished, with its sub-transactions and links. The stand-in registry
 * supplies the implementation.
 */
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ETransactionStatus;

import java.util.List;

public abstract class BaseTransaction
{
    /** Unique among all transactions. */
    public abstract long getTransactionId();

    /** The number of this transaction among those of its flavour. */
    public abstract long getPerFlavorTransactionId();

    public abstract String getFullTransactionId();

    public abstract String getFlavor();

    /** May be null. */
    public abstract String getSubFlavour();

    public abstract String getDescription();

    public abstract ApplicationName getApplicationName();

    public abstract ETransactionStatus getStatus();

    public abstract boolean isFinished();

    /** Epoch ms. */
    public abstract long getStartTime();

    /** Epoch ms; 0 while running. */
    public abstract long getEndTime();

    /** ms: up to now while running, up to the end once finished. */
    public abstract long getDuration();

    public abstract long getThreadId();

    public abstract String getThreadName();

    /** The thread while the transaction runs; null once finished. */
    public abstract Thread _getThread();

    /** The top of this transaction's parent chain (itself when it has no parent). */
    public abstract BaseTransaction _getMasterTransaction();

    public abstract boolean hasChildren();

    /** The sub-transactions, in start order; a new list. */
    public abstract List<BaseTransaction> getDirectChildren();

    /** The linked transactions (e.g. work it handed on), in link order; a new list. */
    public abstract List<BaseTransaction> getDirectLinks();

    /** The named context attached to this transaction, or null. */
    public abstract Context getContext(String name);

    /** Exempts the transaction from the metrics that its end would record. */
    public abstract void _inhibitExtendedMetrics();

    public abstract boolean _getInhibitExtendedMetrics();

    /** The heap as it was when the transaction started. */
    public abstract HeapSnapshot getGlobalHeapStart();

    /** A property by path, e.g. UrlOrScriptName or QueryString of a web request. */
    public abstract Object getProperty(String path) throws PathException;

    /** Thrown for a property path that the transaction does not have. */
    public static class PathException extends Exception
    {
    }
}
