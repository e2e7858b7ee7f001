/*
 * Serves a configurable metrics dashboard page and also lists it in the table of contents. The
 * widget layout is stored as a JSON array string under "widgets" in a ConfigurationAdmin
 * configuration. It is seeded from DEFAULTS when the stored configuration has no properties.
 * doCommand routes each request to one of four handlers: flavor options for a type, the widget
 * editing popup, saving one widget's settings, or rendering the dashboard. Rendering deserializes
 * the layout and builds each widget through a class found by its type name. It then appends a
 * fixed section of tiles built from metric series, heap figures, server start time and the request
 * queue.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.DashBoardSection;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.ListWidget;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.TileWidget;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.MetroHelper;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets.IWebWidget;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets.TransactionTile;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * With ConfigurationPolicy.IGNORE the component activates without configuration of its own; the
 * widget layout is fetched separately through ConfigurationAdmin in activate.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class WebDashboard extends PageContributorImpl implements IUxTocContributor {

  /**
   * Six widgets, each with string id, type, mode and flavor; doSubmit and doConfig match ids with
   * String.equals, and buildPage skips any type that is not a key of buildWidgetTypes.
   */
  private static final String DEFAULTS = "[\n" +
      "\t{\n" +
      "\t\t\"id\":\"1\",\n" +
      "\t\t\"type\":\"TransactionGraph\",\n" +
      "\t\t\"mode\":\"Activity\",\n" +
      "\t\t\"flavor\":\"WebRequest\"\n" +
      "\t},\n" +
      "\t{\n" +
      "\t\t\"id\":\"2\",\n" +
      "\t\t\"type\":\"TransactionGraph\",\n" +
      "\t\t\"mode\":\"Activity\",\n" +
      "\t\t\"flavor\":\"JDBCRequest\"\n" +
      "\t},\n" +
      "\t{\n" +
      "\t\t\"id\":\"3\",\n" +
      "\t\t\"type\":\"Memory\",\n" +
      "\t\t\"mode\":\"\",\n" +
      "\t\t\"flavor\":\"heap\"\n" +
      "\t},\n" +
      "\t{\n" +
      "\t\t\"id\":\"4\",\n" +
      "\t\t\"type\":\"TransactionGraph\",\n" +
      "\t\t\"mode\":\"Time\",\n" +
      "\t\t\"flavor\":\"WebRequest\"\n" +
      "\t},\n" +
      "\t{\n" +
      "\t\t\"id\":\"5\",\n" +
      "\t\t\"type\":\"TransactionGraph\",\n" +
      "\t\t\"mode\":\"Time\",\n" +
      "\t\t\"flavor\":\"JDBCRequest\"\n" +
      "\t},\n" +
      "\t{\n" +
      "\t\t\"id\":\"6\",\n" +
      "\t\t\"type\":\"Cpu\",\n" +
      "\t\t\"mode\":\"\",\n" +
      "\t\t\"flavor\":\"total\"\n" +
      "\t}\n" +
      "]";

  /**
   * Injected by the component runtime through the matching bind and unbind methods further down.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ITransit transit;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFusionLoggerService logger;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration frConfiguration;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFRRequestQueue requestQueue;
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMetroService metroService;
  /**
   * Filled only by getMetro on first use; code that reads this field directly sees null until
   * then.
   */
  private IMetro metro;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ConfigurationAdmin configurationAdmin;
  private Configuration configuration;
  /**
   * Same dictionary that doSubmit edits and passes back to configuration.update; after setDefaults
   * it is non-null.
   */
  private Dictionary properties;
  private ServiceRegistration<IUxTocContributor> serviceRegistration;

  @Override
  protected void activate(ComponentContext context) {
    try {
      // The PID is the class name with dots turned into slashes. getProperties returns null for a
      // configuration that has never been updated, which is what triggers setDefaults.
      this.configuration = this.configurationAdmin
          .getConfiguration(getClass().getName().replace(".", "/"), null);
      this.properties = this.configuration.getProperties();

    } catch(IOException e) {
      // On failure the exception is only printed, and setDefaults still runs so rendering has a
      // layout.
      e.printStackTrace();
    }
    setDefaults();
    // A second, explicit registration with empty service properties; the handle is kept so
    // deactivate can remove it. It happens before super.activate.
    serviceRegistration = context.getBundleContext().registerService(IUxTocContributor.class, this, new Hashtable<String, String>());
    super.activate(context);
  }

  @Override
  protected void deactivate(ComponentContext context) {
    try {
      // unregister throws if the registration is already gone; every exception is swallowed so
      // super.deactivate always runs.
      if(serviceRegistration != null)
        serviceRegistration.unregister();
    } catch(Exception e) {
      // Ignore
    }
    super.deactivate(context);
  }

  private void setDefaults() {
    // Defaults apply only when no properties exist at all; a stored dictionary without a "widgets"
    // key is kept as it is.
    if(this.properties == null) {
      this.properties = new Properties();
      this.properties.put("widgets", DEFAULTS);
    }
  }


  private IMetro getMetro() {
    // Resolved once; after a non-null result, later calls reuse it without asking metroService
    // again.
    if(this.metro == null)
      this.metro = metroService.service();
    return this.metro;
  }

  @Override
  protected void doCommand() throws Exception {
    // "config" is checked before "submit", so a request carrying both opens the config popup. When
    // "ajax" is present its value is the widget type whose flavors are wanted.
    if(parameters.containsKey("config")) {
      if(parameters.containsKey("ajax"))
        doAjax();
      else
        doConfig();
      return;
    }

    if(parameters.containsKey("submit")) {
      doSubmit();
      return;
    }

    buildPage(null);
  }

  private void doSubmit() {
    // The id arrives from the Save link built in doConfig; the first stored widget whose id equals
    // it is chosen.
    String id = (String) parameters.get("id");
    // find the widget
    List list = (List) SerializeJson.deSerialize((String) this.properties.get("widgets"));

    Map selected = null;
    for(Object obj : list) {
      // The match is the live map inside list, so the puts below change list itself, and list is
      // what gets serialized.
      if(((Map) obj).get("id").equals(id)) {
        selected = (Map) obj;
        break;
      }
    }
    if(null == selected) {
      setPageString(ResponsePage.errorResponse("Could not locate widget!").toJSONString());
      return;
    }

    String type = (String) parameters.get("widgetType");
    // Only the four names from buildWidgetTypes are accepted; flavor and mode are stored as sent,
    // and may be null if absent.
    if(type == null || !buildWidgetTypes().containsKey(type)) {
      setPageString(ResponsePage.errorResponse("Unknown widget type!").toJSONString());
      return;
    }
    String flavor = (String) parameters.get("selectFlavor");
    String mode = (String) parameters.get("mode");
    selected.put("mode", mode);
    selected.put("type", type);
    selected.put("flavor", flavor);

    // The whole list is re-serialized into properties before update. If update throws, the
    // in-memory properties already hold the change and the exception is returned as the page.
    this.properties.put("widgets", SerializeJson.serialize(list).toString());
    try {
      this.configuration.update(this.properties);
    } catch(IOException e) {
      setPageString(ResponsePage.exceptionResponse(e).toJSONString());
      return;
    }
    buildPage(ResponsePage.successResponse("Graphs updated!"));

  }

  private void buildPage(ResponsePage response) {
    // A null response renders the page with no status banner.
    PageBuilder builder = new PageBuilder(getPageUrlId(), "Web Dashboard");

    builder.setResponse(response);

    DashBoardSection dashboard = builder.addDashBoardSection("__dashboard", "");
    // A missing agg becomes "none". "1m" marks the last-hour button selected; any other value
    // marks last-min. The value is passed unchanged to every widget.
    String agg = (String) parameters.get("agg");
    dashboard.setAutoSize(true);

    if(agg == null)
      agg = "none";

    // Only administrators get a config link on each widget, pointing at this page with config set
    // to the widget id.
    boolean admin = isUserSufficient(Role.Administrator);

    dashboard.setShowHeader(false);
    List list = (List) SerializeJson.deSerialize((String) this.properties.get("widgets"));
    for(Object obj : list) {
      Map widgetObj = (Map) obj;
      String id = (String) widgetObj.get("id");
      String type = (String) widgetObj.get("type");
      String mode = (String) widgetObj.get("mode");
      String flavor = (String) widgetObj.get("flavor");

      // An unknown or unloadable type is logged and skipped, so one bad entry does not stop the
      // other widgets.
      IWebWidget widgetForType = getWidgetForType(type);
      if(widgetForType == null) {
        logger.log("Widget type unknown: " + type);
        continue;
      }
      DashboardWidget dashboardWidget = widgetForType.buildWidget(
          id, mode, flavor, agg, transit, getMetro());

      if(admin)
        dashboardWidget.setConfigurable(Link.reactorCommand("webDash") + "&config=" + id);
      dashboard.addWidget(dashboardWidget);
    }
    // Each button reloads the page with agg=none or agg=1m, which becomes the agg read above.
    ButtonControl btn_1 = new ButtonControl("last_min", "Last Min", Link.reactorCommand(getPageUrlId(), "&agg=none"));
    ButtonControl btn_60 = new ButtonControl("last_hour", "Last Hour", Link.reactorCommand(getPageUrlId(), "&agg=1m"));
    IControl agg_select = new ToggleControl("agg_select", "", "1m".equals(agg) ? "last_hour" : "last_min", new ButtonControl[]{btn_1, btn_60});
    dashboard.addBottomControl(agg_select);
    IControl gcButton = new ButtonControl("gc_btn", "Garbage Collection", "");
    // The GC button fires a background command on the webMetrics page with cmd=gc, not on this
    // page.
    gcButton.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand("webMetrics", "&cmd=gc")});
    dashboard.addBottomControl(gcButton);

    // A second section that is not configurable: overview, resources, web and JDBC transaction
    // tiles, protection counters, status codes.
    DashBoardSection dashBoardSection = builder.addDashBoardSection("static_dash", "");
    dashBoardSection.setShowHeader(false);
    dashBoardSection.addWidget(buildBasicsWidget());
    dashBoardSection.addWidget(buildResourceWidget());
    dashBoardSection.addWidget(new TransactionTile()
        .buildWidget("__fr_request_tile", "", "WebRequest", "", this.transit, this.metro));
    dashBoardSection.addWidget(new TransactionTile()
        .buildWidget("__jdbc_request_tile", "", "JDBCRequest", "", this.transit, this.metro));
    dashBoardSection.addWidget(buildCpTile());
    dashBoardSection.addWidget(buildStatusCodeTile());

    setPageString(builder.toJSONString());
  }

  private DashboardWidget buildStatusCodeTile() {
    // One row per transaction series under /WebTransactions/statuscode/, shown as recent/total.
    // Recent is the number of discrete values in the last 60000 ms, e.g. 3 in that window out of
    // 120 overall shows "3/120". Series of other kinds are skipped.
    ListWidget listWidget = new ListWidget("status_codes", "Status Codes");
    // get status codes
    List<Series<?>> codes = getMetro().getSeries(Pattern.compile("/WebTransactions/statuscode/.*"));
    for(Series<?> code : codes) {
      if(code instanceof TransactionSeries) {
        long total = ((TransactionSeries) code).getMetrics().getCount();
        long recent = 0;
        List<Metric<? extends BaseTransaction>> minuteMetrics = ((TransactionSeries) code)
            .getDiscreteValues(System.currentTimeMillis() - 60000L);
        if(minuteMetrics != null)
          recent = minuteMetrics.size();
        listWidget.addRow(code.getShortName(), recent + "/" + total);
      }
    }

    return listWidget;
  }

  private DashboardWidget buildCpTile() {
    // Five cells read a counter through getStatFromMetro, which gives 0 when the series is absent.
    // All six cells pass thresholds 2 and 5 to determineProminence.
    TileWidget cpTile = new TileWidget("crash_protection_tile", "Protection (WebRequest Aborts)");
    long count = getStatFromMetro(
        "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection");
    cpTile.setTopLeft("Quality", String.valueOf(count),
        TileWidget.determineProminence(count, 2, 5));

    count = getStatFromMetro(
        "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection");
    cpTile.setTopMid("Timeout", String.valueOf(count),
        TileWidget.determineProminence(count, 2, 5));

    count = getStatFromMetro(
        "/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection");
    cpTile.setTopRight("Memory", String.valueOf(count),
        TileWidget.determineProminence(count, 2, 5));

    count = getStatFromMetro(
        "/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection");
    cpTile.setBottomLeft("CPU", String.valueOf(count),
        TileWidget.determineProminence(count, 2, 5));

    // The queue cell uses the live request queue size, read once for the text and again for the
    // prominence.
    cpTile.setBottomRight("Queue", String.valueOf(this.requestQueue.getSize()),
        TileWidget.determineProminence(this.requestQueue.getSize(), 2, 5));

    count = getStatFromMetro(
        "/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtectionQueueTimeout");
    cpTile.setBottomMid("Queue Timeout", String.valueOf(count),
        TileWidget.determineProminence(count, 2, 5));
    return cpTile;
  }

  private long getStatFromMetro(String id) {
    // Yields the overall count of a transaction series. A missing series or a series of another
    // kind gives 0.
    Series<?> series = getMetro().getSeries(id);
    if(series != null && series instanceof TransactionSeries)
      return ((TransactionSeries) series).getMetrics().getCount();
    return 0;
  }

  private DashboardWidget buildResourceWidget() {
    TileWidget tileWidget = new TileWidget("resource_tile", "Resources");
    // Heap figures are collected fresh on each render and always shown at low prominence.
    HeapCollector heap = new HeapCollector();
    tileWidget.setTopLeft("Used (MB)", String.valueOf(heap.getUsed()), TileWidget.Prominence.low);
    tileWidget.setTopMid("Alloc (MB)", String.valueOf(heap.getAllocated()), TileWidget.Prominence.low);
    tileWidget.setTopRight("Total (MB)", String.valueOf(heap.getMax()), TileWidget.Prominence.low);

    String instance = "0.0";
    // Shows the first element from getDiscreteValues(1) via toString, or keeps "0.0" when the
    // series is missing or returns nothing. The total CPU cell below works the same way.
    Series<?> gauges = getMetro().getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");
    if(gauges != null) {
      List<? extends Metric<?>> discreteValues = gauges.getDiscreteValues(1);
      if(discreteValues != null && discreteValues.size() > 0)
        instance = discreteValues.get(0).getValue().toString();
    }

    tileWidget.setBottomLeft("Instance CPU (%)", String.valueOf(instance), TileWidget.Prominence.low);
    tileWidget.setBottomMid("-", "-", TileWidget.Prominence.low);

    String total = "0.0";
    gauges = getMetro().getSeries("/com/valbevan/fusionreactor/apm/cpu/all/total");
    if(gauges != null) {
      List<? extends Metric<?>> discreteValues = gauges.getDiscreteValues(1);
      if(discreteValues != null && discreteValues.size() > 0)
        total = discreteValues.get(0).getValue().toString();
    }

    tileWidget.setBottomRight("Total CPU (%)", String.valueOf(total), TileWidget.Prominence.low);

    return tileWidget;
  }

  private DashboardWidget buildBasicsWidget() {
    ListWidget listWidget = new ListWidget("basics__tile", "Overview");
    // server.start.time is read as epoch milliseconds, so up-time is the current time minus that
    // value.
    listWidget.addRow("Server Started", Formatter.formatDataTime(new Date(
        this.frConfiguration.getLongValue("server.start.time"))));
    listWidget.addRow("Server Up-Time", Formatter.formatLongAsUpTimeString(
        System.currentTimeMillis() - this.frConfiguration.getLongValue("server.start.time")));
    return listWidget;
  }

  private void doAjax() {
    // Returns only a flavor dropdown as JSON, built for the type named by the ajax parameter. This
    // lets the popup refresh its flavor list when the type changes.
    SelectField selectField = new SelectField("selectFlavor",
        "Select Flavor", buildFlavorTypesFor((String) parameters.get("ajax")));
    setPageString(selectField.toJSONString());
  }

  private IWebWidget getWidgetForType(String type) {
    // Only the four names from buildWidgetTypes get past this check. Each name is then loaded as a
    // class in the widgets package, e.g. "Cpu" becomes ...widgets.Cpu. The class must implement
    // IWebWidget and have an accessible no-arg constructor, and each failure returns null.
    if(type == null || !buildWidgetTypes().containsKey(type))
      return null;
    Class<?> aClass;
    try {
      aClass = Class.forName("com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets." + type);
    } catch(ClassNotFoundException e) {
      return null;
    }
    if(!IWebWidget.class.isAssignableFrom(aClass))
      return null;

    Object inst;
    try {
      inst = aClass.newInstance();
    } catch(InstantiationException e) {
      return null;
    } catch(IllegalAccessException e) {
      return null;
    }
    return (IWebWidget) inst;
  }

  private void doConfig() {
    String id = (String) parameters.get("config");
    PopUpPageBuilder builder = new PopUpPageBuilder("webdash_config", "Config");

    // The popup loads Webdash.js from this bundle alongside the form.
    builder.addJsSource(buildBundleResourceLink("/js/Webdash.js"));

    List list = (List) SerializeJson.deSerialize((String) this.properties.get("widgets"));
    Map selected = null;
    for(Object obj : list) {
      Map widgetObj = (Map) obj;
      if(widgetObj.get("id").equals(id)) {
        selected = widgetObj;
        break;
      }
    }
    // An unknown id gives an error response instead of the popup.
    if(selected == null) {
      setPageString(ResponsePage.errorResponse("We Could not locate the selected widget!").toJSONString());
      return;
    }
    FormSectionBuilder fsb = builder.addFormSection("form__config", "");

    SelectField widgetSelector = fsb.addDropDownSelector("widgetType",
        "WidgetType", "", buildWidgetTypes(), (String) selected.get("type"));
    // The client-side function changeType runs when the type selection changes; no arguments are
    // passed.
    widgetSelector.setEventFunction("changeType", new String[0]);

    fsb.addDropDownSelector("selectFlavor",
        "Select Flavor", "", buildFlavorTypesFor((String) selected.get("type")), (String) selected.get("flavor"));

    // The selector starts true only when the stored mode equals "time" ignoring case, so the empty
    // mode of the Memory and Cpu defaults starts false.
    SelectField mode = fsb.addBooleanSelector("mode",
        "Time/ Activity?", "", "Time", "Activity", "time".equalsIgnoreCase((String) selected.get("mode")));
    mode.setOnLoad("showMode", new String[0]);

    // Save calls this page with submit and the widget id, which lands in doSubmit.
    fsb.setSubmitButton("Save", Link.reactorCommand(getPageUrlId(), "&submit&id=" + id));
    setPageString(builder.toJSONString());
  }

  private Map buildFlavorTypesFor(String type) {
    Map flavors = new HashMap();
    // Any type starting with "Transaction" (TransactionTile, TransactionGraph) uses the
    // finished-transaction flavours from MetroHelper. Memory uses memory pool series, and Cpu
    // offers only Total. Any other type gets an empty map.
    if(type.startsWith("Transaction")) {
      return MetroHelper.getAllFinishedTransactionFlavours(getMetro());
    } else if(type.equals("Memory")) {
      List<Series<?>> memory = getMetro()
          .getSeries(Pattern.compile("/com/valbevan/fusionreactor/apm/memory/pool/.*/used"));
      for(Series<?> mem : memory) {
        String shortName = mem.getShortName();
        if(shortName.contains(" - ")) {
          // Cuts at the last " - ", so a short name "A - B - C" becomes "A - B"; equal results
          // collapse into one map key.
          shortName = shortName.substring(0, shortName.lastIndexOf(" - ")).trim();
        }
        flavors.put(shortName, shortName);
      }
      // Added after the pool names, so these two entries win if a pool produced the same key.
      flavors.put("Heap", "Heap");
      flavors.put("nonheap", "Non-Heap");
    } else if(type.equals("Cpu")) {
      flavors.put("Total", "Total");
    }
    return flavors;
  }

  private Map buildWidgetTypes() {
    // Keys and labels are identical. The keys also serve as widget class names for
    // getWidgetForType and as the allowed types in doSubmit. A new map is built on every call.
    Map map = new HashMap();
    map.put("TransactionTile", "TransactionTile");
    map.put("TransactionGraph", "TransactionGraph");
    map.put("Memory", "Memory");
    map.put("Cpu", "Cpu");

    return map;
  }

  @Override
  protected String getPageUrlId() {
    // The same id is written literally in the config link that buildPage puts on each widget.
    return "webDash";
  }

  @Override
  public List<TOCElement> getTocContributions() {
    List<TOCElement> contrib = new ArrayList<TOCElement>();

    // Adds a single entry linking to this page, placed at ordinal 2 under the "metrics" position
    // name.
    TOCItem item = new TOCItem("WebDashboard", "webDash", false,
        Link.reactorCommand(getPageUrlId()), false, null);
    item.setPositionOrdinal(2);
    item.setPositionName("metrics");
    contrib.add(item);

    return contrib;
  }

  protected void bindTransit(ITransit transit) {
    this.transit = transit;
  }

  /**
   * Each unbind clears its field only if the given service is the one held. A newer service bound
   * before the old one is unbound therefore stays in place.
   */
  protected void unbindTransit(ITransit transit) {
    if(this.transit == transit) {
      this.transit = null;
    }
  }

  protected void bindLogger(IFusionLoggerService logger) {
    this.logger = logger;
  }

  protected void unbindLogger(IFusionLoggerService logger) {
    if(this.logger == logger) {
      this.logger = null;
    }
  }

  protected void bindFrConfiguration(IConfiguration frConfiguration) {
    this.frConfiguration = frConfiguration;
  }

  protected void unbindFrConfiguration(IConfiguration frConfiguration) {
    if(this.frConfiguration == frConfiguration) {
      this.frConfiguration = null;
    }
  }

  protected void bindRequestQueue(IFRRequestQueue requestQueue) {
    this.requestQueue = requestQueue;
  }

  protected void unbindRequestQueue(IFRRequestQueue requestQueue) {
    if(this.requestQueue == requestQueue) {
      this.requestQueue = null;
    }
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  protected void unbindMetroService(IMetroService metroService) {
    if(this.metroService == metroService) {
      this.metroService = null;
    }
  }

  protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
    this.configurationAdmin = configurationAdmin;
  }

  protected void unbindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
    if(this.configurationAdmin == configurationAdmin) {
      this.configurationAdmin = null;
    }
  }
}
