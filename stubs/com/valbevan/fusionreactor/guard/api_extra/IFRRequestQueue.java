/* Stand-in for the host's request guard API: the queue of requests held back by protection. */
package com.valbevan.fusionreactor.guard.api_extra;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

public interface IFRRequestQueue
{
    /** The number of requests waiting in the queue. */
    int getSize();

    /** The queued requests, oldest first; a new list. */
    List<BaseTransaction> entries();
}
