package com.valbevan.fusionreactor.plugin.ui.extendables.transit;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.BaseTransactionDateComparator;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for transit pages. Subclasses supply the transit, metro, profiler and JVMTI sources, and
 * this class turns request parameters ("flavor", "subFlavor", "app", "recent", "toggle", "static",
 * "mode") into controls and transaction lists.
 */
public abstract class TransitPageImpl extends PageContributorImpl implements ITransitPage {
  /**
   * {@inheritDoc}
   */
  @Override
  protected void doCommand() throws Exception {
    // A new GenericTransitPage is built for every command and given this page, so it reads the
    // current parameters through this object.
    GenericTransitPage page = new GenericTransitPage(this, getTransit(), getMetro(), getProfiler(), getDebugThread(), getDebugFeatures());
    IPageContributor.IResponse response = page.doCommand(parameters, requestHeaders, currentUser, clientAddress, url, method);
    // Headers are copied before the body, and the body carries its own mime type and status.
    putAllHeaders(response.getHeaders());
    setResponseContent(response.getInputStream(), response.getMime(), response.getStatus());
  }

  /**
   * Flags passed to transit.query by getRunningRequests and getWaitingRequests. Subclasses
   * override this to change what the query returns.
   */
  protected short getQueryFlags() {
    return 13;
  }

  protected abstract ITransit getTransit();

  protected abstract IMetro getMetro();

  protected abstract IProfiler getProfiler();

  protected abstract IJvmtiThreadStatus getDebugThread();

  protected abstract IJvmtiFeatures getDebugFeatures();

  /**
   * {@code TransitPage}'s do not have any JavaScript sources
   *
   * @return empty String array
   */
  @Override
  public String[] getJSSources() {
    return new String[0];
  }

  /**
   * Get the id of this page.
   *
   * @return this reactor id
   * @see ITransitPage#getPageId()
   */
  @Override
  public String getPageId() {
    return getPageUrlId();
  }

  /**
   * Get the id of this page's category
   *
   * @return the parent category id for the requested flavor
   * @see ITransitPage#getPageParentId()
   */
  @Override
  public String getPageParentId() {
    // Only "JDBCRequest" maps to "jdbc". Any other flavor, or no flavor at all, maps to
    // "requests".
    if ("WebRequest".equals(parameters.get("flavor"))) {
      return "requests";
    } else if ("JDBCRequest".equals(parameters.get("flavor"))) {
      return "jdbc";
    }
    return "requests";
  }

  /**
   * Used when no usable flavor was requested. The default ignores the list and always returns the
   * same name.
   */
  protected String getDefaultFlavor(List<String> flavours) {
    return "Root Transactions";
  }

  /**
   * Hook that lets subclasses narrow the flavor list. The default returns the list unchanged.
   */
  protected List<String> filterFlavors(List<String> flavours) {
    return flavours;
  }

  /**
   * Get the list of page controls.
   *
   * @return the flavor selector and, when sub flavors exist, the sub flavor selector
   * @see ITransitPage#getPageControls()
   * @see IControl
   */
  @Override
  public List<IControl> getPageControls() {
    // With "static" present no flavor selector is added, and the raw "flavor" parameter (possibly
    // null) drives the sub flavor lookup below.
    List<IControl> controls = new ArrayList<IControl>();
    short flags = 15;
    String selectedFlavor = (String) parameters.get("flavor");
    List<String> flavours = filterFlavors(TransitHelper.buildFlavours(getTransit(), flags));

    if (!parameters.containsKey("static")) {
      Map<String, String> values = new HashMap<String, String>();
      for (String s : flavours) {
        // Keys are JSON-escaped, so the requested flavor must match the escaped form or the
        // default flavor is used instead.
        values.put(Formatter.jsonEscape(s), Formatter.jsonEscape(TransitHelper.flavorForDisplay(s)));
      }
      if ((selectedFlavor == null) || !values.containsKey(selectedFlavor)) {
        selectedFlavor = getDefaultFlavor(flavours);
      }
      IControl selector = new SelectField("__flavor__selector__", "", values, selectedFlavor);
      selector.setEventFunction("changeFlavor", new String[0]);
      controls.add(selector);
    }

    // Uses the flavor chosen above, which is already the default when the request named none or an
    // unknown one.
    List<String> flavorTypes = TransitHelper.buildSubFlavours(getTransit(), flags, selectedFlavor);
    if (!flavorTypes.isEmpty()) {
      Map<String, String> values = new HashMap<String, String>();
      // "all" stands for no sub flavor filter. getRequestSubFlavor turns it back into null.
      values.put("all", "All SubFlavors");

      for (String s : flavorTypes) {
        values.put(Formatter.jsonEscape(s), Formatter.jsonEscape(s));
      }

      String selectedSubflavor = (String) parameters.get("subFlavor");
      if (selectedSubflavor == null) {
        selectedSubflavor = "all";
      }
      IControl selector = new SelectField("__flavor__type__selector__", "", values, selectedSubflavor);
      selector.setEventFunction("changeFlavor", new String[0]);
      controls.add(selector);
    }

    return controls;
  }

  /**
   * {@code TransitPage}'s have no first sections by default
   *
   * @return an empty list
   * @see ITransitPage#getFirstSections()
   */
  @Override
  public List<Section> getFirstSections() {
    return new ArrayList<Section>();
  }

  /**
   * Returns null when "subFlavor" is absent or "all". Callers treat null as "do not filter by sub
   * flavor".
   */
  public String getRequestSubFlavor() {
    String selectedSubflavor = (String) parameters.get("subFlavor");
    if ("all".equals(selectedSubflavor)) {
      selectedSubflavor = null;
    }
    return selectedSubflavor;
  }

  /**
   * Retrieves the request flavor for these transactions
   *
   * @see ITransitPage#getRequestFlavor()
   */
  @Override
  public String getRequestFlavor() {
    short flags = 15;
    List<String> flavours = filterFlavors(TransitHelper.buildFlavours(getTransit(), flags));
    String flavor;

    // An explicit "flavor" parameter always wins and is HTML-escaped. That escaped value then
    // feeds the metro series id and transit.query.
    if (parameters.containsKey("flavor")) {
      flavor = Formatter.htmlEscape(parameters.get("flavor").toString());
    } else if (!flavours.isEmpty()) {
      flavor = getDefaultFlavor(flavours);
    } else {
      flavor = "WebRequest";
    }
    return flavor;
  }

  /**
   * Renders the tables using expanded lines that contain significantly more information.
   *
   * @see ITransitPage#useDetailedRow()
   */
  @Override
  public boolean useDetailedRow() {
    return false;
  }

  /**
   * Enables the display of a table.
   *
   * @see ITransitPage#showFinishedRequestTable()
   */
  @Override
  public boolean showFinishedRequestTable() {
    return false;
  }

  /**
   * Enables the display of a table.
   *
   * @see ITransitPage#showRunningRequestTable()
   */
  @Override
  public boolean showRunningRequestTable() {
    return false;
  }

  /**
   * Return a list containing buttons for operations on each finished item.
   *
   * @see ITransitPage#getAdditionalRowActionsForFinishedTableEntries()
   */
  @Override
  public List<ButtonControl> getAdditionalRowActionsForFinishedTableEntries() {
    return new ArrayList<ButtonControl>();
  }

  /**
   * Return a list containing buttons for operations on each running item.
   *
   * @see ITransitPage#getAdditionalRowActionsForRunningTableEntries()
   */
  @Override
  public List<ButtonControl> getAdditionalRowActionsForRunningTableEntries() {
    return new ArrayList<ButtonControl>();
  }

  /**
   * Get a list of controls used for a currently running table of a transit page.
   *
   * <p>The list of controls must be sorted. This will decide the order of appearance in the section header.</p>
   *
   * @return a list of controls for a running table
   * @see ITransitPage#getRunningRequestTableControls()
   */
  @Override
  public List<IControl> getRunningRequestTableControls() {
    List<IControl> controls = new ArrayList<IControl>();
    // Carries static, flavor and mode into both toggle URLs so switching views keeps the page
    // state. For example, flavor "Web Request" becomes "&flavor=Web+Request".
    String link = (parameters.containsKey("static") ? "&static" : "") + (parameters.containsKey("flavor") ? "&flavor=" + encodeParameter(parameters.get("flavor")) : "") + (parameters.containsKey("mode") ? "&mode=" + encodeParameter(parameters.get("mode")) : "");

    ButtonControl activeButton = new ButtonControl("toggle_active", "Active", "");
    activeButton.setEventFunction("toggle", new String[]{Link.reactorCommand(getPageUrlId(), "&toggle=active" + link)});

    ButtonControl allButton = new ButtonControl("toggle_all", "All", "");
    allButton.setEventFunction("toggle", new String[]{Link.reactorCommand(getPageUrlId(), "&toggle=all" + link)});

    // The selected button id is "toggle_" plus the value, which matches "toggle_active" and
    // "toggle_all" above.
    String view = (String) parameters.get("toggle");
    if (view == null) {
      view = "active";
    }
    IControl toggleControl = new ToggleControl("toggle_control", "View: ", "toggle_" + view, new ButtonControl[]{activeButton, allButton});

    controls.add(toggleControl);

    return controls;
  }

  /**
   * Get a list of controls used for a finished table of a transit page.
   *
   * <p>The list of controls must be sorted. This will decide the order of appearance in the section header.</p>
   *
   * @return a list of controls for a finished table
   * @see ITransitPage#getFinishedRequestTableControls()
   */
  @Override
  public List<IControl> getFinishedRequestTableControls() {
    return new ArrayList<IControl>();
  }

  private static String encodeParameter(Object value) {
    // A null value becomes the text "null". UTF-8 is always available in Java, so the checked
    // exception is rethrown unchecked.
    String text = String.valueOf(value);
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * This method will return the series id for this pages flavor
   *
   * @return the series id
   */
  protected String getMetroSeriesId() {
    // For example, flavor "WebRequest" gives "/transit/txntracker/WebRequest/history".
    return "/transit/txntracker/" + getRequestFlavor() + "/history";
  }

  /**
   * Retrieves a list of finished requests for this flavor.
   *
   * <p>This is a request to a metro series. If the {@link IMetro} is not supported, or the
   * required {@link Series} is not present an empty list will be returned.</p>
   *
   * <p>Flavor is based on the request flavor from {@link #getRequestFlavor()}</p>
   *
   * <p>Only transactions with sub flavor that matches {@link #getRequestSubFlavor()} are considered.</p>
   *
   * @return the list of finished transactions for this type
   */
  @Override
  public List<BaseTransaction> getFinishedRequests() {
    // Returns an empty list when there is no metro or no series. Metric values that are not
    // BaseTransaction are skipped.
    List<BaseTransaction> ret = new ArrayList<BaseTransaction>();
    IMetro metro = getMetro();
    if (metro == null) {
      return ret;
    }
    Series series = metro.getSeries(getMetroSeriesId());
    if (series == null) {
      return ret;
    }
    List discreteValues = series.getDiscreteValues();

    for (Object m : discreteValues) {
      Metric metric = (Metric) m;
      Object value = metric.getValue();
      if (value instanceof BaseTransaction) {
        ret.add((BaseTransaction) value);
      }
    }

    // Unlike running requests, finished requests always go through the app, sub flavor and recent
    // filters.
    filterTransactions(ret);

    Collections.sort(ret, new BaseTransactionDateComparator(true));
    return ret;
  }

  /**
   * Returns a list of running requests currently on this system.
   * <p>Flavor is based on the request flavor from {@link #getRequestFlavor()}</p>
   * <p>This will query the {@link ITransit} for transactions in the form of {@link BaseTransaction}.
   * When {@link #showApplicationFilters()} is true, this method will filter any transactions on
   * parameters attribute <code>recent</code>, <code>app</code> and <code>subFlavor</code>.</p>
   *
   * @return the list of active transactions for this type
   * @see ITransitPage#getRunningRequests()
   */
  @Override
  public List<BaseTransaction> getRunningRequests() {
    List<BaseTransaction> ret = new ArrayList<BaseTransaction>();

    ITransit transit = getTransit();
    if (transit == null) {
      return ret;
    }
    // The returned list is modified in place below, so it must support Iterator.remove.
    ret = transit.query(getRequestFlavor(), getQueryFlags());

    if (ret == null) {
      return new ArrayList<BaseTransaction>();
    }

    // The app, sub flavor and recent filters apply here only when the page enables application
    // filters.
    if (showApplicationFilters()) {
      filterTransactions(ret);
    }

    Iterator<BaseTransaction> itr = ret.iterator();
    while (itr.hasNext()) {
      BaseTransaction current = itr.next();
      ETransactionStatus txnStatus = current.getStatus();
      // Only NASCENT entries can be removed in this loop. Every other status stays in the running
      // list.
      if (txnStatus == ETransactionStatus.NASCENT) {
        itr.remove();
      }
    }

    Collections.sort(ret, new BaseTransactionDateComparator(true));
    return ret;
  }

  /**
   * Internal method to filter the provided list of transactions
   *
   * @param ret the list of transactions to filter in place
   */
  protected void filterTransactions(List<BaseTransaction> ret) {
    // An absent or "All" app disables the app filter. "recent" must parse as a Long, or
    // Long.valueOf throws NumberFormatException.
    Object app = parameters.get("app");
    Object recent = parameters.get("recent");
    String subFlav = getRequestSubFlavor();
    Long recentMillis = 0L;
    if (recent != null) {
      recentMillis = Long.valueOf(recent.toString());
    }
    Iterator<BaseTransaction> itr = ret.iterator();
    while (itr.hasNext()) {
      BaseTransaction next = itr.next();
      if ((app != null) && !"All".equals(app) && !next.getApplicationName().getName().equals(app)) {
        itr.remove();
        continue;
      }
      String subFlavour = next.getSubFlavour();
      // When a sub flavor is requested, transactions with no sub flavor or a different one are
      // removed.
      if ((subFlav != null) && ((subFlavour != null) && !subFlavour.equals(subFlav) || (next.getSubFlavour() == null))) {
        itr.remove();
        continue;
      }

      // "recent" is a window in milliseconds before now. For example, recent=60000 keeps only
      // transactions whose end time is in the last 60 seconds.
      if ((recent != null) && (next.getEndTime() < (System.currentTimeMillis() - recentMillis))) {
        itr.remove();
      }
    }
  }

  /**
   * Returns a list of requests that are currently pending on this system.
   * <p>Flavor is based on the request flavor from {@link #getRequestFlavor()}</p>
   * <p>This will query the {@link ITransit} for transactions in the form of {@link BaseTransaction}.
   * This method will filter any transactions on parameters attribute <code>recent</code>,
   * <code>app</code> and <code>subFlavor</code>.</p>
   *
   * @return the list of waiting transactions for this type
   * @see ITransitPage#getWaitingRequests()
   */
  @Override
  public List<BaseTransaction> getWaitingRequests() {
    List<BaseTransaction> ret = new ArrayList<BaseTransaction>();
    ITransit transit = getTransit();
    if (transit == null) {
      return ret;
    }
    ret = transit.query(getRequestFlavor(), getQueryFlags());
    if (ret == null) {
      return new ArrayList<BaseTransaction>();
    }

    // Waiting requests are always filtered, whatever showApplicationFilters returns.
    filterTransactions(ret);

    String requestedFlavorType = getRequestSubFlavor();

    Iterator<BaseTransaction> itr = ret.iterator();
    while (itr.hasNext()) {
      BaseTransaction current = itr.next();
      ETransactionStatus txnStatus = current.getStatus();
      // Mirror of the running list: only non-NASCENT entries can be removed, and NASCENT ones
      // always stay.
      if (txnStatus != ETransactionStatus.NASCENT) {
        if ((requestedFlavorType != null) && !getRequestSubFlavor().equals(current.getSubFlavour())) {
          continue;
        }
        itr.remove();
      }
    }
    Collections.sort(ret, new BaseTransactionDateComparator(true));
    return ret;
  }

  /**
   * When set to true, the running requests table is sorted
   * in ascending order of {@link #getRunningRequestsOrderIndex()}.
   *
   * @see ITransitPage#getRunningRequestTableOrderAscending()
   */
  @Override
  public boolean getRunningRequestTableOrderAscending() {
    return false;
  }

  /**
   * Get the column index of the currently running requests table used for sorting.
   *
   * @see ITransitPage#getRunningRequestsOrderIndex()
   */
  @Override
  public int getRunningRequestsOrderIndex() {
    return 0;
  }

  /**
   * When set to true, the finished requests table is sorted
   * in ascending order of {@link #getFinishedRequestsOrderIndex()}.
   *
   * @see ITransitPage#getFinishedRequestTableOrderAscending()
   */
  @Override
  public boolean getFinishedRequestTableOrderAscending() {
    return false;
  }

  /**
   * Gets the index of the column used to sort the finish requests table.
   *
   * @see ITransitPage#getFinishedRequestsOrderIndex()
   */
  @Override
  public int getFinishedRequestsOrderIndex() {
    return 0;
  }

  @Override
  public String getEmptyMessage() {
    // Uses the display form of the flavor, so the wording follows TransitHelper.flavorForDisplay.
    return "No " + TransitHelper.flavorForDisplay(getRequestFlavor()) + " transactions found.";
  }

  @Override
  public boolean showApplicationFilters() {
    return false;
  }

  @Override
  public ITransactionRenderer getRenderer(String flavor) {
    // Requires getTransit() to be non-null, unlike the query methods, which return empty lists
    // instead.
    return getTransit().getRenderer(flavor);
  }
}
