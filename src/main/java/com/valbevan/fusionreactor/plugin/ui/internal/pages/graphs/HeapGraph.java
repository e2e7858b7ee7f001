/*
 * Describes a fixed heap-memory graph to GraphPageImpl: its titles, page id, parent tab, a regex
 * for the max, allocated and used heap series, and three descriptors for those series. The Metro
 * instance is fetched lazily from the injected service on first use and cached. A GC button is
 * placed ahead of the inherited graph buttons. Each injected reference is set by its bind method
 * and cleared by its unbind method only when the departing instance is the one held.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.graphs;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.GraphPageImpl;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HeapGraph extends GraphPageImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    private IMetro metro;

    @Override
    public IMetro getMetro() {
        if (metro == null) {
            // The first call needs metroService to be bound, and later calls reuse the cached
            // instance.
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
        // this is the page title
        return "Heap Memory Graph";
    }

    @Override
    public String getGraphTitle() {
        // this is the graph title
        return "Heap Memory Graph";
    }

    @Override
    public String getMetroSeriesPattern() {
        // this is used to gather the Metro series related to this graph
        return "/com/valbevan/fusionreactor/apm/memory/heap/(max|allocated|used)";
    }

    @Override
    public List<SeriesDescriptor> getDescriptors() {
        // The descriptors are listed as max, allocated, used. Max and allocated share 0 as the
        // second argument and used gets 1, so used is set apart from the other two.
        List<SeriesDescriptor> list = new ArrayList<>();

        // add the max memory series
        list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/heap/max", 0));

        // add the allocated memory series
        list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/heap/allocated", 0));

        // add the used series
        list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/heap/used", 1));
        return list;
    }

    @Override
    public String getPageId() {
        // this is the id for the page
        return "heapGraph";
    }

    public String getPageParent() {
        // the parent tab of this page
        return "Resources";
    }

    @Override
    public List<ButtonControl> getAdditionalGraphButtons() {
        // Index 0 puts the GC button before every inherited button. The link reloads this page
        // with cmd=gc, while the event function sends the command to webMetrics in the background.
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
        // The identity check keeps a newer binding from being cleared by a late unbind of the old
        // instance.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
        // Clears only when the departing configuration is the one held.
        if (config == configuration) {
            config = null;
        }
    }

    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    protected void unbindMetroService(IMetroService service) {
        // The same rule applies to the Metro service; the cached metro field is left as it is.
        if (metroService == service) {
            metroService = null;
        }
    }
}
