/*
 * An OSGi component page that lists finished transactions. It hands TransitPageImpl the transit
 * store, the metro service's IMetro and the configuration, fixes the page id to "history", and
 * switches on both the finished table and the application filters. SCR fills the three mandatory
 * references through the bind methods and clears them through the unbind methods. The profiler and
 * both debug hooks return null, so the base class receives none of them.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.transit.TransitPageImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * The finished-transactions page: the history series of the requested flavor, filtered by "app",
 * "subFlavor" and "recent".
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class TransactionHistory extends TransitPageImpl {

  /**
   * Because the reference is MANDATORY_UNARY, the component is satisfied, and can activate, only
   * while exactly one ITransit is bound.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMetroService metroService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Override
  protected String getPageUrlId() {
    return "history";
  }

  @Override
  protected ITransit getTransit() {
    return transit;
  }

  @Override
  protected IMetro getMetro() {
    // The IMetro is fetched from the service on every call and never kept, so a rebound metro
    // service takes effect at once.
    return metroService.service();
  }

  @Override
  protected IProfiler getProfiler() {
    return null;
  }

  @Override
  protected IJvmtiThreadStatus getDebugThread() {
    return null;
  }

  @Override
  protected IJvmtiFeatures getDebugFeatures() {
    return null;
  }

  @Override
  public IConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public String getPageTitle() {
    // The title is "Transaction History: " followed by the requested flavor as TransitHelper
    // formats it for display.
    return "Transaction History: " + TransitHelper.flavorForDisplay(getRequestFlavor());
  }

  @Override
  public String getRunningRequestTableTitle() {
    // Returning null leaves the running table without a heading, and getFinishedRequestTableTitle
    // below does the same for the finished table.
    return null;
  }

  @Override
  public String getFinishedRequestTableTitle() {
    return null;
  }

  @Override
  public boolean showFinishedRequestTable() {
    return true;
  }

  @Override
  public boolean showApplicationFilters() {
    return true;
  }

  protected void bindTransit(ITransit transit) {
    this.transit = transit;
  }

  protected void unbindTransit(ITransit transit) {
    // The field is cleared only when the service going away is the one held, so an unbind that
    // arrives after a newer bind leaves the newer service in place.
    if (this.transit == transit) {
      this.transit = null;
    }
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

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
}
