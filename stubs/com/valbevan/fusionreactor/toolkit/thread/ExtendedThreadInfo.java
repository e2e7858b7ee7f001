/*
 * Stand-in for the host's toolkit: a live thread together with a snapshot of it (its stack and
 * locks) from the JVM's thread bean, with the figures that the snapshot lacks.
 */
package com.valbevan.fusionreactor.toolkit.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class ExtendedThreadInfo
{
    private final Thread thread;
    private final ThreadInfo info;

    public ExtendedThreadInfo(Thread thread, ThreadInfo info)
    {
        this.thread = thread;
        this.info = info;
    }

    public ThreadInfo threadInfo()
    {
        return info;
    }

    public Thread getThread()
    {
        return thread;
    }

    public long getThreadId()
    {
        return info.getThreadId();
    }

    /** The stack as the snapshot saw it. */
    public StackTraceElement[] getStackTrace()
    {
        return info.getStackTrace();
    }

    public int getPriority()
    {
        return thread.getPriority();
    }

    public int threadHashCode()
    {
        return System.identityHashCode(thread);
    }

    public boolean isDaemon()
    {
        return thread.isDaemon();
    }

    /** CPU time (ns), or -1 when the JVM does not measure it. */
    public long getCpuTime()
    {
        return ManagementFactory.getThreadMXBean().getThreadCpuTime(info.getThreadId());
    }

    /** CPU time in user mode (ns), or -1 when the JVM does not measure it. */
    public long getUserTime()
    {
        return ManagementFactory.getThreadMXBean().getThreadUserTime(info.getThreadId());
    }
}
