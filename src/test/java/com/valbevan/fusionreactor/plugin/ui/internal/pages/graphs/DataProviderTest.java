/*
 * Exercises the "gdp" feed against series written straight into the launcher's MetroStore. A
 * record call writes points one second apart from a whole minute an hour back and returns that
 * start. The tests then compare the feed's points, built with the same start, against exact
 * expected values. The request parameter "graph_g" asks for graph "g", which comes back under the
 * key "g", and the series, data and points helpers dig into that response shape.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.launcher.MetroStore;
import com.valbevan.fusionreactor.plugin.ui.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

/**
 * The graph data feed (gdp), on series that the test records, one value a second from a whole
 * minute an hour ago.
 */
public class DataProviderTest
{
    /**
     * Every series id starts with this prefix, so the regex test's "GDP/REGEX" matches
     * "/test/gdp/Regex/One" case-insensitively.
     */
    private static final String ID = "/test/gdp/";

    @Test
    public void gdpGivesTheLastValuesOfASeries() throws Exception
    {
        // Three points go in at start, start+1000 and start+2000.
        long start = record(ID + "last", 1, 2, 3);
        JSONObject graph = gdp("graph_g", ID + "last", "size", "2");
        // With "size" 2 only the last two remain: 2.0 at start+1000 and 3.0 at start+2000.
        assertEquals(points(start + 1000, 2.0, start + 2000, 3.0), data(graph, "g", 0));
    }

    @Test
    public void aCombinedIdSumsItsPartsPointByPoint() throws Exception
    {
        long start = record(ID + "sum/a", 1, 2);
        record(ID + "sum/b", 10, 20);
        // "_|_" joins the two ids into one combined series.
        JSONObject graph = gdp("graph_g", ID + "sum/a_|_" + ID + "sum/b");
        assertEquals(ID + "sum/a_|_" + ID + "sum/b", series(graph, "g", 0).get("id"));
        // a holds 1 and 2 and b holds 10 and 20 at the same times, giving 1+10=11 at start and
        // 2+20=22 at start+1000.
        assertEquals(points(start, 11.0, start + 1000, 22.0), data(graph, "g", 0));
        // parts with points at other times are summed by time
        metro().record(ID + "sum/c", start + 1000, 100);
        metro().record(ID + "sum/c", start + 2000, 200);
        // a holds 1 at start and 2 at start+1000, while c holds 100 and 200 one second later each.
        // The sum is therefore 1 at start, 2+100=102 at start+1000 and 200 at start+2000.
        List<List<Object>> summed = new ArrayList<>(points(start, 1.0, start + 1000, 102.0));
        summed.add(Arrays.<Object>asList(start + 2000, 200.0));
        assertEquals(summed, data(gdp("graph_g", ID + "sum/a_|_" + ID + "sum/c"), "g", 0));
    }

    @Test
    public void regexMatchesEveryIdContainingTheTextInAnyCase() throws Exception
    {
        record(ID + "Regex/One", 1);
        record(ID + "regex/two", 2);
        JSONArray matched = (JSONArray) ((JSONObject) gdp("graph_g", "GDP/REGEX", "regex", "true").get("g")).get("series");
        // Only the two ids recorded under "regex" in this test are expected. Another series whose
        // id contains the text would raise the count.
        assertEquals(2, matched.size());
        // without regex the id is exact: nothing matches, and a placeholder with one zero point stands in
        JSONObject exact = gdp("graph_g", "GDP/REGEX");
        assertEquals("GDP/REGEX", series(exact, "g", 0).get("id"));
        // The placeholder's value is the Long 0, not the Double 0.0, so the expected value must be
        // 0L.
        assertEquals(0L, ((JSONArray) data(exact, "g", 0).get(0)).get(1));
    }

    @Test
    public void pieGivesEachSeriesItsShareOfTheFirstPointsByItsId() throws Exception
    {
        record(ID + "pie/a", 1, 5);
        record(ID + "pie/b", 3);
        JSONObject graph = gdp("graph_g", ID + "pie/a," + ID + "pie/b", "mode", "pie");
        // The first points are a=1 and b=3, out of a total of 4, so a gets 1/4 = 25% and b gets
        // 3/4 = 75%. a's later 5 is ignored.
        assertEquals(25.0, ((JSONArray) data(graph, ID + "pie/a", 0).get(0)).get(1));
        assertEquals(75.0, ((JSONArray) data(graph, ID + "pie/b", 0).get(0)).get(1));
        // a series with no values in the time window has a zero share
        metro().record(ID + "pie/now", System.currentTimeMillis(), 4);
        // "time" 60000 limits the window to the last minute. a, recorded an hour back, has nothing
        // in it.
        graph = gdp("graph_g", ID + "pie/a," + ID + "pie/now", "mode", "pie", "time", "60000");
        assertEquals(0.0, ((JSONArray) data(graph, ID + "pie/a", 0).get(0)).get(1));
        // The share is computed only from pie/now's 4, so it takes 100% of the total.
        assertEquals(100.0, ((JSONArray) data(graph, ID + "pie/now", 0).get(0)).get(1));
    }

    @Test
    public void autoscaleLeavesTheScaleOutAndIsEchoed() throws Exception
    {
        // The last argument, 100, is what shows up as the series "max" below.
        metro().describe(ID + "scaled", "Scaled", "Scaled", "", "%", 100d);
        record(ID + "scaled", 50);
        assertEquals(100.0, series(gdp("graph_g", ID + "scaled"), "g", 0).get("max"));
        JSONObject scaled = gdp("graph_g", ID + "scaled", "autoscale", "true");
        // Autoscale drops the described max to 0.0. The response also carries "autoscale" true at
        // its top level.
        assertEquals(0.0, series(scaled, "g", 0).get("max"));
        assertEquals(true, scaled.get("autoscale"));
    }

    @Test
    public void anAggregatorTypeGivesMeansAndACountIdGivesCounts() throws Exception
    {
        long start = record(ID + "agg", 1, 2, 3, 4, 5, 10);
        // 5s buckets line up with start because start is a whole minute. 1..5 at start..start+4000
        // average to 3.0, and 10 at start+5000 stands alone.
        assertEquals(points(start, 3.0, start + 5000, 10.0), data(gdp("graph_g", ID + "agg", "type", "5s"), "g", 0));
        JSONObject counts = gdp("graph_g", ID + "agg/count", "type", "5s");
        assertEquals(ID + "agg/count", series(counts, "g", 0).get("id"));
        // Appending "/count" to the id gives the number of points per bucket: 5 in the first and 1
        // in the second.
        assertEquals(points(start, 5.0, start + 5000, 1.0), data(counts, "g", 0));
    }

    private static MetroStore metro() throws Exception
    {
        // The cast to MetroStore gives access to record and describe for writing test data.
        return (MetroStore) TestHost.launcher().service(IMetroService.class);
    }

    private static long record(String id, double... values) throws Exception
    {
        // Subtract an hour, then round down to a minute. For example, now=3,725,500 gives 125,500,
        // which becomes 2 minutes, or 120,000.
        long start = (System.currentTimeMillis() - 3600000) / 60000 * 60000;
        for (int i = 0; i < values.length; i++)
            metro().record(id, start + i * 1000, values[i]);
        return start;
    }

    private static JSONObject gdp(String... parameters) throws Exception
    {
        // The parameters go in as alternating names and values, and the call runs as "observer".
        return (JSONObject) JSONValue.parse(TestHost.launcher().call("gdp", "observer", parameters));
    }

    private static JSONObject series(JSONObject graphs, String graph, int index)
    {
        // Looks up graph key graph, then the series at index in its "series" array.
        return (JSONObject) ((JSONArray) ((JSONObject) graphs.get(graph)).get("series")).get(index);
    }

    private static JSONArray data(JSONObject graphs, String graph, int index)
    {
        // Each point in "data" is a pair [time, value].
        return (JSONArray) series(graphs, graph, index).get("data");
    }

    private static List<List<Object>> points(long x1, double y1, long x2, double y2)
    {
        // Builds two [time, value] pairs, shaped like the parsed "data" so the lists can be
        // compared with equals.
        return Arrays.asList(Arrays.<Object>asList(x1, y1), Arrays.<Object>asList(x2, y2));
    }
}
