package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.ui.extendables.transit.TransitPageImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Page listing the history of one guard protection counter. The counter is chosen by the "flavor"
 * request parameter, and the page is reached under the url id "cphistory".
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class History extends TransitPageImpl {
	/**
	 * The transit service reference.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransit transit;

	/**
	 * The metro service reference.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;

	/**
	 * the metro instance to use, this is created from the metroService.
	 */
	private IMetro metro;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	/**
	 * Get the transit instance.
	 *
	 * @return the transit instance
	 */
	@Override
	protected ITransit getTransit() {
		return transit;
	}

	/**
	 * Get the IMetro instance.
	 *
	 * @return the metro instance to use
	 */
	@Override
	protected IMetro getMetro() {
		// The metro instance is fetched from metroService on first use and then cached. Later
		// calls reuse it even if metroService is rebound.
		if (metro == null) {
			metro = metroService.service();
		}

		return metro;
	}

	@Override
	protected IProfiler getProfiler() {
		// This page supplies no profiler.
		return null;
	}

	@Override
	protected IJvmtiThreadStatus getDebugThread() {
		// This page supplies no debug thread status.
		return null;
	}

	/**
	 * Get the title for the running requests, if running requests are enabled and this is not null this will be the
	 * heading for the collapsible section.
	 *
	 * @return the running requests title.
	 */
	@Override
	public String getRunningRequestTableTitle() {
		// The running request table is hidden (see showRunningRequestTable), so this title is not
		// needed.
		return null;
	}

	@Override
	public String getFinishedRequestTableTitle() {
		// A null title means the finished request section is drawn without a heading.
		return null;
	}

	/**
	 * Get the title for this page, taken from the name of the metro series.
	 *
	 * @return the page title.
	 */
	@Override
	public String getPageTitle() {
		// The series id is the request flavor. A missing or unknown flavor falls back to a fixed
		// title instead of failing.
		Series series = getMetro().getSeries(getMetroSeriesId());
		if (series == null) {
			return "Series not found";
		}
		return series.getName();
	}

	@Override
	public boolean showApplicationFilters() {
		return true;
	}

	@Override
	public String getRequestFlavor() {
		// Taken directly from the request parameters. It is null when the parameter is absent.
		return (String) parameters.get("flavor");
	}

	/**
	 * Get the ID of the metro series to use when looking at stats.
	 *
	 * @return the id of the series to use when building graphs ect.
	 */
	@Override
	protected String getMetroSeriesId() {
		// The flavor is used as the metro series id, so every selector key in getPageControls must
		// be a series id.
		return getRequestFlavor();
	}

	/**
	 * Access to the configuration interface.
	 *
	 * @return the configuration instance
	 */
	@Override
	public IConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Get the ID to use in the url for this page.
	 * <p>
	 * The id will be used to identify the page.
	 *
	 * @return the url id of the page
	 */
	@Override
	protected String getPageUrlId() {
		return "cphistory";
	}

	/**
	 * Should we show the finished requests table.
	 * <p>
	 * When this returns true the {@link #getFinishedRequestTableTitle()} will be checked to determine the heading for
	 * the collapsible section.
	 *
	 * @return if we should show the finished request table.
	 */
	@Override
	public boolean showFinishedRequestTable() {
		return true;
	}

	/**
	 * Should we show the running requests table.
	 * <p>
	 * When this returns true the {@link #getRunningRequestTableTitle()} will be checked to determine the heading for
	 * the collapsible section.
	 *
	 * @return if we should show the running request table.
	 */
	@Override
	public boolean showRunningRequestTable() {
		return false;
	}

	/**
	 * Get the toolbar controls to draw on this page.
	 * <p>
	 * This will return the toolbar controls to show on the top of the page.
	 *
	 * @return a list of toolbar controls
	 */
	@Override
	public List<IControl> getPageControls() {
		List<IControl> pageControls = new ArrayList<IControl>();

		// Keys are metro series ids and values are display labels. HashMap does not keep insertion
		// order, so the option order is not fixed by the order of these puts.
		Map<String, String> values = new HashMap<>();
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection", "Request Timeout Protections - Aborts");
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/Rejection", "Request Quantity Protection - Rejections");
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/QueueTimeout", "Request Quantity Protection - Queue Timeouts");
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/Rejection", "Memory Protection - Rejections");
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/QueueTimeout", "Memory Protection - Queue Timeouts");
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/Rejection", "CPU Protection - Rejections");
		values.put("/com/valbevan/fusionreactor/apm/Guard/Counter/CPUProtection/QueueTimeout", "CPU Protection - Queue Timeouts");
		// The current flavor is preselected. Choosing another option fires "changeFlavor".
		IControl selector = new SelectField("__flavor__selector__", "", values, getRequestFlavor());
		selector.setEventFunction("changeFlavor");
		pageControls.add(selector);

		// clear history
		IControl clear = new ButtonControl("clearHistory", "Clear History",
			Link.reactorCommand("command", "&cmd=clearHistory&id=" + getMetroSeriesId()));
		clear.setIcon(IControl.Icon.trash);
		// The event function uses the same clearHistory command as the button link, so both clear
		// only the series currently shown.
		clear.setEventFunction("clearHistory", Link.reactorCommand("command", "&cmd=clearHistory&id=" + getMetroSeriesId()));
		pageControls.add(clear);

		return pageControls;
	}

	/**
	 * Get the sections to render at the top of the page.
	 *
	 * @return get the sections to render before the request tables.
	 */
	@Override
	public List<Section> getFirstSections() {
		List<Section> sections = new ArrayList<>();
		GraphSection section = new GraphSection("_status_codes_graphs_", "");
		section.setShowHeader(false);

		// Each graph id must be unique within the section, because addGraph derives the element
		// ids from it.
		addGraph("time", getMetroSeriesId(), "Average Execution Time", section);
		// Activity reads the counter's "/count" child series. For example,
		// ".../CPUProtection/Rejection" becomes ".../CPUProtection/Rejection/count".
		addGraph("activity", getMetroSeriesId() + "/count", "Activity", section);

		section.setType(GraphSection.Type.Multi);
		section.setShowHeader(false);
		sections.add(section);
		return sections;
	}

	/**
	 * Add graph to a section
	 *
	 * @param id       the id of the graph
	 * @param pattern  the metro pattern for the series
	 * @param label    the label for the graph
	 * @param section  the section to add this graph to.
	 */
	private void addGraph(String id, String pattern, String label, GraphSection section) {
		// Ids are built from the given id. For example, "time" gives "_code_time_graph_" and
		// "_code_time_panel".
		Graph graph = section.addGraph("_code_" + id + "_graph_", Graph.Type.normal);
		graph.setxAxisLabel(label);
		graph.setShowLabels(true);

		Panel panel = new Panel("_code_" + id + "_panel");

		GraphSeries series = new GraphSeries(pattern);
		series.setLegend(label);
		series.setType(GraphSeries.Type.column);
		series.setAggregator("1s");
		panel.addSeries(series);

		graph.addPanel(panel);
	}

	@Override
	public String getEmptyMessage() {
		return "No requests have triggered this type of protection.";
	}

	@Override
	protected IJvmtiFeatures getDebugFeatures() {
		return null;
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		// Only clear the field if it still holds this instance, so a late unbind of a replaced
		// service does not wipe the new one.
		if (this.transit == transit) {
			this.transit = null;
		}
	}

	protected void bindMetroService(IMetroService metroService) {
		this.metroService = metroService;
	}

	protected void unbindMetroService(IMetroService service) {
		if (metroService == service) {
			metroService = null;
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
