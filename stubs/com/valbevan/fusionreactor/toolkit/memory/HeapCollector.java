/* Stand-in for the host's memory toolkit: a snapshot of this JVM's heap, taken when it is made, in KB. */
package com.valbevan.fusionreactor.toolkit.memory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

public class HeapCollector
{
    private final long used;
    private final long allocated;
    private final long max;

    public HeapCollector()
    {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        used = heap.getUsed() / 1024;
        allocated = heap.getCommitted() / 1024;
        // an undefined maximum is taken as what is allocated
        max = heap.getMax() < 0 ? allocated : heap.getMax() / 1024;
    }

    public long getUsed()
    {
        return used;
    }

    public long getAllocated()
    {
        return allocated;
    }

    public long getMax()
    {
        return max;
    }

    /** Allocated but not used. */
    public long getFree()
    {
        return allocated - used;
    }

    /** Used of the maximum, from 0 to 1. */
    public double getUsedPercentage()
    {
        return max == 0 ? 0 : (double) used / max;
    }
}
