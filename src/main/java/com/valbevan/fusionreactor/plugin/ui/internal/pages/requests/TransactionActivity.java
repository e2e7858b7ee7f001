/*
 * Builds the "running" page of live transactions for one request flavor. getFirstSections makes a
 * header with heap figures, a count of started transactions and the latest per-second rate. For
 * the WebRequest flavor it also adds a table of queued requests. The OSGi runtime injects services
 * through the bind/unbind pairs, and getMetro caches the metro obtained from metroService on first
 * use. getFirstSections sets showHead, so it must run before getRunningRequestTableTitle for the
 * title to reflect the current build.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleTable;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.transit.TransitPageImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

/**
 * The component is activated as soon as its mandatory references are satisfied, and no
 * configuration is read for it.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class TransactionActivity extends TransitPageImpl {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMetroService metroService;

  /**
   * Filled lazily by getMetro from metroService. It stays null until the first call.
   */
  private IMetro metro;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IFRRequestQueue FRRequestQueue;

  /**
   * The optional dynamic references may be bound or unbound while pages render. They are volatile
   * so other threads see changes, and their getters can return null.
   */
  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  private volatile IProfiler profiler;

  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  private volatile IJvmtiThreadStatus debugThread;

  @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
  private volatile IJvmtiFeatures debugFeatures;

  /**
   * Read once per instance. Boolean.parseBoolean yields true only for a case-insensitive "true",
   * so the default or that value hides "All Transactions" in filterFlavors.
   */
  private final boolean REMOVE_ALL_FLAVOR =
      Boolean.parseBoolean(System.getProperty("fr.txn.ui.remove.active.all", "true"));
  /**
   * Reset and set by getFirstSections on each page build, true once it has queued web requests
   * to show; getRunningRequestTableTitle depends on that call running first.
   */
  private boolean showHead = false;

  @Override
  protected String getPageUrlId() {
    return "running";
  }

  @Override
  protected ITransit getTransit() {
    return transit;
  }

  @Override
  protected IMetro getMetro() {
    if (metro == null) {
      metro = metroService.service();
    }
    return metro;
  }

  @Override
  public boolean showRunningRequestTable() {
    return true;
  }

  @Override
  public IProfiler getProfiler() {
    return profiler;
  }

  @Override
  protected IJvmtiThreadStatus getDebugThread() {
    return debugThread;
  }

  @Override
  public String getRunningRequestTableTitle() {
    if (showHead) {
      return "Running Transactions";
    }
    return null;
  }

  @Override
  public String getFinishedRequestTableTitle() {
    return null;
  }

  @Override
  public String getPageTitle() {
    // Keeps only the text after the last dot, so "x.y.WebRequest" becomes "WebRequest". With no
    // dot, lastIndexOf returns -1 and the substring starts at 0, which keeps the whole flavor.
    return "Running Transactions: " +
        getRequestFlavor().substring(getRequestFlavor().lastIndexOf(".") + 1);
  }

  @Override
  public IConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  protected String getDefaultFlavor(List<String> flavors) {
    // Prefers "Root Transactions" when offered, otherwise the first flavor. With an empty list it
    // falls back to "WebRequest".
    if (flavors.contains("Root Transactions")) {
      return "Root Transactions";
    } else if (!flavors.isEmpty()) {
      return flavors.get(0);
    } else {
      return "WebRequest";
    }
  }

  @Override
  protected List<String> filterFlavors(List<String> flavors) {
    // The list from super is changed in place. remove deletes only the first matching entry and
    // does nothing if the entry is absent.
    List<String> shownFlavors = super.filterFlavors(flavors);
    if (REMOVE_ALL_FLAVOR) {
      if (!parameters.containsKey("showAll")) {
        shownFlavors.remove("All Transactions");
      }
    }
    return shownFlavors;
  }

  @Override
  public List<Section> getFirstSections() {
    List<Section> sections = new ArrayList<>();
    // Cleared on every build so that a stale true from an earlier WebRequest build is not carried
    // over.
    showHead = false;

    CustomSection memSection = new CustomSection("memory_details", "memory_details");
    CustomSectionBuilder csb = new CustomSectionBuilder(memSection);

    // A new collector each build, so the figures are a snapshot taken at render time.
    HeapCollector heapCollector = new HeapCollector();

    csb.addValue("maxMemory", Formatter.addCommas(String.valueOf(heapCollector.getMax())));
    csb.addValue("allocMemory", Formatter.addCommas(String.valueOf(heapCollector.getAllocated())));
    csb.addValue("freeMemory", Formatter.addCommas(String.valueOf(heapCollector.getFree())));
    csb.addValue("usedMemory", Formatter.addCommas(String.valueOf(heapCollector.getUsed())));

    // The used percentage is scaled by 100 before rounding, so a value of 0.25 becomes 25.
    csb.addValue("usedMemoryPercent", Formatter.round(heapCollector.getUsedPercentage() * 100));
    csb.addClass("small-mem");

    // The three bits combine to 0x0D (13), which is passed unchanged as the query flags.
    short flags = 0x01 | 0x04 | 0x08;
    // Only transactions not in NASCENT status are counted, as done in countStarted.
    int runningCount = countStarted(getTransit().query(getRequestFlavor(), flags));
    csb.addValue("runningCount", Formatter.addCommas(String.valueOf(runningCount)));

    // For the WebRequest flavor the path is "/transit/txntracker/WebRequest/history/activity".
    Series<?> series =
        getMetro().getSeries("/transit/txntracker/" + getRequestFlavor() + "/history/activity");
    // Stays "0" when the series is missing or holds no value. Otherwise it takes the toString of
    // the one value requested.
    String reqPerSec = "0";
    if (series != null) {
      List<? extends Metric<?>> discreteValues = series.getDiscreteValues(1);
      if (discreteValues.size() != 0) {
        reqPerSec = discreteValues.get(0).getValue().toString();
      }
    }
    csb.addValue("reqPerSec", reqPerSec);

    sections.add(csb.getSection());
    csb.setAsUpdatable(true);

    if (getRequestFlavor().equals("WebRequest")) {
      List<BaseTransaction> entries = FRRequestQueue.entries();
      // With an empty queue, no table is added and showHead stays false.
      if (entries.size() == 0) {
        return sections;
      }
      // The emptiness check runs before filtering. If filtering leaves nothing, the table is still
      // added and showHead is still true.
      filterTransactions(entries);
      showHead = true;
      CollapsibleTable queueTable = new CollapsibleTable("__request__queue", "Request Queue");
      queueTable.setUpdatable(true);
      sections.add(queueTable);

      // The widths add up to 100 (10+10+12+52+8+8), one for each of the six headers.
      queueTable.setColumnProperties(new String[]{
          "Entered Queue", "Status Code /IP", "Id /Thread", "Url", "Time in Queue", "Time To Live"
      }, new double[]{10, 10, 12, 52, 8, 8});

      Map<String, String> settings = new HashMap<>();
      // The configured value is multiplied by 1000 in int arithmetic and then widened to long, so
      // 30 becomes 30000. It reaches each renderer under the "__fr__queued" key.
      long queueTimeOut = configuration.getIntValue("crashprotection.queue_timeout") * 1000;
      settings.put("__fr__queued", String.valueOf(queueTimeOut));
      // Walks the queue from its last entry to its first, so the table rows come out in reverse
      // queue order.
      for (int i = entries.size() - 1; i >= 0; i--) {
        BaseTransaction entry = entries.get(i);
        ITransactionRenderer renderer = transit.getRenderer(entry);
        ITransactionRenderer.ITransactionListEntry listEntry = renderer.asList(entry, settings);
        // The cast requires every renderer's row to be a CollapsibleRow. Any other type throws
        // ClassCastException.
        queueTable.addRowToTable((CollapsibleRow) listEntry.getRow());
      }
    }


    return sections;
  }

  /**
   * Counts every transaction except those in NASCENT status. An empty list gives 0.
   */
  private int countStarted(List<BaseTransaction> query) {
    int count = 0;
    for (BaseTransaction baseTransaction : query) {
      if (baseTransaction.getStatus() == ETransactionStatus.NASCENT) {
        continue;
      }
      count++;
    }
    return count;
  }

  @Override
  public List<IControl> getPageControls() {
    List<IControl> controls = super.getPageControls();
    // The flavor is appended to the command so the trace covers requests of the flavor currently
    // shown.
    IControl traceAll = new ButtonControl("stack_trace_all", "Stack Trace All",
        Link.reactorCommand("traceThread", "&requests=true&flavor=" + getRequestFlavor()));
    traceAll.setIcon(IControl.Icon.alignLeft);
    controls.add(traceAll);
    // Only administrators get Kill ALL. The button opens the mode=all confirmation, while the event
    // function runs mode=all directly.
    if (isUserSufficient(PageContributorImpl.UserLevel.administrator)) {
      IControl killAll = new ButtonControl("kill_all", "Kill ALL",
          Link.reactorCommand("killThread", "&mode=all&flavor=" + getRequestFlavor()));
      // The same killThread mode=all command is also registered as the "backgroundCmd" event
      // argument.
      killAll.setEventFunction("backgroundCmd",
          new String[]{Link.reactorCommand("killThread", "&mode=all&flavor=" + getRequestFlavor())});
      killAll.setIcon(IControl.Icon.remove);
      controls.add(killAll);
    }
    return controls;
  }

  @Override
  public String[] getJSSources() {
    return new String[]{buildBundleResourceLink("/js/Functions.js")};
  }

  @Override
  public boolean showApplicationFilters() {
    return true;
  }

  @Override
  protected IJvmtiFeatures getDebugFeatures() {
    return debugFeatures;
  }

  /**
   * Each bind simply overwrites the field.
   */
  protected void bindTransit(ITransit transit) {
    this.transit = transit;
  }

  /**
   * Clears the field only if it still holds the instance being unbound. An unbind for an older
   * service that arrives after a newer bind then leaves the newer one in place.
   */
  protected void unbindTransit(ITransit transit) {
    if (this.transit == transit) {
      this.transit = null;
    }
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  /**
   * Clearing metroService does not reset the cached metro, so getMetro keeps returning the IMetro
   * it already holds.
   */
  protected void unbindMetroService(IMetroService service) {
    if (this.metroService == service) {
      this.metroService = null;
    }
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindFRRequestQueue(IFRRequestQueue queue) {
    this.FRRequestQueue = queue;
  }

  /**
   * With FRRequestQueue cleared, the WebRequest branch of getFirstSections would call entries() on
   * null.
   */
  protected void unbindFRRequestQueue(IFRRequestQueue queue) {
    if (this.FRRequestQueue == queue) {
      this.FRRequestQueue = null;
    }
  }

  protected void bindProfiler(IProfiler profiler) {
    this.profiler = profiler;
  }

  /**
   * The same identity check applies to every dynamic optional service.
   */
  protected void unbindProfiler(IProfiler profiler) {
    if (this.profiler == profiler) {
      this.profiler = null;
    }
  }

  protected void bindDebugThread(IJvmtiThreadStatus debugThread) {
    this.debugThread = debugThread;
  }

  protected void unbindDebugThread(IJvmtiThreadStatus status) {
    if (this.debugThread == status) {
      this.debugThread = null;
    }
  }

  protected void bindDebugFeatures(IJvmtiFeatures debugFeatures) {
    this.debugFeatures = debugFeatures;
  }

  /**
   * After this unbind, getDebugFeatures returns null until another IJvmtiFeatures is bound.
   */
  protected void unbindDebugFeatures(IJvmtiFeatures features) {
    if (this.debugFeatures == features) {
      this.debugFeatures = null;
    }
  }
}
