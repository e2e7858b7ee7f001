/* Stand-in for the host's metrics store API: one finished transaction in a transaction series. */
package com.valbevan.apm.metro.api.metrics;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface TransactionMetric<T extends BaseTransaction> extends Metric<T>
{
}
