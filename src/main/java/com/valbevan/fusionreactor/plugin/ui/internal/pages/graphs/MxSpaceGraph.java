/*
 * Serves a graph page for one memory pool, chosen from a selector whose entries are the pool names
 * found among the metric series. The name request parameter picks the pool when it matches a
 * selector entry; otherwise the first key of the selector map is used. That pool name becomes the
 * graph title and is spliced into the series pattern, the descriptor ids and the page title, so
 * each of these rebuilds the selector map from metro. Service references are injected through bind
 * methods and cleared only by the matching unbind, and a garbage-collection button is put ahead of
 * the inherited graph buttons.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class MxSpaceGraph extends GraphPageImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.config.osgi.IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private com.valbevan.fusionreactor.osgi.configuration.IConfiguration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService metroService;

    /**
     * Set on first use and not reset when the metro service is unbound.
     */
    private IMetro metro;

    @Override
    public IMetro getMetro() {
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
    public String getGraphTitle() {
        Object name = parameters.get("name");
        // A name that is not a current pool key is ignored, so the title is always either a listed
        // pool name or empty.
        if (name != null && getSelectorValues().containsKey(name)) {
            return (String) name;
        }
        return getFirstMx();
    }

    private String getFirstMx() {
        // The selector map is a HashMap, so which key comes first follows hash order, not the
        // alphabet or the order of the series; an empty map gives an empty title.
        Set set = getSelectorValues().keySet();
        if (set.isEmpty()) {
            return "";
        } else {
            return (String) set.toArray()[0];
        }
    }

    @Override
    public String getMetroSeriesPattern() {
        // For pool "X" this gives
        // "/com/valbevan/fusionreactor/apm/memory/pool/X/(max|allocated|used)".
        return "/com/valbevan/fusionreactor/apm/memory/pool/" + getGraphTitle() + "/(max|allocated|used)";
    }

    @Override
    public List<SeriesDescriptor> getDescriptors() {
        List<SeriesDescriptor> list = new ArrayList<>();
        // The max descriptor is added only when a max series exists for the pool, while allocated
        // and used are always added; every id here calls getGraphTitle again, and each call
        // rebuilds the selector map from metro.
        if (getMetro().getSeries("/com/valbevan/fusionreactor/apm/memory/pool/" + getGraphTitle() + "/max") != null) {
            list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/pool/" + getGraphTitle() + "/max", 0));
        }
            list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/pool/" + getGraphTitle() + "/allocated", 0));
        list.add(new SeriesDescriptor("/com/valbevan/fusionreactor/apm/memory/pool/" + getGraphTitle() + "/used", 1));
        return list;
    }

    @Override
    public String getPageId() {
        return "mxSpaces";
    }

    @Override
    public com.valbevan.fusionreactor.osgi.configuration.IConfiguration getConfig() {
        return config;
    }

    public String getPageParent() {
        return "Resources";
    }

    @Override
    public boolean showSelector() {
        return true;
    }

    @Override
    public Map getSelectorValues() {
        Map ids = new HashMap();
        List<Series<?>> series = getMetro().getSeries(Pattern.compile("/com/valbevan/fusionreactor/apm/memory/pool/.*/allocated"));
        for (Series<?> allocated : series) {
            String name = allocated.getShortName();
            name = name.substring(0, name.lastIndexOf(" - "));
            ids.put(name, name);
        }
        return ids;
    }

    @Override
    public String getPageTitle() {
        // With no pools the title ends in an empty name, because getGraphTitle returns "".
        return "Memory Spaces - " + getGraphTitle();
    }

    @Override
    public List<ButtonControl> getAdditionalGraphButtons() {
        List<ButtonControl> rtn = super.getAdditionalGraphButtons();
        // The link carries cmd=gc to this page, and the background event sends the same command to
        // webMetrics.
        ButtonControl gcButton = new ButtonControl("gc_but", "Garbage Collection", Link.reactorCommand(getPageUrlId(), "&cmd=gc"), IControl.Icon.trash);
        gcButton.setEventFunction("backgroundCmdStatic", new String[]{Link.reactorCommand("webMetrics", "&cmd=gc")});
        gcButton.setShowLabel(true);
        rtn.add(0, gcButton);
        return rtn;
    }

    @SuppressWarnings("unused")
    protected void bindConfiguration(com.valbevan.fusionreactor.config.osgi.IConfiguration configuration) {
        this.configuration = configuration;
    }

    @SuppressWarnings("unused")
    protected void unbindConfiguration(com.valbevan.fusionreactor.config.osgi.IConfiguration configuration) {
        // Each unbind clears its field only when the departing service is the one held, leaving
        // any newer binding intact.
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
