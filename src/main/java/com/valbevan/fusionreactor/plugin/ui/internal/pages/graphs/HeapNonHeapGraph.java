/*
 * Defines an OSGi component page that graphs heap and non-heap memory from metric series looked up
 * through a lazily obtained metro instance. The declarative-services runtime injects two
 * configuration services and the metro service through the bind methods, and the page base class
 * reads them back through the getters. getMetroSeriesPattern limits which series the page selects,
 * while getDescriptors sets the drawing order and colours, adding the max lines only when a
 * non-heap max series exists. The page also puts a garbage-collection button ahead of the
 * inherited graph buttons.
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

/**
 * Activated immediately and ignoring configuration admin; with three mandatory unary references,
 * the component is not satisfied until all three services are bound.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HeapNonHeapGraph extends GraphPageImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.config.osgi.IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;
    
    /**
     * Set on the first getMetro call and not reset when the metro service is unbound.
     */
    private IMetro metro;

    @Override
    public IMetro getMetro() {
        // Lazy lookup: the metro service must already be bound at the first call, otherwise
        // service() is invoked on a null reference.
        if (metro == null) {
            metro = metroService.service();
        }
        return metro;
    }

    @Override
    public com.valbevan.fusionreactor.config.osgi.IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
        return config;
    }

    @Override
    public String getPageTitle() {
        return "Heap/Non Heap Memory";
    }

    @Override
    public String getGraphTitle() {
        return "Heap/Non Heap Memory";
    }

    @Override
    public String getMetroSeriesPattern() {
        // A regex alternation of the six memory series ids, three heap and three non-heap, that
        // this page draws from.
        return "(/com/valbevan/fusionreactor/apm/memory/heap/used" +
                "|/com/valbevan/fusionreactor/apm/memory/heap/allocated" +
                "|/com/valbevan/fusionreactor/apm/memory/heap/max" +
                "|/com/valbevan/fusionreactor/apm/memory/nonheap/used" +
                "|/com/valbevan/fusionreactor/apm/memory/nonheap/allocated" +
                "|/com/valbevan/fusionreactor/apm/memory/nonheap/max)";
    }

    @Override
    public List<SeriesDescriptor> getDescriptors() {
        List<SeriesDescriptor> list = new ArrayList<>();


        // The max pair is added only when a non-heap max series exists; without it the graph shows
        // only the allocated and used lines.
        if (getMetro().getSeries("/com/valbevan/fusionreactor/apm/memory/nonheap/max") != null) {
            // The id joins the non-heap and heap max series with the _|_ separator, and the label
            // presents the pair as one combined line. An alpha of 50 out of 255 makes both max
            // lines fainter than the allocated and used lines, which use 128.
            list.add(
                    new SeriesDescriptor(
                            new Color(0, 192, 252, 50),
                            new Color(0, 107, 145, 50),
                            "/com/valbevan/fusionreactor/apm/memory/nonheap/max_|_" +
                                    "/com/valbevan/fusionreactor/apm/memory/heap/max",
                            "Non-Heap + Heap (Max)",
                            "The Combined Value of Heap and Non-Heap max memory.",
                            GraphSeries.Type.line
                    ));
            list.add(
                    new SeriesDescriptor(
                            new Color(255, 209, 178, 50),
                            new Color(255, 209, 178, 50),
                            "/com/valbevan/fusionreactor/apm/memory/heap/max",
                            GraphSeries.Type.line
                    ));
        }

        // Each level is added as a combined non-heap plus heap line followed by its heap-only
        // line, in the order max, allocated, used.
        list.add(
                new SeriesDescriptor(
                        new Color(0, 192, 252, 128),
                        new Color(0, 107, 145, 128),
                        "/com/valbevan/fusionreactor/apm/memory/nonheap/allocated_|_" +
                                "/com/valbevan/fusionreactor/apm/memory/heap/allocated",
                        "Non-Heap + Heap (Allocated)",
                        "The Combined Value of Heap and Non-Heap allocated / committed memory.",
                        GraphSeries.Type.line
                ));
        list.add(
                new SeriesDescriptor(
                        new Color(255, 163, 102, 128),
                        new Color(255, 163, 102, 128),
                        "/com/valbevan/fusionreactor/apm/memory/heap/allocated",
                        GraphSeries.Type.line
                ));

        list.add(
                new SeriesDescriptor(
                        new Color(0, 192, 252, 128),
                        new Color(0, 192, 252, 128),
                        "/com/valbevan/fusionreactor/apm/memory/nonheap/used_|_/com/valbevan/fusionreactor/apm/memory/heap/used",
                        "Non-Heap + Heap (Used)",
                        "The Combined Value of Heap and Non-Heap used memory.",
                        GraphSeries.Type.line
                ));
        list.add(
                new SeriesDescriptor(
                        new Color(255, 102, 0, 128),
                        new Color(255, 102, 0, 128),
                        "/com/valbevan/fusionreactor/apm/memory/heap/used",
                        GraphSeries.Type.line
                ));
        return list;
    }

    @Override
    public String getPageId() {
        return "heapNonHeapGraph";
    }

    public String getPageParent() {
        return "Resources";
    }

    @Override
    public List<ButtonControl> getAdditionalGraphButtons() {
        List<ButtonControl> rtn = super.getAdditionalGraphButtons();
        // Both the button link and its background event carry cmd=gc; the event sends it to the
        // webMetrics command rather than to this page.
        ButtonControl gcButton = new ButtonControl("gc_but", "Garbage Collection", Link.reactorCommand(getPageUrlId(), "&cmd=gc"), IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic", new String[]{Link.reactorCommand("webMetrics", "&cmd=gc")});
        gcButton.setShowLabel(true);
        // Index 0 puts the button ahead of the inherited buttons, so the list returned by the base
        // class must accept insertion.
        rtn.add(0, gcButton);
        return rtn;
    }

    @SuppressWarnings("unused")
    protected void bindConfiguration(com.valbevan.fusionreactor.config.osgi.IConfiguration configuration) {
        this.configuration = configuration;
    }

    @SuppressWarnings("unused")
    protected void unbindConfiguration(com.valbevan.fusionreactor.config.osgi.IConfiguration configuration) {
        // The field is cleared only when the departing service is the one held, so unbinding a
        // service that was already replaced leaves the newer binding in place.
        if(this.configuration == configuration) {
            this.configuration = null;
        }
    }
    @SuppressWarnings("unused")
    protected void bindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration config) {
        this.config = config;
    }

    @SuppressWarnings("unused")
    protected void unbindConfig(com.valbevan.fusionreactor.osgi.configuration.IConfiguration configuration) {
        if(config == configuration) {
            config = null;
        }
    }
    @SuppressWarnings("unused")
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }

    @SuppressWarnings("unused")
    protected void unbindMetroService(IMetroService service) {
        if(metroService == service) {
            metroService = null;
        }
    }

}
