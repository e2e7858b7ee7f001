/* Stand-in for the host's toolkit: the JVM's threads, from its thread bean. */
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadUtils
{
    /** Every live thread with a snapshot of its stack, monitors and synchronizers, in the bean's order. */
    public static Collection<ExtendedThreadInfo> getAllThreads()
    {
        Map<Long, Thread> live = new HashMap<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            live.put(thread.getId(), thread);
        List<ExtendedThreadInfo> threads = new ArrayList<>();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
        {
            Thread thread = live.get(info.getThreadId());
            if (thread != null)
                threads.add(new ExtendedThreadInfo(thread, info));
        }
        return threads;
    }

    /** The bytes that the thread has allocated so far, or -1 when the JVM does not count them. */
    public static long getThreadAllocatedBytes(long threadId)
    {
        java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        if (bean instanceof com.sun.management.ThreadMXBean)
        {
            com.sun.management.ThreadMXBean counting = (com.sun.management.ThreadMXBean) bean;
            if (counting.isThreadAllocatedMemorySupported() && counting.isThreadAllocatedMemoryEnabled())
                return counting.getThreadAllocatedBytes(threadId);
        }
        return -1;
    }
}
