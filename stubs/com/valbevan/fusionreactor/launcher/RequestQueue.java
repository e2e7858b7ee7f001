/*
 * Stand-in for the host's request queue (IFRRequestQueue): the requests that protection holds
 * back. The stand-in host has no protection, so nothing queues unless the launcher or a test adds.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestQueue implements IFRRequestQueue
{
    /** The queued requests, oldest first. */
    public final List<BaseTransaction> queued = new CopyOnWriteArrayList<>();

    @Override
    public int getSize()
    {
        return queued.size();
    }

    @Override
    public List<BaseTransaction> entries()
    {
        return new ArrayList<>(queued);
    }
}
