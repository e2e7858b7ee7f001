/*
 * Builds the cluster-wide Cassandra metrics page: a grid of graphs over commit log, compaction,
 * client read/write, cache and storage series, plus two tables read live from the StorageService
 * MBean. activate registers this object as a TOC contributor and activates the page only when
 * Cassandra is found over JMX, and deactivate unregisters it. On each request doCommand reads the
 * "type" parameter, passes it to every graph, and then queries JMX for the node details and the
 * endpoint load list. The bind and unbind methods keep the JMX and metric service fields current;
 * the JMX service is used both for detection and for the table data.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics;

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
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * ConfigurationPolicy.IGNORE lets the component activate without configuration; activation waits
 * until one of each mandatory unary reference is bound.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class CassandraMetrics extends PageContributorImpl implements IUxTocContributor {

	/**
	 * Read in activate for detection and in doCommand for every table row, so the tables depend on
	 * this binding as well as the graphs on the metric service.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IJMXService ijmxService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService iMetroService;

	/**
	 * Stays null when Cassandra is not found, and deactivate skips unregistering in that case.
	 */
	private ServiceRegistration<IUxTocContributor> serviceRegistration;

	@Override
	protected void activate(ComponentContext context)
	{
        // Gates both the TOC registration and super.activate; without Cassandra the component
        // stays bound but contributes nothing.
        boolean cassandra = GeneralUtils.findCassandra(ijmxService);
        if(cassandra){

            // The empty property table means the registration carries no service properties; TOC
            // consumers find this page only through this registration.
            serviceRegistration = context.getBundleContext()
                                         .registerService(IUxTocContributor.class, this, new Hashtable<String, String>());
            super.activate(context);
        }
	}

	@Override
	protected void deactivate(ComponentContext context)
	{
		// Per the OSGi API, unregister throws IllegalStateException if the registration is already
		// gone; ignoring it keeps super.deactivate running.
		try
		{
			if (this.serviceRegistration != null) {
				this.serviceRegistration.unregister();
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
		PageBuilder pageBuilder = new PageBuilder(this.getPageUrlId(), "Cassandra Metrics");
		pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
		pageBuilder.addSetHomePageButton();

		// -------------------------------------------------------------
		// add an event graph section to the page
		GraphSection graphSection = pageBuilder.addGraphSection("eventGraphs", "");
		graphSection.setType(GraphSection.Type.Multi);
		graphSection.setShowHeader(false);

		Object aggrObj = parameters.get("type");
		// A missing "type" becomes "none"; any other string is passed unchanged to the toggle and
		// to every addGraph call below.
		String aggr = aggrObj==null?"none":String.valueOf(aggrObj);

		// -------------------------------------------------------------
		// add a time series selection control
		ToggleControl aggre = new ToggleControl("_aggre", "", new ButtonControl("none", "1 Min", Link.reactorCommand(getPageUrlId(), "&type=none")),
				new ButtonControl("5s", "1 Hour", Link.reactorCommand(getPageUrlId(), "&type=5s")),
				new ButtonControl("1m", "1 Day", Link.reactorCommand(getPageUrlId(), "&type=1m")),
				new ButtonControl("1h", "1 Week", Link.reactorCommand(getPageUrlId(), "&type=1h"))
		);
		aggre.setShowLabel(false);
		// Matched against the button ids, not the labels, so "1m" selects the button labelled "1
		// Day".
		aggre.setSelected(aggr);
		graphSection.addTopControl(aggre);

		// This overload takes the aggregation before the sizes and names the two series explicitly
		// at the end, instead of taking a single pattern after the section as the other calls do.
		Graph disk = VertXMetrics.addGraph("disk", graphSection, aggr, "200px", "100%", "CommitLog Disk Usage", iMetroService, "/com/valbevan/fusionreactor/cassandra/commitlog/disk/disksize", "/com/valbevan/fusionreactor/cassandra/commitlog/disk/activesize");
		disk.setToolTipFormatter("byteValueTransformTooltip");
		disk.getPanel("panel_1").setyAxisLabelFormatter("byteValueTransformLabel");

		// Unlike the disk graph, this graph and the compaction graph use the byteTransform
		// formatter names rather than byteValueTransform; in each case the tooltip is set on the
		// graph and the axis label on the panel "panel_1".
		Graph diskChange = VertXMetrics.addGraph("disk_change", graphSection, "/com/valbevan/fusionreactor/cassandra/commitlog/change/.*", aggr, "200px", "100%", "CommitLog Disk Change", iMetroService);
		diskChange.setToolTipFormatter("byteTransformTooltip");
		diskChange.getPanel("panel_1").setyAxisLabelFormatter("byteTransformLabel");

		// Graphs with width "50%" appear to be laid out two per row and "100%" ones one per row;
		// each pattern's alternation selects which series share a graph.
		VertXMetrics.addGraph("commitlog_tasks", graphSection, "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/(CompletedTasks|PendingTasks)", aggr, "200px", "50%", "CommitLog Tasks", iMetroService);
		VertXMetrics.addGraph("commitlog", graphSection, "/com/valbevan/fusionreactor/cassandra/commitlog/metrics/WaitingOn.*", aggr, "200px", "50%", "Waiting On", iMetroService);

		VertXMetrics.addGraph("compaction_tasks", graphSection, "/com/valbevan/fusionreactor/cassandra/compaction/(PendingTasks|CompletedTasks|TotalCompactionsCompleted)", aggr, "200px", "50%", "Compaction Tasks", iMetroService);
		Graph compaction = VertXMetrics.addGraph("compaction", graphSection, "/com/valbevan/fusionreactor/cassandra/compaction/BytesCompacted", aggr, "200px", "50%", "Bytes Compacted", iMetroService);
		compaction.setToolTipFormatter("byteTransformTooltip");
		compaction.getPanel("panel_1").setyAxisLabelFormatter("byteTransformLabel");

		VertXMetrics.addGraph("read", graphSection, "/com/valbevan/fusionreactor/cassandra/client/read/(Timeouts|Failures|Unavailables)", aggr, "200px", "50%", "Cassandra Read Metrics", iMetroService);
		VertXMetrics.addGraph("read_latency", graphSection, "/com/valbevan/fusionreactor/cassandra/client/read/Latency", aggr, "200px", "50%", "Cassandra Read Latency", iMetroService);

		VertXMetrics.addGraph("write", graphSection, "/com/valbevan/fusionreactor/cassandra/client/write/(Timeouts|Failures|Unavailables)", aggr, "200px", "50%", "Cassandra Write Metrics", iMetroService);
		VertXMetrics.addGraph("write_latency", graphSection, "/com/valbevan/fusionreactor/cassandra/client/write/Latency", aggr, "200px", "50%", "Cassandra Write Latency", iMetroService);

		VertXMetrics.addGraph("cache_key", graphSection, "/com/valbevan/fusionreactor/cassandra/client/cache/key/.*", aggr, "200px", "50%", "Key Cache Metrics", iMetroService);
		VertXMetrics.addGraph("cache_counter", graphSection, "/com/valbevan/fusionreactor/cassandra/client/cache/counter/.*", aggr, "200px", "50%", "Counter Cache Metrics", iMetroService);
		VertXMetrics.addGraph("cache_row", graphSection, "/com/valbevan/fusionreactor/cassandra/client/cache/row/.*", aggr, "200px", "50%", "Row Cache Metrics", iMetroService);
		VertXMetrics.addGraph("cache_chunk", graphSection, "/com/valbevan/fusionreactor/cassandra/client/cache/chunk/.*", aggr, "200px", "50%", "Chuck Cache Metrics", iMetroService);

		VertXMetrics.addGraph("storage_exceptions", graphSection, "/com/valbevan/fusionreactor/cassandra/storage/exceptions", aggr, "200px", "100%", "Storage Exceptions", iMetroService);


		// Every attribute below is read from JMX on each request, so the table shows the node's
		// state when the page is built.
		TableSectionBuilder cassDetails = new TableSectionBuilder(new TableSection("cassDetails", "Cassandra Details"));
		String objectName = "org.apache.cassandra.db:type=StorageService";
		// Each row is a label and the attribute's toString value; an exception from getAttribute
		// here propagates out of doCommand, which declares throws Exception.
		cassDetails.addRow(new String[]{"Cluster Name", ijmxService.getAttribute(objectName, "ClusterName").toString()});
		cassDetails.addRow(new String[]{"Commit Log Location", ijmxService.getAttribute(objectName, "CommitLogLocation").toString()});
		cassDetails.addRow(new String[]{"Saved Caches Location", ijmxService.getAttribute(objectName, "SavedCachesLocation").toString()});
		cassDetails.addRow(new String[]{"Gossip Running", ijmxService.getAttribute(objectName, "GossipRunning").toString()});
		cassDetails.addRow(new String[]{"NativeTransport Running", ijmxService.getAttribute(objectName, "NativeTransportRunning").toString()});
		cassDetails.addRow(new String[]{"RPCServer Running", ijmxService.getAttribute(objectName, "RPCServerRunning").toString()});
		// Only this attribute is wrapped: if reading it fails, its row is simply left out and the
		// rest of the table is still built.
		try
		{
			cassDetails.addRow(new String[]{"Local Host Id", ijmxService.getAttribute(objectName, "LocalHostId").toString()});
		}
		catch (Exception e)
		{
			// Ignore
		}
		cassDetails.addRow(new String[]{"Load String", ijmxService.getAttribute(objectName, "LoadString").toString()});
		cassDetails.addRow(new String[]{"Release Version", ijmxService.getAttribute(objectName, "ReleaseVersion").toString()});

		// Both attributes are cast unchecked to Map; LoadMap supplies the endpoints and their load
		// values, and HostIdMap is looked up with the same endpoint keys.
		Map<Object, Object> loadMap = (Map<Object, Object>) ijmxService.getAttribute(objectName, "LoadMap");
		Map<Object, Object> idMap = (Map<Object, Object>) ijmxService.getAttribute(objectName, "HostIdMap");
		TableSectionBuilder cassLoad = new TableSectionBuilder(new TableSection("cassLoad", "Load Details"));
		// The column headings go in as an ordinary first row, so they are row zero of the table
		// data.
		cassLoad.addRow(new String[]{"Endpoint", "Host ID", "Load Value"});
		for (Map.Entry<Object, Object> entry : loadMap.entrySet())
		{
			// Each row joins one endpoint's load with the host id stored under the same key in
			// idMap; rows follow the iteration order of the map that JMX returned.
			cassLoad.addRow(new String[]{entry.getKey().toString(), idMap.get(entry.getKey()).toString(), entry.getValue()
					.toString()});
		}

		// The headerless two-column section places the node details on the left and the load table
		// on the right.
		ColumnSection cols = new ColumnSection("cols", "");
		cols.setShowHeader(false);
		pageBuilder.addSection(cols);
		cols.addLeftSection(cassDetails.getSection());
		cols.addRightSection(cassLoad.getSection());


		setPageString(pageBuilder.toJSONString());
	}

	@Override
	protected String getPageUrlId()
	{
		return "cassMetrics";
	}

	/**
	 * Returns a single entry under the "metrics" position with ordinal 3, the same position the
	 * keyspace page uses.
	 */
	public List<TOCElement> getTocContributions()
	{
		List<TOCElement> tocElements = new ArrayList<>();
		TOCItem e = new TOCItem("Cassandra Metrics", false, Link.reactorTocCommand(getPageUrlId(),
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
	 * Clears the field only when the instance being unbound is the one held, so a late unbind of a
	 * replaced service does not wipe the new binding.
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

	/**
	 * Same identity check as for the JMX service, applied to the metric service used by every
	 * graph.
	 */
	protected void unbindIMetroService(IMetroService service)
	{
		if(this.iMetroService == service){
			this.iMetroService = null;
		}
	}
}
