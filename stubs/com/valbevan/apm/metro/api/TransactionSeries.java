/*
 * Stand-in for the host's metrics store API: a series of finished transactions; its values are
 * TransactionMetrics and its aggregates are of the durations (ms).
 */
package com.valbevan.apm.metro.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface TransactionSeries<T extends BaseTransaction> extends Series<T>
{
}
