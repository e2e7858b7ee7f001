package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.launcher.Launcher;
import com.valbevan.fusionreactor.launcher.MetroStore;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

/**
 * The Cassandra and Vert.x pages, with Cassandra-like and Vert.x-like MBeans on the platform MBean
 * server. The pages look for them when they activate, so each test restarts them after registering.
 */
public class JmxPagesTest
{
    private static final String[] PAGES = {"CassandraMetrics", "CassandraKeyspaceMetrics", "CassandraTaskMetrics", "VertXMetrics"};
    private static final String CASSANDRA = "/com/valbevan/fusionreactor/cassandra/";
    private final List<ObjectName> registered = new ArrayList<>();

    @After
    public void unregister() throws Exception
    {
        for (ObjectName name : registered)
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        registered.clear();
        restartPages();
        assertNull(Launcher.pageReference(TestHost.launcher().context(), "cassMetrics", 0));
        assertNull(Launcher.pageReference(TestHost.launcher().context(), "vertx", 0));
    }

    @Test
    public void cassMetricsShowsTheStorageServiceAndTheLoad() throws Exception
    {
        Map<String, Object> load = Collections.<String, Object>singletonMap("10.0.0.1", "1.5 MB");
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "Test Cluster", "CommitLogLocation", "/data/commitlog",
            "SavedCachesLocation", "/data/caches", "GossipRunning", true, "NativeTransportRunning", true, "RPCServerRunning", false,
            "LoadString", "1.5 MB", "ReleaseVersion", "3.11.4", "LoadMap", load,
            "HostIdMap", Collections.<String, Object>singletonMap("10.0.0.1", "a1b2"));
        record("commitlog/disk/disksize", "commitlog/disk/activesize");
        restartPages();
        String cells = cells(TestHost.launcher().call("cassMetrics", "observer"));
        assertTrue(cells, cells.contains("|Cluster Name,Test Cluster|") && cells.contains("|Release Version,3.11.4|")
            && cells.contains("|10.0.0.1,a1b2,1.5 MB|"));
        // LocalHostId is missing: its row is left out
        assertTrue(cells, !cells.contains("Local Host Id"));
        assertTrue(toc().contains("Cassandra Metrics") && toc().contains("Cassandra Task Metrics"));
    }

    @Test
    public void cassKeySpaceMetricsListsWholeKeyspaceNames() throws Exception
    {
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "c");
        record("keyspace/system/LiveDiskSpaceUsed", "keyspace/system/TotalDiskSpaceUsed", "keyspace/read/latency/system");
        restartPages();
        String page = TestHost.launcher().call("cassKeySpaceMetrics", "observer");
        assertTrue(page, page.contains("{\"value\":\"system\",\"label\":\"system\"}"));
        assertTrue(page, page.contains("keyspace\\/system\\/LiveDiskSpaceUsed\",\"legend\"") && page.contains("read\\/latency\\/system\",\"legend\""));
    }

    @Test
    public void cassTaskMetricsHasARowPerThreadPool() throws Exception
    {
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "c");
        String pool = "org.apache.cassandra.metrics:type=ThreadPools,path=request,scope=ReadStage,name=";
        register(pool + "ActiveTasks", "Value", 3);
        register(pool + "PendingTasks", "Value", 4);
        register(pool + "CurrentlyBlockedTasks", "Count", 1L);
        register(pool + "CompletedTasks", "Value", 50L);
        register(pool + "TotalBlockedTasks", "Count", 2L);
        register(pool + "MaxPoolSize", "Value", 32);
        for (String stage : new String[] {"RequestResponseStage", "MutationStage", "CounterMutationStage", "ReadRepairStage", "ReadStage"})
            for (String tasks : new String[] {"Pending", "Active", "CurrentlyBlocked", "Completed"})
                record("tasks/" + stage + "/" + tasks + "Tasks");
        restartPages();
        String page = TestHost.launcher().call("cassTaskMetrics", "observer", "type", "1m");
        assertTrue(page, cells(page).contains("|Request Tasks,,,,,,|ReadStage,3,4,1,50,2,32|Transport Tasks"));
        assertTrue(page, page.contains("\"aggregator\":\"1m\"") && page.contains("\"selected\":\"1m\""));
    }

    @Test
    public void vertxShowsTheDomainsMetrics() throws Exception
    {
        register("vertxtest:name=vertx.event-loop-size", "Value", 8);
        register("vertxtest:name=vertx.verticles.io.HelloVerticle", "Count", 2L);
        register("vertxtest:name=\"vertx.http.servers.0.0.0.0:8080.get-requests\"", "Count", 17L);
        restartPages();
        assertNull(Launcher.pageReference(TestHost.launcher().context(), "cassMetrics", 0));
        String cells = cells(TestHost.launcher().call("vertx", "observer"));
        assertTrue(cells, cells.contains("|Event Loop Size,8|") && cells.contains("|HelloVerticle,2|") && cells.contains("|GET Requests,17|")
            && cells.contains("|POST Requests,Unknown|"));
        assertTrue(toc().contains("VertX Metrics"));
    }

    /** The table rows of a page, each as "|a,b", then "|". */
    static String cells(String page)
    {
        StringBuilder sb = new StringBuilder();
        cells(JSONValue.parse(page), sb);
        return sb.append('|').toString();
    }

    private static void cells(Object json, StringBuilder sb)
    {
        if (json instanceof Map && ((Map<?, ?>) json).get("cells") instanceof List)
        {
            sb.append('|');
            for (Object cell : (List<?>) ((Map<?, ?>) json).get("cells"))
                sb.append(((Map<?, ?>) cell).get("value")).append(',');
            sb.setLength(sb.length() - 1);
        }
        else if (json instanceof Map)
            for (Object value : ((Map<?, ?>) json).values())
                cells(value, sb);
        else if (json instanceof List)
            for (Object value : (List<?>) json)
                cells(value, sb);
    }

    private void register(String name, Object... attributes) throws Exception
    {
        ObjectName objectName = new ObjectName(name);
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Bean(attributes), objectName);
        registered.add(objectName);
    }

    /** The host's samplers record these series; the test gives one value each. */
    private static void record(String... ids) throws Exception
    {
        MetroStore metro = (MetroStore) TestHost.launcher().service(IMetroService.class);
        for (String id : ids)
            metro.record(CASSANDRA + id, System.currentTimeMillis(), 1);
    }

    /** The table of contents entries of the contributors registered now. */
    private static String toc() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (ServiceReference<IUxTocContributor> reference : TestHost.launcher().context().getServiceReferences(IUxTocContributor.class, null))
            sb.append(JSONValue.toJSONString(TestHost.launcher().context().getService(reference).getTocContributions()));
        return sb.toString();
    }

    /** Disables and enables the pages' components through SCR, so that they look for the MBeans again. */
    private static void restartPages() throws Exception
    {
        Launcher launcher = TestHost.launcher();
        // the test's class path has its own copy of SCR's API, so the service is looked up unfiltered
        Object scr = launcher.context().getService(launcher.context().getAllServiceReferences("org.apache.felix.scr.ScrService", null)[0]);
        ClassLoader loader = scr.getClass().getClassLoader();
        Method getComponents = loader.loadClass("org.apache.felix.scr.ScrService").getMethod("getComponents", String.class);
        Class<?> component = loader.loadClass("org.apache.felix.scr.Component");
        Object active = component.getField("STATE_ACTIVE").get(null);
        for (String page : PAGES)
            for (Object one : (Object[]) getComponents.invoke(scr, "com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics." + page))
            {
                component.getMethod("disable").invoke(one);
                component.getMethod("enable").invoke(one);
                long until = System.currentTimeMillis() + 10000;
                while (!active.equals(component.getMethod("getState").invoke(one)) && System.currentTimeMillis() < until)
                    Thread.sleep(20);
                assertEquals(page, active, component.getMethod("getState").invoke(one));
            }
    }

    /** An MBean with fixed attribute values. */
    public static class Bean implements DynamicMBean
    {
        private final Map<String, Object> values = new HashMap<>();

        Bean(Object... attributes)
        {
            for (int i = 0; i < attributes.length; i += 2)
                values.put((String) attributes[i], attributes[i + 1]);
        }

        public Object getAttribute(String name) throws AttributeNotFoundException
        {
            if (!values.containsKey(name))
                throw new AttributeNotFoundException(name);
            return values.get(name);
        }

        public AttributeList getAttributes(String[] names)
        {
            AttributeList list = new AttributeList();
            for (String name : names)
                if (values.containsKey(name))
                    list.add(new Attribute(name, values.get(name)));
            return list;
        }

        public void setAttribute(Attribute attribute)
        {
        }

        public AttributeList setAttributes(AttributeList attributes)
        {
            return new AttributeList();
        }

        public Object invoke(String action, Object[] params, String[] signature)
        {
            return null;
        }

        public MBeanInfo getMBeanInfo()
        {
            return new MBeanInfo(Bean.class.getName(), "a test MBean", new MBeanAttributeInfo[0], null, null, null);
        }
    }
}
