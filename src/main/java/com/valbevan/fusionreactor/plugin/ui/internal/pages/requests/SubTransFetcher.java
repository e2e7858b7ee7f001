/*
 * Answers the "kidsOf" page command by rendering the sub-transactions of one transaction as a
 * nested JSON tree of collapsible rows. doCommand finds the parent by the numeric "id" parameter
 * and loads the shared parameters map with the user, the optional debug services and settings. It
 * then renders each direct child and each linked transaction that started later.
 * addChildrenRecursively and addLinksRecursively call each other to nest all descendants beneath
 * each row. When the "active" flag is on, which is the default, finished transactions are left out
 * together with their whole subtrees.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class SubTransFetcher extends PageContributorImpl {
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransit transit;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IMetroService metroService;

	/**
	 * Filled on the first getMetro call from metroService and reused after that.
	 */
	private IMetro metro;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration config;

	/**
	 * These optional, dynamic references may be null at any moment; doCommand copies whatever
	 * value they hold into the parameters map for the renderers.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IProfiler profiler;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IJvmtiThreadStatus debugThreadStatus;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IJvmtiFeatures debugFeatures;


	public IMetro getMetro() {
		if (metro == null) {
			metro = metroService.service();
		}
		return metro;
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
		return "kidsOf";
	}

	@Override
	public void doCommand() throws Exception {
		// Long.valueOf below throws NumberFormatException if id is absent or not numeric, and that
		// exception leaves doCommand.
		String id = (String) parameters.get("id");

		String active = (String) parameters.get("active");
		// With no "active" parameter only unfinished transactions are shown. Boolean.valueOf is
		// true only for "true" in any letter case, so a value such as "yes" shows finished ones
		// too.
		if (active == null) {
			active = "true";
		}
		// when true, finished transactions are skipped
		boolean activeOnly = Boolean.valueOf(active);

		BaseTransaction parent = transit.getTransaction(Long.valueOf(id));
		if (parent == null) {
			setPageString(new ResponsePage("Transaction is no longer available.", ResponsePage.ResponseType.Info).toJSONString());
			return;
		}

		// The same parameters map is handed to every renderer.asList call, including those in the
		// recursive helpers, so these entries must be set before any row is rendered.
		parameters.put("_user", currentUser);
		parameters.put("_profiler", profiler);
		parameters.put("_debugThreadStatus", debugThreadStatus);
		parameters.put("_debugFeatures", debugFeatures);
		parameters.put("useTime", "end");
		parameters.put("jdbc.txn.obfuscate", config.getStringValue("jdbc.txn.obfuscate"));

		List<CollapsibleRow> rows = new ArrayList<>();

		List<BaseTransaction> subs = parent.getDirectChildren();
		for (BaseTransaction sub : subs) {
			ITransactionRenderer renderer = transit.getRenderer(sub);
			// The finished check comes before rendering and recursion, so a finished child is
			// dropped along with all of its descendants, even ones still running.
			if (activeOnly) {
				if (sub.isFinished()) {
					continue;
				}
			}
			CollapsibleRow row = (CollapsibleRow) renderer.asList(sub, parameters).getRow();

			addChildrenRecursively(row, sub, activeOnly);
			addLinksRecursively(row, sub, activeOnly);

			rows.add(row);
		}

		List<BaseTransaction> links = parent.getDirectLinks();
		for (BaseTransaction link : links) {
			// only links that started after the parent
			if (link.getStartTime() > parent.getStartTime()) {
				ITransactionRenderer renderer = transit.getRenderer(link);
				if (activeOnly) {
					if (link.isFinished()) {
						continue;
					}
				}
				CollapsibleRow row = (CollapsibleRow) renderer.asList(link, parameters).getRow();
				addChildrenRecursively(row, link, activeOnly);
				addLinksRecursively(row, link, activeOnly);
				row.setLink(true);

				rows.add(row);
			}
		}

		// An empty list happens when there are no children or links, or when activeOnly filtered
		// them all out. Either way an info message is sent instead of an empty array.
		if (rows.size() == 0) {
			setPageString(new ResponsePage("No Children found.", ResponsePage.ResponseType.Info).toJSONString());
			return;
		}

		setPageString(SerializeJson.serialize(rows).toString());
	}

	/**
	 * Attaches each rendered child as a sub row of parent and recurses through both helpers, so
	 * the nesting depth matches the depth of the transaction tree.
	 */
	private void addChildrenRecursively(CollapsibleRow parent, BaseTransaction transaction, boolean activeOnly) {
		List<BaseTransaction> subs = transaction.getDirectChildren();
		for (BaseTransaction sub : subs) {
			ITransactionRenderer renderer = transit.getRenderer(sub);
			if (activeOnly) {
				if (sub.isFinished()) {
					continue;
				}
			}
			CollapsibleRow row = (CollapsibleRow) renderer.asList(sub, parameters).getRow();
			addChildrenRecursively(row, sub, activeOnly);
			addLinksRecursively(row, sub, activeOnly);

			parent.addSubRow(row);
		}
	}

	/**
	 * Attaches later-started links as link rows rather than sub rows. The start time is compared
	 * against the transaction passed in, not the top-level parent.
	 */
	private void addLinksRecursively(CollapsibleRow parent, BaseTransaction transaction, boolean activeOnly) {
		List<BaseTransaction> links = transaction.getDirectLinks();
		for (BaseTransaction link : links) {
			if (link.getStartTime() > transaction.getStartTime()) {
				ITransactionRenderer renderer = transit.getRenderer(link);
				if (activeOnly) {
					if (link.isFinished()) {
						continue;
					}
				}
				CollapsibleRow row = (CollapsibleRow) renderer.asList(link, parameters).getRow();
				row.setLink(true);
				addChildrenRecursively(row, link, activeOnly);
				addLinksRecursively(row, link, activeOnly);

				parent.addLinkRow(row);
			}
		}
	}

	/**
	 * Service-component bind methods; each unbind clears its field only when the departing service
	 * is the one currently held.
	 */
	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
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

	protected void bindConfig(IConfiguration config) {
		this.config = config;
	}

	protected void unbindConfig(IConfiguration configuration) {
		if (config == configuration) {
			config = null;
		}
	}

	protected void bindProfiler(IProfiler profiler) {
		this.profiler = profiler;
	}

	protected void unbindProfiler(IProfiler profiler) {
		if (this.profiler == profiler) {
			this.profiler = null;
		}
	}

	protected void bindDebugThreadStatus(IJvmtiThreadStatus debugThreadStatus) {
		this.debugThreadStatus = debugThreadStatus;
	}

	protected void unbindDebugThreadStatus(IJvmtiThreadStatus status) {
		if (debugThreadStatus == status) {
			debugThreadStatus = null;
		}
	}

	protected void bindDebugFeatures(IJvmtiFeatures debugFeatures) {
		this.debugFeatures = debugFeatures;
	}

	protected void unbindDebugFeatures(IJvmtiFeatures features) {
		if (debugFeatures == features) {
			debugFeatures = null;
		}
	}
}
