/*
 * Builds a per-keyspace Cassandra metrics page and offers it in the table of contents only when
 * Cassandra is found over JMX. activate checks for Cassandra and, if found, registers this object
 * as a TOC contributor and activates the page; deactivate undoes the registration. On each request
 * doCommand reads the "type" and "flavor" parameters, lists the keyspaces from the metric store's
 * series names, and builds one graph section whose series patterns all embed the chosen keyspace.
 * The bind and unbind methods maintain the two service fields that activate and doCommand read.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;
import com.valbevan.fusionreactor.capi.ux.toc.TOCItem;
import com.valbevan.fusionreactor.plugin.caps.IUxTocContributor;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.ToggleControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.graph.Graph;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * With ConfigurationPolicy.IGNORE the component activates without any configuration; both
 * references are mandatory and unary, so it activates only while one JMX service and one metric
 * service are bound.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class CassandraKeyspaceMetrics extends PageContributorImpl implements IUxTocContributor {

	/**
	 * Used only in activate, to decide whether Cassandra is present.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IJMXService ijmxService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService iMetroService;

	/**
	 * Set only when activate finds Cassandra; it stays null otherwise, which is why deactivate
	 * tests it before unregistering.
	 */
	private ServiceRegistration<IUxTocContributor> serviceRegistration;

	@Override
	protected void activate(ComponentContext context)
	{
		// When this is false, neither the TOC registration nor super.activate happens, so the page
		// is never set up for a server without Cassandra.
		boolean cassandra = GeneralUtils.findCassandra(ijmxService);
		if (cassandra) {

			// Registered with empty properties; getTocContributions is offered to consumers of
			// IUxTocContributor only through this registration.
			serviceRegistration = context.getBundleContext()
					.registerService(IUxTocContributor.class, this, new Hashtable<String, String>());
			super.activate(context);
		}
	}

	@Override
	protected void deactivate(ComponentContext context)
	{
		// Per the OSGi API, unregister throws IllegalStateException if the registration is already
		// unregistered; the exception is swallowed so super.deactivate is still reached.
		try
		{
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
			}
		}
		catch (Exception e)
		{
			// Ignore
		}

		super.deactivate(context);
	}

	@Override
	protected void doCommand() throws Exception
	{
		PageBuilder pageBuilder = new PageBuilder(this.getPageUrlId(), "Cassandra Keyspace Metrics");
		pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
		pageBuilder.addSetHomePageButton();

		// -------------------------------------------------------------
		// add an event graph section to the page
		GraphSection graphSection = pageBuilder.addGraphSection("eventGraphs", "");
		graphSection.setType(GraphSection.Type.Multi);
		graphSection.setShowHeader(false);

		// A missing "type" becomes "none"; any other value is used as given, both to select the
		// toggle and in every graph below.
		Object aggrObj = parameters.get("type");
		String aggr = aggrObj==null?"none":String.valueOf(aggrObj);

		// -------------------------------------------------------------
		// add a time series selection control
		ToggleControl aggre = new ToggleControl("_aggre", "", new ButtonControl("none", "1 Min", Link.reactorCommand(getPageUrlId(), "&type=none")),
				new ButtonControl("5s", "1 Hour", Link.reactorCommand(getPageUrlId(), "&type=5s")),
				new ButtonControl("1m", "1 Day", Link.reactorCommand(getPageUrlId(), "&type=1m")),
				new ButtonControl("1h", "1 Week", Link.reactorCommand(getPageUrlId(), "&type=1h"))
		);
		aggre.setShowLabel(false);
		// Selection matches the button ids, so a type of "5s" selects the button labelled "1
		// Hour".
		aggre.setSelected(aggr);
		graphSection.addTopControl(aggre);

		// The keyspace list comes from the metric store's series names, not from JMX, so a
		// keyspace shows up only after its LiveDiskSpaceUsed series exists.
		Map<String, String> keySpaces = getKeySpaces(iMetroService);
		// The default is whichever key the HashMap returns first, so it has no fixed order; with no
		// keyspace series yet it is "".
		String selectedFlavor = selectedOrDefault(keySpaces.isEmpty() ? "" : keySpaces.keySet().iterator().next());


		// The select field receives the keyspace map and preselects selectedFlavor; changes are
		// handed to the client-side function named "changeFlavor".
		IControl flavorSelector = new SelectField("__flavor__selector__", "", keySpaces, selectedFlavor);
		flavorSelector.setEventFunction("changeFlavor");
		pageBuilder.addTopControl(flavorSelector);

		// The keyspace becomes a path segment of the pattern; for "system" the pattern is
		// ".../keyspace/system/(LiveDiskSpaceUsed|TotalDiskSpaceUsed)", and with "" it becomes
		// ".../keyspace//(LiveDiskSpaceUsed|TotalDiskSpaceUsed)".
		Graph disk = VertXMetrics.addGraph("disk", graphSection, "/com/valbevan/fusionreactor/cassandra/keyspace/" + selectedFlavor + "/(LiveDiskSpaceUsed|TotalDiskSpaceUsed)", aggr, "200px", "100%", "KeySpace Disk Usage", iMetroService);
		disk.setToolTipFormatter("byteValueTransformTooltip");
		// The tooltip formatter is set on the whole graph, while the axis label formatter is set
		// on the panel named "panel_1".
		disk.getPanel("panel_1").setyAxisLabelFormatter("byteValueTransformLabel");


		VertXMetrics.addGraph("disk_change", graphSection, "/com/valbevan/fusionreactor/cassandra/keyspace/" + selectedFlavor + "/(LiveDiskSpaceChange|TotalDiskSpaceChange)", aggr, "200px", "100%", "Disk Usage Change", iMetroService);


		// In these latency series the keyspace is the last path segment, so it is appended at the
		// end rather than placed before the metric name.
		VertXMetrics.addGraph("read_latency", graphSection, "/com/valbevan/fusionreactor/cassandra/keyspace/read/latency/" + selectedFlavor, aggr, "200px", "50%", "Cassandra Read Latency", iMetroService);
		VertXMetrics.addGraph("write_latency", graphSection, "/com/valbevan/fusionreactor/cassandra/keyspace/write/latency/" + selectedFlavor, aggr, "200px", "50%", "Cassandra Write Latency", iMetroService);

		setPageString(pageBuilder.toJSONString());
	}

	/**
	 * A "flavor" request parameter always overrides def, even if it names a keyspace absent from
	 * the list; def is used only when the parameter is missing.
	 */
	private String selectedOrDefault(String def)
	{
		Object flavour = parameters.get("flavor");

		if (flavour == null)
			return def;

		return String.valueOf(flavour);

	}

	/**
	 * Collects the segment between the keyspace prefix and the final "/" of each LiveDiskSpaceUsed
	 * series id; with no matching series the map is empty.
	 */
	private Map<String, String> getKeySpaces(IMetroService iMetroService)
	{
		List<Series<?>> seriesList = iMetroService.service()
				.getSeries(Pattern.compile("/com/valbevan/fusionreactor/cassandra/keyspace/.*/LiveDiskSpaceUsed"));

		HashMap<String, String> keySpaces = new HashMap<>();

		for (Series<?> series : seriesList)
		{
			String id = series.getId();
			// 47 is the length of "/com/valbevan/fusionreactor/cassandra/keyspace/". For example,
			// ".../keyspace/system/LiveDiskSpaceUsed" yields "system".
			String keySpace = id.substring(47, id.lastIndexOf('/'));
			// Key and value are the same name, so a name seen twice is stored once; an id such as
			// ".../keyspace/a/b/LiveDiskSpaceUsed" would give "a/b".
			keySpaces.put(keySpace, keySpace);
		}

		return keySpaces;
	}

	@Override
	protected String getPageUrlId()
	{
		return "cassKeySpaceMetrics";
	}

	/**
	 * Returns a single entry placed under the "metrics" position with ordinal 3, linking to this
	 * page's URL id.
	 */
	public List<TOCElement> getTocContributions()
	{
		List<TOCElement> tocElements = new ArrayList<>();
		TOCItem e = new TOCItem("Cassandra Key Space Metrics", false, Link.reactorTocCommand(getPageUrlId(),
				"metrics"), false);
		e.setPositionName("metrics");
		e.setPositionOrdinal(3);
		tocElements.add(e);
		return tocElements;
	}






	protected void bindIjmxService(IJMXService ijmxService)
	{
		this.ijmxService = ijmxService;
	}

	/**
	 * Clears the field only if the unbound instance is the one held, so unbinding an old service
	 * after a new one was bound leaves the new one in place.
	 */
	protected void unbindIjmxService(IJMXService service)
	{
		if(this.ijmxService == service){
			this.ijmxService = null;
		}
	}

	protected void bindIMetroService(IMetroService iMetroService)
	{
		this.iMetroService = iMetroService;
	}

	protected void unbindIMetroService(IMetroService service)
	{
		if(this.iMetroService == service){
			this.iMetroService = null;
		}
	}
}
