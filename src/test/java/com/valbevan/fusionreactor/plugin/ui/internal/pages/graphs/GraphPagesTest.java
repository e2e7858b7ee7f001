/*
 * Checks each JVM graph page against what the platform MXBeans report. Each test calls a page as
 * "observer" through the launcher and parses the JSON. The series helper flattens every section,
 * graph and panel into one ordered list of series objects, and values pulls one string key from
 * each. Expected ids and names are rebuilt from ManagementFactory, so they follow whatever the
 * running JVM offers. The gc tests wait through awaitCollectors until the sampler has recorded
 * collector series.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.launcher.MetroStore;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * The graph pages, on the JVM's own figures that the launcher's sampler records every second.
 */
public class GraphPagesTest
{
    /**
     * Prefix shared by the JVM series ids the pages show.
     */
    private static final String APM = "/com/valbevan/fusionreactor/apm/";

    @Test
    public void heapGraphLiveShowsTheHeapSeriesWithTheirNames() throws Exception
    {
        JSONObject page = call("heapGraph");
        // Order matters: max, then allocated, then used.
        assertEquals(Arrays.asList(APM + "memory/heap/max", APM + "memory/heap/allocated", APM + "memory/heap/used"), values(series(page), "id"));
        // The third series' legend is the name stored on the metro series itself.
        assertEquals(metro().getSeries(APM + "memory/heap/used").getName(), series(page).get(2).get("legend"));
        // With no parameters the page's refresh control holds "One".
        assertEquals("One", ((JSONObject) page.get("refresh")).get("value"));
    }

    @Test
    public void nonHeapGraphByAggregatorHasARefreshButton() throws Exception
    {
        JSONObject page = call("nonHeapGraph", "type", "1m");
        List<String> ids = values(series(page), "id");
        // Only the last two ids are compared, so series placed before them do not affect the test.
        assertEquals(Arrays.asList(APM + "memory/nonheap/allocated", APM + "memory/nonheap/used"), ids.subList(ids.size() - 2, ids.size()));
        // Putting the aggregators into a TreeSet leaves one entry per distinct value. Every series
        // must therefore use "1m".
        assertEquals(Arrays.asList("1m"), new ArrayList<>(new TreeSet<>(values(series(page), "aggregator"))));
        assertEquals(true, page.get("refreshButton"));
    }

    @Test
    public void heapNonHeapGraphPairsEachHeapFigureWithTheSum() throws Exception
    {
        List<JSONObject> series = series(call("heapNonHeapGraph"));
        // The second-to-last series sums non-heap used and heap used through the "_|_" join.
        assertEquals(APM + "memory/nonheap/used_|_" + APM + "memory/heap/used", series.get(series.size() - 2).get("id"));
        // The last four legends alternate between each sum and its heap figure: allocated first,
        // then used.
        List<String> legends = values(series, "legend");
        assertEquals(Arrays.asList("Non-Heap + Heap (Allocated)", "Heap - Allocated (MB)", "Non-Heap + Heap (Used)", "Heap - Used (MB)"),
            legends.subList(legends.size() - 4, legends.size()));
    }

    @Test
    public void mxSpacesShowsTheNamedPoolAndOffersEveryPool() throws Exception
    {
        TreeSet<String> pools = new TreeSet<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            if (pool.getUsage() != null)
                pools.add(pool.getName());
        // The TreeSet sorts by name, and the last name is the one used for the page.
        String pool = pools.last();
        JSONObject page = call("mxSpaces", "name", pool, "type", "5s");
        assertEquals("Memory Spaces - " + pool, page.get("title"));
        JSONObject selector = (JSONObject) ((JSONArray) page.get("topControls")).get(0);
        // The selector's options are expected to list every valid pool, sorted by name.
        assertEquals(new ArrayList<>(pools), values((JSONArray) selector.get("options"), "value"));
        List<String> ids = values(series(page), "id");
        assertEquals(Arrays.asList(APM + "memory/pool/" + pool + "/allocated", APM + "memory/pool/" + pool + "/used"),
            ids.subList(ids.size() - 2, ids.size()));
    }

    @Test
    public void bufferPoolGraphDefaultsToTheFirstPoolByName() throws Exception
    {
        TreeSet<String> pools = new TreeSet<>();
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
            pools.add(pool.getName());
        JSONObject page = call("bufferPoolGraph");
        String first = "/com/valbevan/fusionreactor/buffer/pool/" + pools.first();
        assertEquals("Buffer Pool - " + pools.first(), page.get("title"));
        // Without a "name" parameter the page picks that first pool, and it shows exactly two
        // series: capacity then used.
        assertEquals(Arrays.asList(first + "/capacity", first + "/used"), values(series(page), "id"));
    }

    @Test
    public void gcgraphShowsTheNamedCollector() throws Exception
    {
        // The first collector the platform reports is the one whose page is checked.
        String collector = ManagementFactory.getGarbageCollectorMXBeans().get(0).getName();
        // before any collector's series is recorded, the page still shows the named one
        for (Series<?> series : metro().getSeries(Pattern.compile(APM + "memory/gc/.*")))
            ((MetroStore) metro()).remove(series.getId());
        assertEquals("Garbage Collection - " + collector, call("gcgraph", "name", collector).get("title"));
        // After the wait the named collector's series exist, so the page should list its activity
        // and time ids.
        awaitCollectors();
        JSONObject page = call("gcgraph", "name", collector);
        assertEquals("Garbage Collection - " + collector, page.get("title"));
        assertEquals(Arrays.asList(APM + "memory/gc/" + collector + "/activity", APM + "memory/gc/" + collector + "/time"), values(series(page), "id"));
    }

    @Test
    public void gctimegraphStacksTheTimeOfEveryCollector() throws Exception
    {
        awaitCollectors();
        TreeSet<String> times = new TreeSet<>();
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans())
            times.add(APM + "memory/gc/" + collector.getName() + "/time");
        JSONObject page = call("gctimegraph", "type", "5s");
        // Only the graph with id "graph_gctimegraph" is checked, not the page's other graphs.
        List<JSONObject> timeSeries = series(graph(page, "graph_gctimegraph"));
        assertEquals(new ArrayList<>(times), values(timeSeries, "id"));
        assertEquals("regular", timeSeries.get(0).get("stacked"));
        assertEquals("5s", timeSeries.get(0).get("aggregator"));
        assertEquals(true, page.get("refreshButton"));
    }

    @Test
    public void memoryHasAGraphForEachPoolLinkingToItsPage() throws Exception
    {
        List<String> pools = new ArrayList<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            if (pool.getUsage() != null)
                pools.add(pool.getName());
        int buffers = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).size();
        JSONObject page = call("memory");
        JSONArray graphs = (JSONArray) ((JSONObject) ((JSONArray) page.get("sections")).get(0)).get("graphs");
        // One graph for each valid memory pool and each buffer pool, plus two more. With 4 pools
        // and 2 buffer pools that makes 8.
        assertEquals(2 + pools.size() + buffers, graphs.size());
        // All x-axis labels are joined into one string, so each pool's link can be found in it.
        String labels = values(graphs, "xAxisLabel").toString();
        for (String pool : pools)
            assertTrue(labels, labels.contains("?p=mxSpaces&name=" + URLEncoder.encode(pool, "UTF-8") + "'>" + pool + " (MB)"));
    }

    @Test
    public void threadStateGraphLiveStacksFourStates() throws Exception
    {
        JSONObject page = call("threadStateGraph", "size", "60");
        String status = APM + "cpu/thread/status/";
        // The four thread states come in this order, and the fourth is stacked as "regular".
        assertEquals(Arrays.asList(status + "RUNNABLE", status + "TIMED_WAITING", status + "WAITING", status + "BLOCKED"), values(series(page), "id"));
        assertEquals("regular", series(page).get(3).get("stacked"));
        // With "size" 60 the refresh control holds "Five", not the "One" seen on the heap page.
        assertEquals("Five", ((JSONObject) page.get("refresh")).get("value"));
    }

    private static JSONObject call(String pageId, String... parameters) throws Exception
    {
        return (JSONObject) JSONValue.parse(TestHost.launcher().call(pageId, "observer", parameters));
    }

    private static IMetro metro() throws Exception
    {
        // Reaches the IMetro behind the service, from which series can be looked up and listed by
        // pattern.
        return TestHost.launcher().service(IMetroService.class).service();
    }

    /** The sampler records a collector's figures from its second round on. */
    private static void awaitCollectors() throws Exception
    {
        List<GarbageCollectorMXBean> collectors = ManagementFactory.getGarbageCollectorMXBeans();
        // Waiting uses the last collector in the platform's list, on the assumption that by the
        // time its series exists the others do too.
        String last = APM + "memory/gc/" + collectors.get(collectors.size() - 1).getName() + "/activity";
        // Waits at most 50 × 100 ms = 5 s. If the series never appears it simply returns, and the
        // assertions that follow then fail.
        for (int i = 0; i < 50 && metro().getSeries(last) == null; i++)
            Thread.sleep(100);
    }

    private static JSONObject graph(JSONObject page, String id)
    {
        // Goes through every section's graphs in order and returns the first one with a matching
        // id.
        for (Object section : (JSONArray) page.get("sections"))
            for (Object graph : (JSONArray) ((JSONObject) section).get("graphs"))
                if (id.equals(((JSONObject) graph).get("id")))
                    return (JSONObject) graph;
        // null means no graph has that id. A caller passing this on to series would throw a
        // NullPointerException.
        return null;
    }

    /** Every series of every panel (of every graph section, or of one graph), in order. */
    private static List<JSONObject> series(JSONObject pageOrGraph)
    {
        List<JSONObject> series = new ArrayList<>();
        JSONArray graphs = new JSONArray();
        // A graph object has no "sections", so it is wrapped on its own. Sections with no "graphs"
        // key are skipped.
        if (pageOrGraph.get("sections") == null)
            graphs.add(pageOrGraph);
        else
            for (Object section : (JSONArray) pageOrGraph.get("sections"))
                if (((JSONObject) section).get("graphs") != null)
                    graphs.addAll((JSONArray) ((JSONObject) section).get("graphs"));
        for (Object graph : graphs)
            for (Object panel : (JSONArray) ((JSONObject) graph).get("panels"))
                for (Object one : (JSONArray) ((JSONObject) panel).get("series"))
                    series.add((JSONObject) one);
        return series;
    }

    private static List<String> values(List<?> objects, String key)
    {
        List<String> values = new ArrayList<>();
        for (Object object : objects)
            values.add((String) ((JSONObject) object).get(key));
        return values;
    }
}
