/*
 * Stand-in for the host's JVM sampling: every second it records the JVM's own figures into the
 * stand-in metrics store, under the ids that the pages read (memory in MB, CPU in %), and lets the
 * stand-in transaction registry, session tracker and JMX collector record their per-second
 * series. It also stands in for the host's probe information (IProbiInfomation): the aggregate of
 * its rounds' runtimes (ms).
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.probi.IProbiInfomation;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class JvmSampler implements IProbiInfomation
{
    private static final String APM = "/com/valbevan/fusionreactor/apm/";
    private static final String BUFFERS = "/com/valbevan/fusionreactor/buffer/pool/";
    private static final double MB = 1024 * 1024;

    private final MetroStore store;
    /** May be null. */
    private final TransitRegistry transit;
    /** May be null. */
    SessionTracker sessions;
    /** May be null. */
    JmxCollector jmx;
    private final Set<String> described = new HashSet<>();
    /** Per collector: the collection count and time (ms) at the last sample. */
    private final Map<String, long[]> lastCollections = new HashMap<>();
    /** The runtime (ms) of each round. */
    private final AggregatePackage rounds = new AggregatePackage();
    private ScheduledExecutorService executor;

    public JvmSampler(MetroStore store, TransitRegistry transit)
    {
        this.store = store;
        this.transit = transit;
    }

    /** Samples now and then every second, on a daemon thread. */
    public synchronized void start()
    {
        if (executor != null)
            return;
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                Thread thread = new Thread(r, "jvm-sampler");
                thread.setDaemon(true);
                return thread;
            }
        });
        executor.scheduleAtFixedRate(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    sample(System.currentTimeMillis());
                }
                catch (RuntimeException e)
                {
                    // a failed round must not end the sampling
                    e.printStackTrace();
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public synchronized void stop()
    {
        if (executor != null)
            executor.shutdownNow();
        executor = null;
    }

    /** One round of figures, all at this time. */
    public synchronized void sample(long now)
    {
        long started = System.nanoTime();
        memory(now, APM + "memory/heap/", "Heap", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage());
        memory(now, APM + "memory/nonheap/", "Non-Heap", ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage());
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
        {
            MemoryUsage usage = pool.getUsage();
            if (usage != null)
                memory(now, APM + "memory/pool/" + pool.getName() + "/", pool.getName(), usage);
        }
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
        {
            String id = BUFFERS + pool.getName() + "/";
            record(now, id + "capacity", pool.getName() + " Buffer - Capacity (MB)", pool.getName() + " - Capacity", "MB", null,
                pool.getTotalCapacity() / MB);
            record(now, id + "used", pool.getName() + " Buffer - Used (MB)", pool.getName() + " - Used", "MB", null, pool.getMemoryUsed() / MB);
        }
        collections(now);
        threads(now);
        cpu(now);
        if (transit != null)
            transit.sample(now);
        if (sessions != null)
            sessions.sample(now);
        if (jmx != null)
            jmx.sample(now);
        rounds.update((System.nanoTime() - started) / 1e6);
    }

    @Override
    public AggregatePackage getAggregateInformation()
    {
        return rounds;
    }

    /** max (when defined), allocated (committed) and used, in MB. */
    private void memory(long now, String id, String name, MemoryUsage usage)
    {
        if (usage.getMax() >= 0)
            record(now, id + "max", name + " - Max (MB)", name + " - Max", "MB", null, usage.getMax() / MB);
        record(now, id + "allocated", name + " - Allocated (MB)", name + " - Allocated", "MB", null, usage.getCommitted() / MB);
        record(now, id + "used", name + " - Used (MB)", name + " - Used", "MB", null, usage.getUsed() / MB);
    }

    /** Per collector, since the last sample: the time spent collecting (ms) and the collections made. */
    private void collections(long now)
    {
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans())
        {
            String name = collector.getName();
            long count = Math.max(0, collector.getCollectionCount());
            long time = Math.max(0, collector.getCollectionTime());
            long[] last = lastCollections.put(name, new long[] {count, time});
            if (last == null)
                continue;
            String id = APM + "memory/gc/" + name + "/";
            record(now, id + "time", name + " - Time (ms)", name, "ms", null, time - last[1]);
            record(now, id + "activity", name + " - Collections (per second)", name, "", null, count - last[0]);
        }
    }

    /** The number of live threads in each state. */
    private void threads(long now)
    {
        Map<Thread.State, Integer> states = new EnumMap<>(Thread.State.class);
        for (Thread.State state : Thread.State.values())
            states.put(state, 0);
        long[] ids = ManagementFactory.getThreadMXBean().getAllThreadIds();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().getThreadInfo(ids))
            if (info != null)
                states.put(info.getThreadState(), states.get(info.getThreadState()) + 1);
        for (Map.Entry<Thread.State, Integer> entry : states.entrySet())
        {
            String state = entry.getKey().toString();
            record(now, APM + "cpu/thread/status/" + state, "Threads - " + state, state, "", null, entry.getValue());
        }
    }

    /** This JVM's and the whole machine's CPU load, in %, where the JVM reports them. */
    private void cpu(long now)
    {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (!(os instanceof com.sun.management.OperatingSystemMXBean))
            return;
        com.sun.management.OperatingSystemMXBean load = (com.sun.management.OperatingSystemMXBean) os;
        double instance = load.getProcessCpuLoad();
        double total = load.getSystemCpuLoad();
        if (instance >= 0)
            record(now, APM + "cpu/all/instance", "CPU - Instance (%)", "Instance", "%", 100d, instance * 100);
        if (total >= 0)
            record(now, APM + "cpu/all/total", "CPU - Total (%)", "Total", "%", 100d, total * 100);
    }

    private void record(long now, String id, String name, String shortName, String unit, Double max, double value)
    {
        if (described.add(id))
            store.describe(id, name, shortName, name, unit, max);
        store.record(id, now, value);
    }
}
