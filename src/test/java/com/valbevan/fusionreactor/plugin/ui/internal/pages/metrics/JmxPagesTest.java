/*
 * Registers fake MBeans on the platform MBean server, restarts the metrics page components through
 * SCR so they find them, waits for the host's collector to record one known series, then renders a
 * page through the launcher and checks its JSON text. The cells helper flattens every table row
 * found anywhere in a page's JSON into one "|a,b|c,d|" string, so rows can be matched with
 * contains; WebMetricsTest reuses it. Each test adds the ObjectNames it registers to a shared
 * list. After each test, the names in that list are unregistered, the pages are restarted once
 * more, and the test checks that no page reference is left for cassMetrics or vertx.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.Series;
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
import java.util.regex.Pattern;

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
 * server, whose series the host's collector records. The pages look for the MBeans when they
 * activate, so each test restarts them after registering.
 */
public class JmxPagesTest
{
    /**
     * Simple class names of the page components that restartPages cycles; each is appended to the
     * metrics package name to form the SCR component name, so a renamed page class must be renamed
     * here as well.
     */
    private static final String[] PAGES = {"CassandraMetrics", "CassandraKeyspaceMetrics", "CassandraTaskMetrics", "VertXMetrics"};
    /**
     * Series id prefixes; in page JSON each id appears with every slash written as \/, because
     * JSON.simple escapes '/', so the tests escape their expected ids the same way.
     */
    private static final String CASSANDRA = "/com/valbevan/fusionreactor/cassandra/";
    private static final String VERTX = "/com/valbevan/fusionreactor/vertx/";
    /**
     * ObjectName domain and its colon, so callers append only the key properties.
     */
    private static final String METRICS = "org.apache.cassandra.metrics:";
    private final List<ObjectName> registered = new ArrayList<>();

    @After
    public void unregister() throws Exception
    {
        // Unregistering comes before the restart, so the restarted components see none of this
        // test's MBeans, and the null page references then show that the pages are gone without
        // them.
        for (ObjectName name : registered)
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        registered.clear();
        restartPages();
        assertNull(Launcher.pageReference(TestHost.launcher().context(), "cassMetrics", 0));
        assertNull(Launcher.pageReference(TestHost.launcher().context(), "vertx", 0));
    }

    @Test
    public void cassMetricsShowsTheStorageServiceTheLoadAndTheCollectedSeries() throws Exception
    {
        // The same single key is used in LoadMap and HostIdMap, and the check below expects the
        // two joined into one row as key, host id, load.
        Map<String, Object> load = Collections.<String, Object>singletonMap("10.0.0.1", "1.5 MB");
        // Attributes are passed as name, value pairs that Bean stores; LocalHostId is not among
        // them, which the "Local Host Id" check further down relies on.
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "Test Cluster", "CommitLogLocation", "/data/commitlog",
            "SavedCachesLocation", "/data/caches", "GossipRunning", true, "NativeTransportRunning", true, "RPCServerRunning", false,
            "LoadString", "1.5 MB", "ReleaseVersion", "3.11.4", "LoadMap", load,
            "HostIdMap", Collections.<String, Object>singletonMap("10.0.0.1", "a1b2"));
        register("org.apache.cassandra.db:type=Commitlog", "ActiveOnDiskSize", 4096L, "ActiveContentSize", 1024L);
        // A latency meter with both Count and Mean; its Mean of 250.0 reappears below as the mean
        // of the client/read/Latency series.
        register(METRICS + "type=ClientRequest,scope=Read,name=Latency", "Count", 9L, "Mean", 250.0);
        // The key cache gets a meter (Hits, with Count) and a gauge (HitRate, with only Value);
        // the page must turn only the meter into a series.
        register(METRICS + "type=Cache,scope=KeyCache,name=Hits", "Count", 5L);
        register(METRICS + "type=Cache,scope=KeyCache,name=HitRate", "Value", 0.5);
        restartPages();
        // Blocks until the collector has recorded this series, so the page rendered next is not
        // raced against the first collection.
        collected(CASSANDRA + "commitlog/change/disksize");
        String page = TestHost.launcher().call("cassMetrics", "observer");
        String cells = cells(page);
        // Each expected row is wrapped in | on both sides, so a row that merely starts or ends
        // with the same values would not match.
        assertTrue(cells, cells.contains("|Cluster Name,Test Cluster|") && cells.contains("|Release Version,3.11.4|")
            && cells.contains("|10.0.0.1,a1b2,1.5 MB|"));
        // LocalHostId is missing: its row is left out
        assertTrue(cells, !cells.contains("Local Host Id"));
        // Each short id gets the CASSANDRA prefix and has every / replaced by \/, then is searched
        // as the whole "id":"..." pair in the raw JSON text.
        for (String id : new String[] {"commitlog/disk/disksize", "commitlog/change/activesize", "client/read/Latency", "client/cache/key/Hits"})
            assertTrue(id, page.contains("\"id\":\"" + (CASSANDRA + id).replace("/", "\\/") + "\""));
        // the key cache's gauge has no Count: only its meter is a series
        assertFalse(page, page.contains("HitRate"));
        // Compared with zero tolerance: the mean of this fresh series must equal the MBean's Mean
        // exactly.
        assertEquals(250.0, metro().getSeries(CASSANDRA + "client/read/Latency").getMetrics().getMean(), 0);
        // The titles are looked for in the combined TOC JSON of all contributors, so it does not
        // matter which one supplies them.
        assertTrue(toc().contains("Cassandra Metrics") && toc().contains("Cassandra Task Metrics"));
    }

    @Test
    public void cassKeySpaceMetricsListsTheKeyspacesAndGraphsTheChosenOne() throws Exception
    {
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "c");
        // Two keyspaces times four names gives eight MBeans with identical Value and Mean, so both
        // keyspaces reach the selector while only the chosen one may be graphed.
        for (String keyspace : new String[] {"system", "shop"})
            for (String name : new String[] {"LiveDiskSpaceUsed", "TotalDiskSpaceUsed", "ReadLatency", "WriteLatency"})
                register(METRICS + "type=Keyspace,keyspace=" + keyspace + ",name=" + name, "Value", 2048L, "Mean", 3.5);
        restartPages();
        // LiveDiskSpaceChange is not one of the registered MBean names; it is a series the
        // collector records for the shop keyspace, and the wait ensures that keyspace has been
        // collected.
        collected(CASSANDRA + "keyspace/shop/LiveDiskSpaceChange");
        // Arguments after the role are parameter name, value pairs; flavor=shop chooses the
        // keyspace.
        String page = TestHost.launcher().call("cassKeySpaceMetrics", "observer", "flavor", "shop");
        assertTrue(page, page.contains("{\"value\":\"system\",\"label\":\"system\"}") && page.contains("{\"value\":\"shop\",\"label\":\"shop\"}"));
        // Graph ids for disk space put the keyspace in the middle, the latency ids put it last
        // (read\/latency\/shop), and no id under keyspace\/system\/ may appear.
        assertTrue(page, page.contains("keyspace\\/shop\\/LiveDiskSpaceUsed\",\"legend\"") && page.contains("keyspace\\/shop\\/TotalDiskSpaceChange\",\"legend\"")
            && page.contains("read\\/latency\\/shop\",\"legend\"") && !page.contains("keyspace\\/system\\/"));
        // Every LiveDiskSpaceUsed reading is the same 2048, and the change series is expected to
        // average exactly 0.0.
        assertEquals(0.0, metro().getSeries(CASSANDRA + "keyspace/shop/LiveDiskSpaceChange").getMetrics().getMean(), 0);
    }

    @Test
    public void cassKeySpaceMetricsOpensBeforeAnyKeyspaceIsRecorded() throws Exception
    {
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "c");
        restartPages();
        // Removal follows the restart and drops every keyspace series, including any recorded in
        // earlier tests, so the page is called with no keyspace recorded at all.
        for (Series<?> series : metro().getSeries(Pattern.compile(CASSANDRA + "keyspace/.*")))
            metro().remove(series.getId());
        // No flavor parameter, so no keyspace is chosen.
        String page = TestHost.launcher().call("cassKeySpaceMetrics", "observer");
        // Even with nothing to list, the page still renders its title and the flavour selector
        // field.
        assertTrue(page, page.contains("\"title\":\"Cassandra Keyspace Metrics\"") && page.contains("\"name\":\"__flavor__selector__\""));
    }

    @Test
    public void cassTaskMetricsHasARowPerThreadPool() throws Exception
    {
        register("org.apache.cassandra.db:type=StorageService", "ClusterName", "c");
        // Five request stages and one internal pool, all with the fixed figures from pool().
        for (String stage : new String[] {"RequestResponseStage", "MutationStage", "CounterMutationStage", "ReadRepairStage", "ReadStage"})
            pool("request", stage);
        pool("internal", "CompactionExecutor");
        restartPages();
        collected(CASSANDRA + "tasks/ReadStage/CurrentlyBlockedTasks");
        // type=1m picks the aggregation, which the page echoes both as the aggregator and as the
        // selected option.
        String page = TestHost.launcher().call("cassTaskMetrics", "observer", "type", "1m");
        // A group header row is its name followed by six empty cells; each pool row shows 3, 4, 1,
        // 50, 2 and 32, the figures pool() registers, in the same order.
        assertTrue(page, cells(page).contains("|Internal Tasks,,,,,,|CompactionExecutor,3,4,1,50,2,32|Request Tasks,,,,,,|"));
        // Transport Tasks has no registered pool, so the table ends with its bare header row.
        assertTrue(page, cells(page).contains("|ReadStage,3,4,1,50,2,32|") && cells(page).endsWith("|Transport Tasks,,,,,,|"));
        assertTrue(page, page.contains("\"aggregator\":\"1m\"") && page.contains("\"selected\":\"1m\""));
        // CurrentlyBlockedTasks is registered with Count 1, so its series averages 1.0.
        assertEquals(1.0, metro().getSeries(CASSANDRA + "tasks/ReadStage/CurrentlyBlockedTasks").getMetrics().getMean(), 0);
    }

    @Test
    public void vertxShowsTheDomainsMetricsAndTheCollectedSeries() throws Exception
    {
        register("vertxtest:name=vertx.event-loop-size", "Value", 8);
        register("vertxtest:name=vertx.verticles.io.HelloVerticle", "Count", 2L);
        // These names contain ':', which an unquoted ObjectName value may not hold, so the value
        // is quoted.
        register("vertxtest:name=\"vertx.http.servers.0.0.0.0:8080.get-requests\"", "Count", 17L);
        // The server's requests Count of 20 differs from its get-requests Count of 17; the page
        // shows the 17 as GET Requests, while the server's requests series records the 20.
        register("vertxtest:name=\"vertx.http.servers.0.0.0.0:8080.requests\"", "Count", 20L);
        register("vertxtest:name=vertx.eventbus.messages.received", "Count", 6L);
        register("vertxtest:name=vertx.pools.worker.vert.x-internal-blocking.in-use", "Count", 1L);
        restartPages();
        // With only the vertx MBeans present, no cassMetrics page is registered after the restart.
        assertNull(Launcher.pageReference(TestHost.launcher().context(), "cassMetrics", 0));
        collected(VERTX + "pools/blocking/worker/in-use");
        String page = TestHost.launcher().call("vertx", "observer");
        String cells = cells(page);
        // HelloVerticle is the last segment of the verticle MBean's name; no MBean here carries
        // POST requests, so that row shows Unknown.
        assertTrue(cells, cells.contains("|Event Loop Size,8|") && cells.contains("|HelloVerticle,2|") && cells.contains("|GET Requests,17|")
            && cells.contains("|POST Requests,Unknown|"));
        for (String id : new String[] {"eventbus/messages/received", "http/requests/0.0.0.0:8080", "pools/blocking/worker/in-use"})
            assertTrue(id, page.contains("\"id\":\"" + (VERTX + id).replace("/", "\\/") + "\""));
        // The server's request series takes the host and port as its last path segment and records
        // the Count of 20.
        assertEquals(20.0, metro().getSeries(VERTX + "http/requests/0.0.0.0:8080").getMetrics().getMean(), 0);
        assertTrue(toc().contains("VertX Metrics"));
    }

    /** The table rows of a page, each as "|a,b", then "|". */
    static String cells(String page)
    {
        // Rows come out one after another, e.g. rows [a,b] and [c] give "|a,b|c|"; a page with no
        // rows gives just "|".
        StringBuilder sb = new StringBuilder();
        cells(JSONValue.parse(page), sb);
        return sb.append('|').toString();
    }

    private static void cells(Object json, StringBuilder sb)
    {
        // A map holding a cells list is taken as a row: its cells' value fields are joined and
        // nothing inside the row is searched further.
        if (json instanceof Map && ((Map<?, ?>) json).get("cells") instanceof List)
        {
            sb.append('|');
            for (Object cell : (List<?>) ((Map<?, ?>) json).get("cells"))
                sb.append(((Map<?, ?>) cell).get("value")).append(',');
            // Removes the comma after the last value, so "|a,b," becomes "|a,b".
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
        // A malformed name throws MalformedObjectNameException here, before anything is
        // registered.
        ObjectName objectName = new ObjectName(name);
        // registerMBean throws if the name is already taken, e.g. by an MBean left over from an
        // earlier test, rather than reusing it.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Bean(attributes), objectName);
        // Only names that registered successfully are recorded, so the @After method unregisters
        // exactly these.
        registered.add(objectName);
    }

    /** A thread pool's MBeans, each with the figure that the task table reads. */
    private void pool(String path, String scope) throws Exception
    {
        // For example, path "request" and scope "ReadStage" give the prefix
        // ...type=ThreadPools,path=request,scope=ReadStage,name= before each figure's name.
        String pool = METRICS + "type=ThreadPools,path=" + path + ",scope=" + scope + ",name=";
        // The attribute (Value or Count) and the number type (Integer or Long) differ from figure
        // to figure.
        register(pool + "ActiveTasks", "Value", 3);
        register(pool + "PendingTasks", "Value", 4);
        register(pool + "CurrentlyBlockedTasks", "Count", 1L);
        register(pool + "CompletedTasks", "Value", 50L);
        register(pool + "TotalBlockedTasks", "Count", 2L);
        register(pool + "MaxPoolSize", "Value", 32);
    }

    private static MetroStore metro() throws Exception
    {
        // The launcher's metro service is cast to MetroStore; the cast throws if it is some other
        // implementation.
        return (MetroStore) TestHost.launcher().service(IMetroService.class);
    }

    /** Waits up to five seconds for the host's collector to record this series. */
    private static void collected(String id) throws Exception
    {
        // Polls every 100 ms; once five seconds pass it stops, and the assertion then fails with
        // the id as its message.
        for (long until = System.currentTimeMillis() + 5000; metro().getSeries(id) == null && System.currentTimeMillis() < until; )
            Thread.sleep(100);
        assertNotNull(id, metro().getSeries(id));
    }

    /** The table of contents entries of the contributors registered now. */
    private static String toc() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // A null filter returns every IUxTocContributor; each contributor's entries are serialized
        // and concatenated, so callers can only check substrings across all of them.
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
        // Both classes are loaded through SCR's own class loader, so the reflective calls match
        // the service object's types rather than the test's copy.
        Method getComponents = loader.loadClass("org.apache.felix.scr.ScrService").getMethod("getComponents", String.class);
        Class<?> component = loader.loadClass("org.apache.felix.scr.Component");
        // STATE_ACTIVE is read as an Object and compared with equals, so its concrete type does
        // not matter here.
        Object active = component.getField("STATE_ACTIVE").get(null);
        for (String page : PAGES)
            for (Object one : (Object[]) getComponents.invoke(scr, "com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics." + page))
            {
                // Disabling first deactivates the component even if it is already active, so
                // enabling gives a fresh activation.
                component.getMethod("disable").invoke(one);
                component.getMethod("enable").invoke(one);
                // Waits up to ten seconds, polling every 20 ms, for the active state; the
                // assertion names the page if it never gets there.
                long until = System.currentTimeMillis() + 10000;
                while (!active.equals(component.getMethod("getState").invoke(one)) && System.currentTimeMillis() < until)
                    Thread.sleep(20);
                assertEquals(page, active, component.getMethod("getState").invoke(one));
            }
    }

    /** An MBean with fixed attribute values. */
    public static class Bean implements DynamicMBean
    {
        /**
         * Attribute name to value, filled from the constructor's pairs and never changed
         * afterwards.
         */
        private final Map<String, Object> values = new HashMap<>();

        Bean(Object... attributes)
        {
            // Reads name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
            // last name, and a repeated name keeps its later value.
            for (int i = 0; i < attributes.length; i += 2)
                values.put((String) attributes[i], attributes[i + 1]);
        }

        public Object getAttribute(String name) throws AttributeNotFoundException
        {
            // Throwing for a missing name lets readers tell an absent attribute, such as
            // LocalHostId, apart from a stored null.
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

        /**
         * Writes are ignored, so the values stay as constructed.
         */
        public void setAttribute(Attribute attribute)
        {
        }

        public AttributeList setAttributes(AttributeList attributes)
        {
            return new AttributeList();
        }

        /**
         * The bean has no operations; every invoke returns null.
         */
        public Object invoke(String action, Object[] params, String[] signature)
        {
            return null;
        }

        public MBeanInfo getMBeanInfo()
        {
            // Declares no attributes, so readers must ask for them by name; getAttribute still
            // answers for any stored name.
            return new MBeanInfo(Bean.class.getName(), "a test MBean", new MBeanAttributeInfo[0], null, null, null);
        }
    }
}
