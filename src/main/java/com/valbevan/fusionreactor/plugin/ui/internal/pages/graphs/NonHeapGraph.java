/*
 * Configures a graph page of non-heap memory (max, allocated and used) for an immediately
 * activated OSGi component by answering the overridden getters of GraphPageImpl: metric store, two
 * configuration objects, titles, a series pattern and series descriptors. Its three mandatory
 * references arrive through bind/unbind pairs. The metric store is fetched from the metro service
 * on first use and then cached. The inherited graph buttons get a garbage collection button placed
 * first.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.GraphPageImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class NonHeapGraph extends GraphPageImpl {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    /**
     * Stays null until the first getMetro call; unbindMetroService does not reset it, so the first
     * IMetro obtained stays in use.
     */
    private IMetro metro;

    @Override
    public IMetro getMetro() {
        // metroService must already be bound when this first runs, otherwise dereferencing it
        // throws NullPointerException.
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
        return config;
    }

    @Override
    public String getPageTitle() {
        return "Non Heap Memory Graph";
    }

    @Override
    public String getGraphTitle() {
        return "Non Heap Memory Graph";
    }

    @Override
    public String getMetroSeriesPattern() {
        // The alternation matches exactly the three series paths that getDescriptors builds.
        return "/com/valbevan/fusionreactor/apm/memory/nonheap/(max|allocated|used)";
    }

    @Override
    public List<SeriesDescriptor> getDescriptors() {
        List<SeriesDescriptor> list = new ArrayList<>();

        // Only the max series is checked for existence; allocated and used are always added. All
        // three share one colour and differ in alpha: 50 for max, 128 for allocated, 255 for used,
        // so max is drawn faintest and used fully opaque.
        if (getMetro().getSeries("/com/valbevan/fusionreactor/apm/memory/nonheap/max") != null) {
            list.add(new SeriesDescriptor(new Color(0, 192, 252, 50),
                    new Color(0, 192, 252, 50),
                    "/com/valbevan/fusionreactor/apm/memory/nonheap/max",
                    GraphSeries.Type.line));
        }

        list.add(new SeriesDescriptor(new Color(0, 192, 252, 128),
                new Color(0, 192, 252, 128),
                "/com/valbevan/fusionreactor/apm/memory/nonheap/allocated",
                GraphSeries.Type.line));

        list.add(new SeriesDescriptor(new Color(0, 192, 252, 255),
                new Color(0, 192, 252, 255),
                "/com/valbevan/fusionreactor/apm/memory/nonheap/used",
                GraphSeries.Type.line));
        return list;
    }

    @Override
    public String getPageId() {
        return "nonHeapGraph";
    }

    public String getPageParent() {
        return "Resources";
    }

    @Override public List<ButtonControl> getAdditionalGraphButtons() {
        // The inherited list is changed in place and must be mutable; inserting at index 0 puts
        // the GC button before every inherited button.
        List<ButtonControl> rtn = super.getAdditionalGraphButtons();
        ButtonControl gcButton = new ButtonControl("gc_but",
                "Garbage Collection",
                Link.reactorCommand(getPageUrlId(), "&cmd=gc"),
                IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic",
                new String[]{Link.reactorCommand("webMetrics", "&cmd=gc")});
        gcButton.setShowLabel(true);
        rtn.add(0, gcButton);
        return rtn;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only when the instance being unbound is the one held, so a late unbind
        // of an older service cannot wipe a newer binding.
        if (this.configuration == configuration) this.configuration = null;
    }

    protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
        if (this.config == configuration) this.config = null;
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) this.metroService = null;
    }
}
