/*
 * Garbage collection graph page. Its selector lists the short names of metro series matching the
 * gc .../time path. The chosen name (the name parameter, or else the first selector key) fills the
 * page title, the series pattern and the two descriptors, activity and time. The metro instance is
 * fetched from metroService on first use and kept after that.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.GraphPageImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class GCGraph extends GraphPageImpl {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IConfiguration configuration;

  /**
   * A second configuration type, separate from the one above, exposed through getConfig.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY) private IMetroService metroService;

  private IMetro metro;

  /**
   * Fetched on the first call, then the same instance is returned even if the service is rebound
   * later.
   */
  @Override public IMetro getMetro() {
    if (metro == null) {
      metro = metroService.service();
    }
    return metro;
  }

  @Override public IConfiguration getConfiguration() {
    return configuration;
  }

  @Override public com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
    return this.config;
  }

  @Override public String getPageTitle() {
    return "Garbage Collection - " + getGraphTitle();
  }

  /**
   * The default is computed on every call, so each call queries metro even when a name is given.
   */
  @Override public String getGraphTitle() {
    final String defaultGC = getFirstGC();
    return parameters.get("name") == null ? defaultGC : (String) parameters.get("name");
  }

  @SuppressWarnings("unchecked") private String getFirstGC() {
    // HashMap key order is not defined, so the "first" GC may be any of them. With no GC series,
    // this is "".
    final Object[] gcs = getSelectorValues().keySet().toArray();
    return gcs.length == 0 ? "" : (String) gcs[0];
  }

  /**
   * The title goes into the regex unquoted, and the pattern covers every series under that
   * collector's path.
   */
  @Override public String getMetroSeriesPattern() {
    return "/com/valbevan/fusionreactor/apm/memory/gc/" + getGraphTitle() + ".*";
  }

  @Override public List<SeriesDescriptor> getDescriptors() {
    final List<SeriesDescriptor> list = new ArrayList<SeriesDescriptor>();
    list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/gc/" + getGraphTitle() + "/activity"));
    list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/gc/" + getGraphTitle() + "/time"));
    return list;
  }

  @Override public String getPageId() {
    return "gcgraph";
  }

  public String getPageParent() {
    return "Resources";
  }

  @Override public boolean getUseRegex() {
    return true;
  }

  @Override public boolean showSelector() {
    return true;
  }

  /**
   * Short names serve as both keys and values, so two series with the same short name collapse
   * into one entry.
   */
  @SuppressWarnings("unchecked") @Override public Map getSelectorValues() {
    Map<String, String> ids = new HashMap<String, String>();
    final List<Series<?>> metroSeries = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor/apm/memory/gc/.*/time"));
    for (Series series : metroSeries) {
      final String name = series.getShortName();
      ids.put(name, name);
    }
    return ids;
  }

  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * Clears only if the departing instance is the bound one.
   */
  protected void unbindConfiguration(IConfiguration configuration) {
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

  protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
    this.config = config;
  }

  /**
   * Clears only if the departing instance is the bound one.
   */
  protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
    if (this.config == configuration) {
      this.config = null;
    }
  }

  protected void bindMetroService(IMetroService metroService) {
    this.metroService = metroService;
  }

  /**
   * Clears only if the departing service is the bound one, leaving a newer binding in place.
   */
  protected void unbindMetroService(IMetroService service) {
    if (metroService == service) {
      metroService = null;
    }
  }
}
