/*
 * Builds a graph page for a single buffer pool, with a selector listing every pool found in Metro.
 * The pool comes from the "name" request parameter, or else from the alphabetically first pool
 * that has a "used" series. That name then feeds the page title, the regex used to gather series,
 * and the capacity and used descriptors. The Metro instance is looked up lazily from the injected
 * service and cached. Each injected reference is set by its bind method and cleared by its unbind
 * method only when the departing instance is the one currently held.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.GraphPageImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class BufferMemoryGraph extends GraphPageImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    /**
     * Filled on the first getMetro call and reused on every later call.
     */
    private IMetro metro;

    @Override
    public IMetro getMetro() {
        // The lookup needs metroService to be bound by the time the first call arrives.
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override protected com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
        return config;
    }

    @Override public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getPageTitle() {
        return "Buffer Pool - " + getGraphTitle();
    }

    @Override
    public String getGraphTitle() {
        // The default pool is computed even when a name parameter is given, so every title request
        // scans the Metro series.
        String defaultPool = getFirstPool();
        return parameters.get("name") == null ?
                defaultPool :
                (String) parameters.get("name");
    }

    /**
     * Returns an empty string when no pool series exist. Otherwise it returns the first key in
     * sorted order, so pools "direct" and "mapped" give "direct".
     */
    private String getFirstPool() {
        Set keys = getSelectorValues().keySet();
        if (keys.isEmpty()) {
            return "";
        }
        return (String) keys.iterator().next();
    }

    @Override
    public String getMetroSeriesPattern() {
        return "/com/valbevan/fusionreactor/buffer/pool/" + getGraphTitle() + ".*";
    }

    @Override
    public List<SeriesDescriptor> getDescriptors() {
        // Produces exactly two descriptors for the selected pool, capacity first and then used.
        List<SeriesDescriptor> list = new ArrayList<>();

        // add the capacity series
        list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/buffer/pool/" + getGraphTitle() + "/capacity"));

        // add the used series
        list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/buffer/pool/"+getGraphTitle()+"/used"));
        return list;
    }

    @Override
    public String getPageId() {
        return "bufferPoolGraph";
    }

    public String getPageParent() {
        return "Resources";
    }

    @Override
    public boolean getUseRegex() {
        return true;
    }

    @Override public boolean showSelector() {
        return true;
    }

    @Override
    public Map getSelectorValues() {
        // TreeMap keeps the pool names sorted for the selector and for getFirstPool.
        Map<String, String> ids = new TreeMap<>();
        // Each pool is detected through its "used" series, so a pool that has no used series never
        // reaches the selector.
        List<Series<?>> metroSeries = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor/buffer/pool/.*/used"));
        for (Series series : metroSeries) {
            String name = series.getShortName();
            // Keeps everything before the last " - " in the short name, so "A - B - C" becomes "A
            // - B". A name without " - " makes lastIndexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            name = name.substring(0, name.lastIndexOf(" - "));
            // The key and the value are both the pool name, so several series from one pool
            // collapse into a single entry.
            ids.put(name, name);
        }
        return ids;
    }

    @Override public List<ButtonControl> getAdditionalGraphButtons() {
        // The GC button goes in at index 0, ahead of the inherited buttons. Its link targets this
        // page with cmd=gc, while its event function sends the same command to webMetrics in the
        // background.
        List<ButtonControl> rtn = super.getAdditionalGraphButtons();
        ButtonControl gcButton = new ButtonControl("gc_but",
                "Garbage Collection",
                Link.reactorCommand(getPageUrlId(),
                        "&cmd=gc"),
                IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic",
                new String[] { Link.reactorCommand("webMetrics", "&cmd=gc") });
        gcButton.setShowLabel(true);
        rtn.add(0,gcButton);
        return rtn;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // The identity check stops an unbind for an instance that has already been replaced from
        // clearing the newer binding.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
        // Clears the field only if the departing instance is the one held.
        if (config == configuration) {
            config = null;
        }
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // The same identity rule applies, so a replacement bound earlier survives the unbind of
        // the old service.
        if (metroService == service) {
            metroService = null;
        }
    }
}
