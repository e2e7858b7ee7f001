/*
 * Stand-in for the host's Cassandra and Vert.x collectors: each round of the JVM sampler (every
 * second), while their MBeans are in the platform MBean server, it records the series that the
 * Cassandra and Vert.x pages read, each from the MBean attribute that its id names, and nothing
 * else. A "*" in an MBean name stands for the part of the series id that the id's "*" stands for
 * (a keyspace, a thread pool, a metric); a "change" series gets the difference from the last round.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JmxCollector
{
    private static final String CASSANDRA = "/com/valbevan/fusionreactor/cassandra/";
    private static final String VERTX = "/com/valbevan/fusionreactor/vertx/";
    private static final String METRICS = "org.apache.cassandra.metrics:";
    /** Each series (id under CASSANDRA, MBean name, attribute, and the id of its change series, if any). */
    private static final List<String[]> CASSANDRA_SERIES = new ArrayList<>();
    /** Each series (id under VERTX, the MBean name after the Vert.x domain, attribute). */
    private static final String[][] VERTX_SERIES = {
        {"eventbus/messages/*", ":name=vertx.eventbus.messages.*", "Count"},
        {"http/connections/*", ":name=\"vertx.http.servers.*.connections\"", "Count"},
        {"http/requests/*", ":name=\"vertx.http.servers.*.requests\"", "Count"},
        {"pools/worker/*", ":name=vertx.pools.worker.vert.x-worker-thread.*", "Count"},
        {"pools/blocking/worker/*", ":name=vertx.pools.worker.vert.x-internal-blocking.*", "Count"}};

    static
    {
        String commitlog = "org.apache.cassandra.db:type=Commitlog";
        add("commitlog/disk/disksize", commitlog, "ActiveOnDiskSize", "commitlog/change/disksize");
        add("commitlog/disk/activesize", commitlog, "ActiveContentSize", "commitlog/change/activesize");
        add("commitlog/metrics/*Tasks", METRICS + "type=CommitLog,name=*Tasks", "Value", null);
        add("commitlog/metrics/WaitingOn*", METRICS + "type=CommitLog,name=WaitingOn*", "Mean", null);
        add("compaction/*Tasks", METRICS + "type=Compaction,name=*Tasks", "Value", null);
        add("compaction/TotalCompactionsCompleted", METRICS + "type=Compaction,name=TotalCompactionsCompleted", "Count", null);
        add("compaction/BytesCompacted", METRICS + "type=Compaction,name=BytesCompacted", "Count", null);
        for (String scope : new String[] {"Read", "Write"})
        {
            for (String name : new String[] {"Timeouts", "Failures", "Unavailables", "Latency"})
                add("client/" + scope.toLowerCase() + "/" + name, METRICS + "type=ClientRequest,scope=" + scope + ",name=" + name,
                    name.equals("Latency") ? "Mean" : "Count", null);
            add("keyspace/" + scope.toLowerCase() + "/latency/*", METRICS + "type=Keyspace,keyspace=*,name=" + scope + "Latency", "Mean", null);
        }
        for (String cache : new String[] {"Key", "Counter", "Row", "Chunk"})
            add("client/cache/" + cache.toLowerCase() + "/*", METRICS + "type=Cache,scope=" + cache + "Cache,name=*", "Count", null);
        add("storage/exceptions", METRICS + "type=Storage,name=Exceptions", "Count", null);
        for (String space : new String[] {"Live", "Total"})
            add("keyspace/*/" + space + "DiskSpaceUsed", METRICS + "type=Keyspace,keyspace=*,name=" + space + "DiskSpaceUsed", "Value",
                "keyspace/*/" + space + "DiskSpaceChange");
        for (String stage : new String[] {"RequestResponseStage", "MutationStage", "CounterMutationStage", "ReadRepairStage", "ReadStage"})
            for (String tasks : new String[] {"Pending", "Active", "CurrentlyBlocked", "Completed"})
                add("tasks/" + stage + "/" + tasks + "Tasks", METRICS + "type=ThreadPools,path=request,scope=" + stage + ",name=" + tasks + "Tasks",
                    tasks.equals("CurrentlyBlocked") ? "Count" : "Value", null);
    }

    private final MetroStore store;
    private final PlatformJmx jmx = new PlatformJmx();
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    /** The last value of each series that has a change series, by the change series' id. */
    private final Map<String, Double> last = new HashMap<>();

    public JmxCollector(MetroStore store)
    {
        this.store = store;
    }

    private static void add(String id, String name, String attribute, String change)
    {
        CASSANDRA_SERIES.add(new String[] {id, name, attribute, change});
    }

    /** One round, all at this time. */
    void sample(long now)
    {
        if (GeneralUtils.findCassandra(jmx))
            for (String[] series : CASSANDRA_SERIES)
                record(now, CASSANDRA, series[0], series[1], series[2], series[3]);
        String domain = GeneralUtils.findVertx(jmx);
        if (domain != null)
            for (String[] series : VERTX_SERIES)
                record(now, VERTX, series[0], domain + series[1], series[2], null);
    }

    /** Records the attribute of each MBean that the name matches; an MBean without it is left out. */
    private void record(long now, String root, String id, String name, String attribute, String change)
    {
        ObjectName pattern;
        try
        {
            pattern = new ObjectName(name);
        }
        catch (MalformedObjectNameException e)
        {
            return;
        }
        String key = null;
        for (Map.Entry<String, String> property : pattern.getKeyPropertyList().entrySet())
            if (property.getValue().contains("*"))
                key = property.getKey();
        for (ObjectName found : server.queryNames(pattern, null))
        {
            Object value;
            try
            {
                value = server.getAttribute(found, attribute);
            }
            catch (JMException e)
            {
                // unregistered since the query, or no such attribute
                continue;
            }
            if (!(value instanceof Number))
                continue;
            String part = key == null ? "" : part(unquote(pattern.getKeyProperty(key)), unquote(found.getKeyProperty(key)));
            double figure = ((Number) value).doubleValue();
            store.record(root + id.replace("*", part), now, figure);
            Double before = change == null ? null : last.put(root + change.replace("*", part), figure);
            if (before != null)
                store.record(root + change.replace("*", part), now, figure - before);
        }
    }

    /** What the "*" of the pattern stands for in the value. */
    private static String part(String pattern, String value)
    {
        int star = pattern.indexOf('*');
        return value.substring(star, value.length() - (pattern.length() - star - 1));
    }

    private static String unquote(String value)
    {
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }
}
