/* Stand-in for the host's request guard API: ends running transactions on demand. */
package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IFusionReactorGuard
{
    /** Stops the running transaction's thread; false when it has no thread (finished) or cannot be stopped. */
    boolean kill(BaseTransaction transaction);
}
