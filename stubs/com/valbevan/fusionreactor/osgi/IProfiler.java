/* Stand-in for the host's profiler service API (an optional service: the stand-in host has none). */
package com.valbevan.fusionreactor.osgi;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Map;

public interface IProfiler
{
    boolean isProfilingThread(long threadId);

    /** The id of the thread's latest profile, or -1 when it has none. */
    long getProfileIdForThread(long threadId);

    /** start, end (epoch ms), duration (ns) and samples of the thread's profile. */
    Map<String, String> getProfileDetails(long threadId);

    /** The profile as a template library section. */
    Object getTreeTable(long threadId, boolean showDecompileLink);

    void startProfileTransaction(BaseTransaction transaction);

    void stopProfileTransaction(BaseTransaction transaction);

    boolean isProfilingTransaction(BaseTransaction transaction);
}
