/*
 * Serves graph data as JSON. Each request parameter whose key starts with graph_ names one or more
 * metro series. Each match becomes a GraphDataSeries, and the series are grouped into
 * GraphDataGraph objects keyed by graph name, or by series id in pie mode. doCommand resets the
 * per-request fields, reads the request-wide options, runs doCustom and writes either the
 * serialized map or an error object. doSeries chooses, for each matched series, between an
 * aggregator, raw numeric values, per-second mean transaction durations or per-second counts, and
 * it sums names joined by _|_ into one series. The fields time, size, type, useCount and graphData
 * are shared across these steps, so they must be set before doCustom runs.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.SeriesAggregator;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.TransactionMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.graph.datastore.GraphDataGraph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.datastore.GraphDataSeries;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DataProvider extends PageContributorImpl {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMetroService metroService;

  /**
   * Taken once from metroService at activation and used for every lookup after that.
   */
  private IMetro metro;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  private boolean useRegex = true;

  /**
   * Window in milliseconds back from now, or null for each series' default discrete values.
   * doCustom sets it from the time parameter, which must parse as an integer.
   */
  private Integer time;

  /**
   * Point-count limit, kept as a string and parsed at each use. When set, its lookup runs after
   * the time-window lookup and replaces that result.
   */
  private String size = null;

  /**
   * Maps a graph key (the request key after graph_, or a series id in pie mode) to its
   * GraphDataGraph, plus an optional autoscale flag. It is serialized as the response body.
   */
  private Map<String, Object> graphData;

  /**
   * Set by a /count suffix on a requested name, making transaction and aggregator series report
   * counts instead of means. doSeries clears it before returning.
   */
  private boolean useCount = false;

  /**
   * When true, fixed scale limits from metro are not copied and combined series do not sum the
   * maxima of their parts.
   */
  private boolean autoScaleEnabled = false;

  private String mode;

  /**
   * Request-wide aggregator id. When present, it overrides the aggregator part of every
   * SeriesRequest value.
   */
  private String type;

  @Override protected void activate(ComponentContext context) {
    super.activate(context);
    metro = metroService.service();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void doCommand() throws Exception {
    // Reset first so nothing from an earlier request carries into this one.
    useRegex = true;
    time = null;
    size = null;
    graphData = new HashMap<String, Object>();
    useCount = false;
    autoScaleEnabled = false;
    mode = null;
    type = null;
    // A missing regex parameter gives false, so names are then looked up exactly.
    useRegex = Boolean.valueOf((String) parameters.get("regex"));
    mode = (String) parameters.get("mode");
    size = (String) parameters.get("size");
    type = (String) parameters.get("type");
    // String.valueOf turns a missing value into the text null, which parses as false.
    autoScaleEnabled = Boolean.valueOf(String.valueOf(parameters.get("autoscale")));
    //do the request
    doCustom();
    //set the data or return no data
    if (graphData == null || graphData.size() == 0) {
      // Reached only when no graph_ parameter was sent. Any request yields at least one series,
      // placeholder included, so the map is otherwise non-empty.
      setPageString("{\"graphError\":\"No Data for graph.\"}");
    }
    else {
      // The flag is echoed back only when the client sent it.
      if (parameters.containsKey("autoscale")) {
        graphData.put("autoscale", autoScaleEnabled);
      }

      setPageString(SerializeJson.serialize(graphData).toString());
    }
    // Cleared so no request state stays on the component between calls. useCount is already false
    // after each doSeries.
    useRegex = true;
    time = null;
    size = null;
    graphData = null;
    mode = null;
    type = null;
  }

  /**
   * Requests are built from the parameters before time is parsed. Both steps rely on type, mode
   * and size already being set by doCommand, since SeriesRequest reads type.
   */
  public void doCustom() {
    List<SeriesRequest> requested = buildRequestedSeriesList();

    time = parameters.get("time") == null ? null : Integer.valueOf((String) parameters.get("time"));

    List<GraphDataSeries> series = doAllRequested(requested);

    // Pie mode groups series by id instead of graph key and turns their first values into
    // percentages.
    if (mode != null && mode.equals("pie")) {
      doPieSort(series);
    }
    else {
      doSort(series);
    }
  }

  /**
   * Returns every matched series in request order, or a single zero placeholder when a request
   * matches nothing, so each requested entry still appears.
   */
  private List<GraphDataSeries> doAllRequested(List<SeriesRequest> requested) {
    List<GraphDataSeries> graphDataSeries = new ArrayList<GraphDataSeries>();

    for (SeriesRequest request : requested) {
      List<GraphDataSeries> captured =
          doSeries(request.id, request.agg, request.gtype, request.graph, request.panel);

      if (captured.size() != 0) {
        graphDataSeries.addAll(captured);
      }
      else {
        graphDataSeries.add(emptySeries(request.id, request.graph, request.panel));
      }
    }

    return graphDataSeries;
  }

  /**
   * Placeholder series with one point of value 0 at the current time, tagged with the request's
   * graph and panel.
   */
  private GraphDataSeries emptySeries(String id, String graph, String panel) {
    GraphDataSeries gds = new GraphDataSeries(id);
    gds.addDataPoint(System.currentTimeMillis(), 0);
    gds.setPanel(panel);
    gds.setGraph(graph);
    return gds;
  }

  /**
   * Adds one request per comma-separated value of each graph_ parameter. Example: graph_cpu=a,b
   * gives two requests for graph cpu, with ids a and b.
   */
  @SuppressWarnings("unchecked")
  private List<SeriesRequest> buildRequestedSeriesList() {
    List<SeriesRequest> requests = new ArrayList<SeriesRequest>();

    for (Object keyObj : parameters.keySet()) {
      String key = (String) keyObj;
      if (key.startsWith("graph_")) {
        final String[] valueSplit = ((String) parameters.get(key)).split(",");
        for (String value : valueSplit) {
          requests.add(new SeriesRequest(key, value));
        }
      }
    }
    return requests;
  }

  /**
   * Replaces each series' first value with its percentage of the total of first values. Example:
   * first values 30 and 10 give a sum of 40, then 75 and 25.
   */
  private void doPieSort(List<GraphDataSeries> series) {
    final double sum = sumSeries(series);

    for (GraphDataSeries dataSeries : series) {
      // Only the first point is used. A placeholder series always has one point, and a matched
      // series with no points in the window gets a zero point, so get(0) does not fail.
      if (dataSeries.getDataPoints().isEmpty()) {
        dataSeries.addDataPoint(System.currentTimeMillis(), 0);
      }
      final GraphDataSeries.DataPoint point = dataSeries.getDataPoints().get(0);
      final double value = point.getY().doubleValue();
      final double percent = (value / sum) * 100;
      point.setY(percent);
      //get the graph for the pie
      GraphDataGraph graph = getGraph(dataSeries.getId());
      graph.addSeries(dataSeries);
    }
  }

  /**
   * Series with no points add 0.
   */
  private double sumSeries(List<GraphDataSeries> series) {
    double num = 0;
    for (GraphDataSeries dataSeries : series) {
      num += dataSeries.getDataPoints().isEmpty() ? 0 : dataSeries.getDataPoints().get(0).getY().doubleValue();
    }
    return num;
  }

  /**
   * Series that share a graph key land in the same GraphDataGraph, in list order.
   */
  private void doSort(List<GraphDataSeries> series) {
    for (GraphDataSeries dataSeries : series) {
      //get the graph for the series
      GraphDataGraph graph = getGraph(dataSeries.getGraph());
      graph.addSeries(dataSeries);
    }
  }

  /**
   * Creates and stores a graph the first time an id is used. graphData must already be set by
   * doCommand.
   */
  private GraphDataGraph getGraph(String id) {
    GraphDataGraph graph = (GraphDataGraph) graphData.get(id);
    if (graph == null) {
      graph = new GraphDataGraph();
      graphData.put(id, graph);
    }
    return graph;
  }

  /**
   * Resolves one requested name to graph series. The type parameter is the request's aggregator id
   * and hides the field of the same name.
   */
  private List<GraphDataSeries> doSeries(String name, String type, String graphType, String graph, String panel) {
    // Names joined by _|_ are resolved part by part, then summed into one series named with the
    // whole string. Each part may carry its own /count suffix.
    if (name.contains("_|_")) {
      // The pipe is escaped because split takes a regex, so the separator matches literally: a_|_b
      // gives a and b.
      String[] split = name.split("_|_".replace("|", "\\|"));
      List<GraphDataSeries> series = new ArrayList<GraphDataSeries>();
      for (String s : split) {
        series.addAll(doSeries(s, type, graphType, graph, panel));
      }
      return aggregateSeries(series, name, graph, panel);
    }
    // Example: cpu/count sets useCount and looks up cpu.
    if (name.endsWith("/count")) {
      //this is an aggregated series
      useCount = true;
      name = name.substring(0, name.lastIndexOf('/'));
    }
    ArrayList<GraphDataSeries> graphSerieses = new ArrayList<GraphDataSeries>();
    List<Series<?>> series;
    if (useRegex) {
      // The name is inserted unquoted, so regex characters in it take effect. The pattern matches
      // the name anywhere in a series name, ignoring case.
      Pattern pattern = Pattern.compile(".*" + name + ".*", Pattern.CASE_INSENSITIVE);
      series = metro.getSeries(pattern);
    }
    else {
      // An exact lookup yields at most one series.
      Series<?> single = metro.getSeries(name);
      series = new ArrayList<Series<?>>();
      if (single != null) {
        series.add(single);
      }
    }
    for (Series metroSeries : series) {
      metroSeries.cycleCurrentAggregate();
      synchronized (metroSeries) {
        GraphDataSeries graphSeries;
        // An aggregator is used only when the series has some and the request names one other than
        // none or empty. If the series lacks the named aggregator, the result is null and the
        // series is skipped.
        if (metroSeries.getAggregators().size() != 0 && type != null && !type.equals("none") && !type.equals("")) {
          graphSeries = useAggregator(metroSeries, type);
        }
        else if (metroSeries instanceof NumericSeries) {
          graphSeries = useNumericSeries((NumericSeries) metroSeries);
        }
        else if (metroSeries instanceof TransactionSeries) {
          graphSeries = useTransactionSeries((TransactionSeries) metroSeries);
        }
        else {
          graphSeries = useNonNumericSeries(metroSeries);
        }
        if (graphSeries != null) {
          // In stacked graphs, each series gets a max of -1.
          if (graphType != null && graphType.equalsIgnoreCase("stacked")) {
            graphSeries.setMax(-1);
          }
          graphSeries.setPanel(panel);
          graphSeries.setGraph(graph);
          graphSerieses.add(graphSeries);
        }
      }
    }
    // Cleared here so a /count suffix affects only this name.
    useCount = false;

    return graphSerieses;
  }

  /**
   * Without /count, builds one point per whole second holding the mean duration of the
   * transactions stamped in that second. With /count, it uses the counting path and appends /count
   * to the id. Points come from a HashMap, so they are added in no fixed time order.
   */
  @SuppressWarnings("unchecked") private GraphDataSeries useTransactionSeries(TransactionSeries metroSeries) {
    GraphDataSeries newSeries = new GraphDataSeries(metroSeries.getId(), metroSeries.getName());
    if (useCount) {
      final GraphDataSeries count = useNonNumericSeries(metroSeries);
      count.setId(count.getId() + "/count");
      return count;
    }

    List values;
    if (time == null) {
      values = metroSeries.getDiscreteValues();
    }
    else {
      values = metroSeries.getDiscreteValues(System.currentTimeMillis() - time);
    }

    // The size lookup runs last, so size wins when both size and time are given.
    if (size != null) {
      //get only the size requested
      int sizeNum = Integer.valueOf(size);
      values = metroSeries.getDiscreteValues(sizeNum);
    }

    Map<Long, Aggregate> aggregatedValues = new HashMap<Long, Aggregate>();

    for (Object object : values) {
      TransactionMetric<? extends BaseTransaction> metric = (TransactionMetric<? extends BaseTransaction>) object;
      long timeStamp = trimTime(metric.getTimestamp());
      Aggregate current = aggregatedValues.get(timeStamp) == null ? new Aggregate() : aggregatedValues.get(timeStamp);
      current.update(((BaseTransaction) metric.getValue()).getDuration());
      aggregatedValues.put(timeStamp, current);
    }

    for (Map.Entry<Long, Aggregate> entry : aggregatedValues.entrySet()) {
      newSeries.addDataPoint(entry.getKey(), entry.getValue().getMean());
    }

    return newSeries;
  }

  /**
   * Counts the metrics in each whole second. Example: timestamps 12345678, 12345999 and 12346001
   * give points (12345000, 2) and (12346000, 1). Point order follows HashMap iteration.
   */
  private GraphDataSeries useNonNumericSeries(Series metroSeries) {
    GraphDataSeries newSeries = new GraphDataSeries(metroSeries.getId(), metroSeries.getName());
    List<Metric<?>> values;
    if (time == null) {
      values = metroSeries.getDiscreteValues();
    }
    else {
      values = metroSeries.getDiscreteValues(System.currentTimeMillis() - time);
    }

    if (size != null) {
      //get only the size requested
      int sizeNum = Integer.valueOf(size);
      values = metroSeries.getDiscreteValues(sizeNum);
    }

    Map<Long, Integer> aggregatedValues = new HashMap<Long, Integer>();

    for (Metric metric : values) {
      long x = trimTime(metric.getTimestamp());
      Integer fromMap = aggregatedValues.get(x);
      if (fromMap == null ) {
        aggregatedValues.put(x, 1);
      }
      else {
        aggregatedValues.put(x, fromMap + 1);
      }
    }

    for (Map.Entry<Long, Integer> entry : aggregatedValues.entrySet()) {
      newSeries.addDataPoint(entry.getKey(), entry.getValue());
    }

    return newSeries;
  }

  /**
   * Truncates milliseconds to whole seconds: 12345678 becomes 12345000.
   */
  private long trimTime(long timestamp) {
    timestamp /= 1000;
    timestamp *= 1000;
    return timestamp;
  }

  /**
   * Sums the parts point by point, merging points that fall in the same second. Example: points
   * (1000, 2), (2000, 3) and (1500, 4) give (1000, 6) and (2000, 3). A new point keeps its part's
   * exact x. The search is linear for each point, and the method always returns a one-element
   * list.
   */
  private List<GraphDataSeries> aggregateSeries(List<GraphDataSeries> series, String name, String graph, String panel) {
    GraphDataSeries newSeries = new GraphDataSeries(name);
    newSeries.setPanel(panel);
    newSeries.setGraph(graph);
    for (GraphDataSeries part : series) {
      // Without autoscale, the combined max is the sum of the part maxima and the min is the
      // smallest part min.
      if (!autoScaleEnabled) {
        newSeries.setMax(newSeries.getMax() + part.getMax());
        newSeries.setMin(Math.min(newSeries.getMin(), part.getMin()));
      }
      for (int i = 0; i < part.getDataPoints().size(); i++) {
        // the combined point of the same second, if any
        int j = 0;
        while (j < newSeries.getDataPoints().size()
            && trimTime(newSeries.getDataPoints().get(j).getX()) != trimTime(part.getDataPoints().get(i).getX())) {
          j++;
        }
        //if the series has a data point
        if (newSeries.getDataPoints().size() > j && newSeries.getDataPoints().get(j) != null) {
          //increment by adding it
          newSeries.getDataPoints().get(j).setY(part.getDataPoints().get(i)
              .getY().doubleValue() + newSeries.getDataPoints().get(j).getY().doubleValue());
        }
        else {
          newSeries.addDataPoint(part.getDataPoints().get(i).getX(), part.getDataPoints().get(i).getY());
        }
      }
    }
    List<GraphDataSeries> seriesList = new ArrayList<GraphDataSeries>();
    seriesList.add(newSeries);
    return seriesList;
  }

  /**
   * Keeps each raw value at its exact timestamp, with no per-second grouping. Every value must be
   * a Number.
   */
  @SuppressWarnings("unchecked") private GraphDataSeries useNumericSeries(NumericSeries numericSeries) {
    GraphDataSeries graphSeries = new GraphDataSeries(numericSeries.getId(), numericSeries.getName());

    // Fixed limits are copied only when the series has them set and its scale is not dynamic.
    if (!autoScaleEnabled) {
      if (numericSeries.isMaxSet() && !numericSeries.isScaleDynamic()) {
        graphSeries.setMax(numericSeries.getScaleMaximum().doubleValue());
      }
      if (numericSeries.isMinSet() && !numericSeries.isScaleDynamic()) {
        graphSeries.setMin(numericSeries.getScaleMinimum().doubleValue());
      }
    }

    List values;
    if (time == null) {
      values = numericSeries.getDiscreteValues();
    }
    else {
      values = numericSeries.getDiscreteValues(System.currentTimeMillis() - time);
    }

    if (size != null) {
      //get only the size requested
      int sizeNum = Integer.valueOf(size);
      values = numericSeries.getDiscreteValues(sizeNum);
    }

    for (Object object : values) {
      Metric<?> metric = (Metric<?>) object;
      graphSeries.addDataPoint(metric.getTimestamp(), ((Number) metric.getValue()).doubleValue());
    }
    return graphSeries;
  }

  /**
   * Picks the first aggregator whose id equals type, ignoring case. If none matches, it returns
   * null.
   */
  private GraphDataSeries useAggregator(Series series, String type) {
    final Collection<SeriesAggregator> aggregators = series.getAggregators();
    SeriesAggregator aggregator = null;
    for (SeriesAggregator seriesAggregator : aggregators) {
      if (seriesAggregator.getId().equalsIgnoreCase(type)) {
        aggregator = seriesAggregator;
        break;
      }
    }
    if (aggregator == null) {
      return null;
    }

    return doAggregator(series, aggregator);
  }

  /**
   * Each aggregator point becomes its count when /count was given, or its mean otherwise. In the
   * count case, the id also gets /count appended.
   */
  private GraphDataSeries doAggregator(Series series, SeriesAggregator aggregator) {
    GraphDataSeries graphSeries =
        new GraphDataSeries(series.getId() + (useCount ? "/count" : ""), series.getName());

    if (!autoScaleEnabled) {
      if (series.isMaxSet() && !series.isScaleDynamic()) {
        graphSeries.setMax(series.getScaleMaximum().doubleValue());
      }
      if (series.isMinSet() && !series.isScaleDynamic()) {
        graphSeries.setMin(series.getScaleMinimum().doubleValue());
      }
    }

    List<SeriesAggregator.DataPoint> points;
    if (time == null) {
      points = aggregator.getDataPoints();
    }
    else {
      points = aggregator.getDataPoints(System.currentTimeMillis() - time);
    }

    if (size != null) {
      //get only the size requested
      int sizeNum = Integer.valueOf(size);
      points = aggregator.getDataPoints(sizeNum);
    }

    for (SeriesAggregator.DataPoint dataPoint : points) {
      double y;
      if (useCount) {
        y = dataPoint.getPoint().getCount();
      }
      else {
        y = dataPoint.getPoint().getMean();
      }
      // Truncates to whole seconds the same way trimTime does: 12345678 gives 12345000.
      long x = ((long) (dataPoint.getTimestamp() / 1000.0)) * 1000;

      graphSeries.addDataPoint(x, y);
    }
    return graphSeries;
  }

  @Override protected String getPageUrlId() {
    return "gdp";
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  /**
   * Clears the field only if the departing service is the bound one, so a late unbind of an older
   * instance after a rebind changes nothing.
   */
  protected void unbindMetroService(IMetroService service) {
    if (metroService == service) {
      metroService = null;
    }
  }

  protected void bindTransit(ITransit transit) {
    this.transit = transit;
  }

  /**
   * Same rule as unbindMetroService.
   */
  protected void unbindTransit(ITransit transit) {
    if (this.transit == transit) {
      this.transit = null;
    }
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Same rule as unbindMetroService.
   */
  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  /**
   * Running sum and count of transaction durations. An Aggregate is only created on the way to an
   * update, so count is at least 1 when getMean runs.
   */
  private static class Aggregate {
    private long sum;
    private long count;

    private Aggregate() {
      sum = 0;
      count = 0;
    }

    public void update(long number) {
      sum += number;
      count++;
    }

    public float getMean() {
      return ((float) sum) / count;
    }
  }

  /**
   * Inner rather than static because it reads the outer type field when built. The value is split
   * on double underscores into id, aggregator, graph type and panel. Example: graph_cpu with
   * x__mean__stacked__p1 gives graph cpu, id x, aggregator mean (unless type is set), graph type
   * stacked and panel p1. Missing parts default to none, none, line and null.
   */
  private class SeriesRequest {

    String id;

    String graph;

    String panel;

    String agg;

    String gtype;

    private SeriesRequest(String key, String value) {
      this.graph = key.substring("graph_".length());
      final String[] split = value.split("__");

      this.id = partOrDefault(split, 0, "none");
      if (type == null) {
        this.agg = partOrDefault(split, 1, "none");
      }
      else {
        this.agg = type;
      }
      this.gtype = partOrDefault(split, 2, "line");
      this.panel = partOrDefault(split, 3, null);
    }

    /**
     * An index past the end of the split falls back to the default.
     */
    String partOrDefault(String[] split, int index, String defaultValue) {
      try {
        return split[index];
      }
      catch (Exception ignored) {

      }
      return defaultValue;
    }
  }
}
