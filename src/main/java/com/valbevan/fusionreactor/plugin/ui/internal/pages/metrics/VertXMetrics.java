/*
 * Builds a Vert.x metrics page as an OSGi component: it draws time-series graphs from the metro
 * service by series-id regex and fills tables with counters read over JMX. activate looks up the
 * Vert.x JMX domain and stores it in the vertx field. It registers the component as a
 * table-of-contents contributor only when that domain is found. doCommand prefixes every JMX query
 * with the stored domain and returns the page as JSON. The static addGraph helpers put the matched
 * series into one date panel and link the graph title to the metGraph command.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Panel;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.ui.ColorUtils;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * With ConfigurationPolicy.IGNORE, SCR activates the component without looking for Configuration
 * Admin data.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class VertXMetrics extends PageContributorImpl implements IUxTocContributor {

	/**
	 * A mandatory unary reference means SCR will not activate the component until exactly one
	 * metro service is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService iMetroService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IJMXService ijmxService;

	/**
	 * Set in activate only when a Vert.x domain is found, so it stays null otherwise and
	 * deactivate skips unregistering.
	 */
	private ServiceRegistration<IUxTocContributor> serviceRegistration;
	/**
	 * JMX domain of the Vert.x MBeans; every query appends a suffix starting with ':' to it,
	 * giving an ObjectName pattern of the form domain:name=....
	 */
	private String vertx;

	@Override
	protected void activate(ComponentContext context) {
		this.vertx = GeneralUtils.findVertx(ijmxService);
		// Returning here also skips super.activate, so the base class activation never runs when
		// no domain is found.
		if (this.vertx == null) {
			return;
		} else {
			// The empty Hashtable registers the service with no extra properties.
			this.serviceRegistration = context.getBundleContext().registerService(IUxTocContributor.class, this, new Hashtable());
		}
		super.activate(context);
	}

	@Override
	protected void deactivate(ComponentContext context) {
		// Any failure from unregister, such as an IllegalStateException for a registration that is
		// already gone, is swallowed so that super.deactivate still runs.
		try {
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
			}
		} catch (Exception e) {
			// ignore...
		}
		super.deactivate(context);
	}

	@Override
	protected void doCommand() throws Exception {

		PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "VertX Metrics");
		pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
		pageBuilder.addSetHomePageButton();

		GraphSection graphSection = pageBuilder.addGraphSection("eventGraphs", "");
		graphSection.setType(GraphSection.Type.Multi);
		graphSection.setShowHeader(false);

		// aggregation
		Object aggrObj = this.parameters.get("type");
		String aggr = "none";
		if (aggrObj != null) {
			aggr = String.valueOf(aggrObj);
		}

		// Button ids are the aggregation values and the labels are time spans; for example
		// &type=5s selects the "1 Hour" button and gives every series the aggregation "5s".
		ToggleControl aggre = new ToggleControl("_aggre", "", new ButtonControl[]{
				new ButtonControl("none", "1 Min", Link.reactorCommand(getPageUrlId(), "&type=none")),
				new ButtonControl("5s", "1 Hour", Link.reactorCommand(getPageUrlId(), "&type=5s")),
				new ButtonControl("1m", "1 Day", Link.reactorCommand(getPageUrlId(), "&type=1m")),
				new ButtonControl("1h", "1 Week", Link.reactorCommand(getPageUrlId(), "&type=1h"))});
		aggre.setShowLabel(false);
		// Selection matches the button id, so a type value that is not one of the four ids selects
		// no button.
		aggre.setSelected(aggr);
		graphSection.addTopControl(aggre);

		// Each pattern is compiled as a regex over metro series ids; the EventBus graph is given
		// 100% width and each later graph 50%.
		addGraph("_event_bus", graphSection, "/com/valbevan/fusionreactor/vertx/eventbus/messages/.*", aggr, "200px", "100%",
				"VertX EventBus Activity", iMetroService);

		addGraph("_connections", graphSection, "/com/valbevan/fusionreactor/vertx/http/connections/.*", aggr, "200px", "50%",
				"VertX Connections", iMetroService);
		addGraph("_requests", graphSection, "/com/valbevan/fusionreactor/vertx/http/requests/.*", aggr, "200px", "50%",
				"VertX Requests", iMetroService);

		addGraph("_workers", graphSection, "/com/valbevan/fusionreactor/vertx/pools/worker/.*", aggr, "200px", "50%",
				"VertX Worker Threads", iMetroService);
		addGraph("_workers_blocking", graphSection, "/com/valbevan/fusionreactor/vertx/pools/blocking/worker/.*", aggr, "200px", "50%",
				"VertX Blocking Workers", iMetroService);

		ColumnSection details = new ColumnSection("details", "VertX Details");
		pageBuilder.addSection(details);

		TableSectionBuilder overviewTable = new TableSectionBuilder(new TableSection("_overview", "Overview"));
		TableSectionBuilder responses = new TableSectionBuilder(new TableSection("_responses", "Responses"));
		TableSectionBuilder requestsTable = new TableSectionBuilder(new TableSection("_requests", "Requests"));

		details.addLeftSection(overviewTable.getSection());
		details.addRightSection(responses.getSection());
		details.addRightSection(requestsTable.getSection());

		// Every cell goes through getValue, which shows "Unknown" when nothing matches. Names in
		// quotes hold a *, which a JMX pattern treats as a wildcard inside a quoted value, so any
		// HTTP server MBean can match.
		overviewTable.addRow(new String[]{"Event Loop Size", getValue(":name=vertx.event-loop-size", "Value")});
		overviewTable.addRow(new String[]{"Event Bus Handlers", getValue(":name=vertx.eventbus.handlers", "Count")});
		overviewTable.addRow(new String[]{"VertX Timers", getValue(":name=vertx.timers", "Count")});
		overviewTable.addRow(new String[]{"VertX Verticles", getValue(":name=vertx.verticles", "Count")});
		overviewTable.addRow(new String[]{"VertX Worker Pool Size", getValue(":name=vertx.worker-pool-size", "Value")});
		overviewTable.addRow(new String[]{"HTTP Exceptions", getValue(":name=\"vertx.http.servers.*.exceptions\"", "Count")});

		responses.addRow(new String[]{"1xx Responses", getValue(":name=\"vertx.http.servers.*.responses-1xx\"", "Count")});
		responses.addRow(new String[]{"2xx Responses", getValue(":name=\"vertx.http.servers.*.responses-2xx\"", "Count")});
		responses.addRow(new String[]{"3xx Responses", getValue(":name=\"vertx.http.servers.*.responses-3xx\"", "Count")});
		responses.addRow(new String[]{"4xx Responses", getValue(":name=\"vertx.http.servers.*.responses-4xx\"", "Count")});
		responses.addRow(new String[]{"5xx Responses", getValue(":name=\"vertx.http.servers.*.responses-5xx\"", "Count")});

		requestsTable.addRow(new String[]{"CONNECT Requests", getValue(":name=\"vertx.http.servers.*.connect-requests\"", "Count")});
		requestsTable.addRow(new String[]{"OPTIONS Requests", getValue(":name=\"vertx.http.servers.*.options-requests\"", "Count")});
		requestsTable.addRow(new String[]{"HEAD Requests", getValue(":name=\"vertx.http.servers.*.head-requests\"", "Count")});
		requestsTable.addRow(new String[]{"TRACE Requests", getValue(":name=\"vertx.http.servers.*.trace-requests\"", "Count")});
		requestsTable.addRow(new String[]{"GET Requests", getValue(":name=\"vertx.http.servers.*.get-requests\"", "Count")});
		requestsTable.addRow(new String[]{"POST Requests", getValue(":name=\"vertx.http.servers.*.post-requests\"", "Count")});
		requestsTable.addRow(new String[]{"PUT Requests", getValue(":name=\"vertx.http.servers.*.put-requests\"", "Count")});
		requestsTable.addRow(new String[]{"PATCH Requests", getValue(":name=\"vertx.http.servers.*.patch-requests\"", "Count")});
		requestsTable.addRow(new String[]{"DELETE Requests", getValue(":name=\"vertx.http.servers.*.delete-requests\"", "Count")});
		requestsTable.addRow(new String[]{"OTHER Requests", getValue(":name=\"vertx.http.servers.*.other-requests\"", "Count")});

		// verticles table
		TableSectionBuilder verticleTable = new TableSectionBuilder(new TableSection("_verticles", "Verticles"));
		details.addLeftSection(verticleTable.getSection());

		// This query also returns the Count attribute, giving one table row per matching verticle
		// MBean; if nothing matches, the table has no rows.
		Collection<JMXResult> verticles = ijmxService.queryJMX(vertx + ":name=vertx.verticles.io.*", null, new String[]{"Count"});
		for (JMXResult result : verticles) {
			// The regex group captures the text after "vertx.verticles.io." in the object name,
			// and that text becomes the row label.
			verticleTable.addRow(new String[]{result.cutObjectName(Pattern.compile(vertx + ":name=vertx\\.verticles\\.io\\.(.*)")),
					String.valueOf(result.getAttributeObject("Count"))});
		}

		// The finished page is handed on as a single JSON string.
		setPageString(pageBuilder.toJSONString());
	}

	/**
	 * Matches vertx + name as an ObjectName pattern and returns the attribute of the first match,
	 * in collection order, whose value is non-null. With several HTTP servers this shows one
	 * server's count, not a sum. It returns "Unknown" for a malformed name, no match, or all-null
	 * values; other exceptions propagate.
	 */
	private String getValue(String name, String attribute) {
		try {
			Collection<String> queryResults = ijmxService.queryJMX(vertx + name, null);
			for (String result : queryResults) {
				Object attributeResult = ijmxService.getAttribute(result, attribute);
				if (attributeResult != null) {
					return String.valueOf(attributeResult);
				}
			}
		} catch (MalformedObjectNameException ignored) {
		}
		return "Unknown";
	}

	@Override
	protected String getPageUrlId() {
		return "vertx";
	}

	@Override
	public List<TOCElement> getTocContributions() {
		List<TOCElement> tocElements = new ArrayList<TOCElement>();
		// The entry opens this page through the "vertx" page id and is placed under the "metrics"
		// position at ordinal 3.
		TOCItem e = new TOCItem("VertX Metrics", false, Link.reactorTocCommand(getPageUrlId(), "metrics"), false);
		e.setPositionName("metrics");
		e.setPositionOrdinal(3);
		tocElements.add(e);
		return tocElements;
	}

	/**
	 * Creates one graph holding a single date panel, labels its x axis with a link to metGraph
	 * carrying the title and the encoded pattern with regex=true, then adds every series whose id
	 * matches the pattern.
	 */
	public static Graph addGraph(String id, GraphSection graphSection, String pattern, String aggr, String height, String width, String title, IMetroService metroService) {
		Graph graph = graphSection.addGraph(id, Graph.Type.normal);
		Panel panel = new Panel("panel_1", Panel.PanelType.date);
		graph.setHeight(height);
		graph.setWidth(width);
		graph.addPanel(panel);
		String encodedPattern;
		try {
			// URL-encoding keeps the pattern intact in the query string; for example "/a/.*"
			// becomes "%2Fa%2F.*". If encoding fails, the raw pattern is used instead.
			encodedPattern = URLEncoder.encode(pattern, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedPattern = pattern;
		}
		graph.setxAxisLabel("<a href='" + Link.reactorCommand("metGraph", "&static&title=" + title + "&regex=true&name=" + encodedPattern) + "'>"
				+ title + "</a>");
		List<Series<?>> series = findSeries(pattern, metroService);
		addToPanel(series, panel, aggr);
		return graph;
	}

	/**
	 * Same as the pattern version but with explicit series ids: each id is looked up directly, and
	 * the link's name value is the encoded ids joined with commas, ending in a trailing comma (ids
	 * a and b give "a,b,").
	 */
	public static Graph addGraph(String id, GraphSection graphSection, String aggr, String height, String width, String title, IMetroService metroService, String... ids) {
		Graph graph = graphSection.addGraph(id, Graph.Type.normal);
		Panel panel = new Panel("panel_1", Panel.PanelType.date);
		graph.setHeight(height);
		graph.setWidth(width);
		graph.addPanel(panel);
		StringBuilder names = new StringBuilder();
		ArrayList<Series<?>> series = new ArrayList<>();
		for (String seriesId : ids) {
			// The series list keeps the order of ids, and addToPanel assigns colors by that
			// position.
			series.add(metroService.service().getSeries(seriesId));
			try {
				names.append(URLEncoder.encode(seriesId, "UTF-8")).append(",");
			} catch (UnsupportedEncodingException e) {
				names.append(seriesId).append(",");
			}
		}

		graph.setxAxisLabel("<a href='" + Link.reactorCommand("metGraph", "&static&title=" + title + "&regex=true&name="
				+ names.toString()) + "'>"
				+ title + "</a>");
		addToPanel(series, panel, aggr);
		return graph;
	}

	private static List<Series<?>> findSeries(String pattern, IMetroService iMetroService) {
		// The pattern is compiled again here, separately from the encoded copy used in the link.
		return iMetroService.service().getSeries(Pattern.compile(pattern));
	}

	private static void addToPanel(List<Series<?>> seriesList, Panel panel, String aggr) {
		// ColorUtils is asked for exactly one color per series, and color i goes to series i in
		// both color arguments.
		List<Color> colors = ColorUtils.getColors(seriesList.size());
		for (int i = 0; i < seriesList.size(); i++) {
			Series<?> series = seriesList.get(i);
			// Scale limits are converted with longValue, so any fractional minimum or maximum is
			// truncated; each series also carries the page's aggregation value.
			panel.addSeries(new GraphSeries(series.getId(), series.getShortName(), series.getDescription(), GraphSeries.Type.line, series.getScaleMinimum()
					.longValue(), series.getScaleMaximum().longValue(), colors.get(i), colors.get(i), aggr));
		}
	}

	/**
	 * SCR calls this to inject the metro service into the field.
	 */
	protected void bindIMetroService(IMetroService iMetroService) {
		this.iMetroService = iMetroService;
	}

	/**
	 * Clears the field only if the service being removed is the one held, so an unbind of an older
	 * instance cannot wipe a newer binding.
	 */
	protected void unbindIMetroService(IMetroService service) {
		if (this.iMetroService == service) {
			this.iMetroService = null;
		}
	}

	/**
	 * SCR calls this to inject the JMX service used by activate and every table query.
	 */
	protected void bindIjmxService(IJMXService ijmxService) {
		this.ijmxService = ijmxService;
	}

	/**
	 * Same identity check as unbindIMetroService, applied to the JMX service.
	 */
	protected void unbindIjmxService(IJMXService service) {
		if (this.ijmxService == service) {
			this.ijmxService = null;
		}
	}

}
