/*
 * Serves a manager-level popup that stops running requests or threads in two steps. Each call
 * reaches doCommand with "id" and "mode" parameters. Without a "confirm" parameter it builds a
 * confirmation popup describing the target. With it, doKill carries out the kill and reports the
 * result. The mode picks the target: every running request of one flavor, one request by its
 * numeric transaction id through the guard service, or one thread by id through Thread.interrupt
 * or Thread.stop. Confirmation buttons rebuild the command URL with "&confirm" added, and both
 * paths end by writing the builder's JSON into the page string.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.ThreadHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class KillThread extends PageContributorImpl {
	/**
	 * Constant names match the lowercase strings of the "mode" parameter, and a constant's
	 * toString is written back into confirmation URLs, so renaming a constant changes the value
	 * sent on the second step.
	 */
	private enum Mode {
		all,
		name,
		force,
		fruid;

		/**
		 * Unlike Enum.valueOf, which throws on unknown or null input, this returns null for null,
		 * unknown or differently cased strings such as "ALL"; both callers turn null into an
		 * unknown-mode error message.
		 */
		private static Mode valueOfString(String mode) {
			if (mode == null) {
				return null;
			}
			if (mode.equals("all")) {
				return all;
			}
			if (mode.equals("name")) {
				return name;
			}
			if (mode.equals("force")) {
				return force;
			}
			if (mode.equals("fruid")) {
				return fruid;
			}
			return null;
		}
	}

	/**
	 * The four mandatory references are set by the component runtime through the bind methods near
	 * the end of the class.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionLoggerService logger;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private ITransit transit;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IFusionReactorGuard iFusionReactorGuard;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	/**
	 * Optional and dynamic, so it can be bound or unbound while a page is being built; volatile
	 * lets those changes show across threads. Only its presence is used, as the boolean passed to
	 * the stack trace formatter.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	private volatile IJvmtiFeatures jvmtiStatus;

	private static final String KILL_THREAD_STOPPED = "Thread stopped";
	public static final String ID_NOT_FOUND = "ID Not Found";
	public static final String NO_REQUESTS_TO_KILL = "No Requests to kill";

	@Override
	protected String getPageUrlId() {
		return "killThread";
	}

	@Override
	public void doCommand() throws Exception {
		// parameters comes from the base class; the casts assume string values, and either entry
		// may be absent and so null.
		String id = (String) parameters.get("id");
		String mode = (String) parameters.get("mode");

		// Only the presence of the "confirm" key counts, not its value, so "&confirm" with no
		// value is enough to run the kill.
		if (!parameters.containsKey("confirm")) {
			buildConfirmationModal(id, Mode.valueOfString(mode));
		}
		else {
			doKill(id, Mode.valueOfString(mode));
		}
	}

	/**
	 * Runs the kill for the chosen mode and always shows a close button, whether the kill
	 * succeeded, failed or the mode was unknown.
	 */
	private void doKill(String id, Mode mode) {
		PopUpPageBuilder builder = new PopUpPageBuilder("killThread", "Kill Thread / Request");
		builder.lock();
		builder.showClose("Close");

		if (mode == null) {
			builder.addTextSection("Unknown kill mode!", " alert alert-error");
		}
		else {
			// Presence-only flag; it affects only the all and fruid modes, while name and force
			// ignore it.
			boolean exempt = parameters.containsKey("exempt");
			switch (mode) {

				case all:
					killAllRequestThreads(exempt, builder);
					break;
				case name:
					killByName(id, builder);
					break;
				case force:
					doForceKill(id, builder);
					break;
				case fruid:
					killByFRUID(id, exempt, builder);
					break;
			}

		}

		// Set once here after whichever branch ran; the kill methods add sections to the builder
		// but never set the page themselves.
		setPageString(builder.toJSONString());
	}

	/**
	 * closeText starts as "Close" and becomes "No" only in branches that add a Yes button, so the
	 * single showClose at the end labels the button to match. The fruid branch with no request
	 * returns early with its own "Ok" button instead.
	 */
	private void buildConfirmationModal(String id, Mode mode) {
		String closeText = "Close";
		PopUpPageBuilder builder = new PopUpPageBuilder("killThread", "Kill Thread / Request");

		if (mode == null) {
			// we have been called without mode! unable to be useful here!
			builder.addTextSection("Unknown Mode value.", " alert alert-error");
			builder.showClose(closeText);
		}
		else {
			switch (mode) {
				case all: {
					builder.addTextSection("You are about to attempt to kill ALL request threads, killing threads can be dangerous.", " alert alert-info center");
					String flavor = (String) parameters.get("flavor");
					// Uses the same flavor and flags as killAllRequestThreads, but that method
					// queries again on confirm, so the count shown here is only a snapshot and the
					// number actually killed may differ.
					List<BaseTransaction> query = transit.query(flavor, (short) 13);
					if (query.size() == 0) {
						builder.addTextSection("There are no requests running of the type: " + escapeHtml(flavor), " alert alert-info");
					}
					else {
						builder.addTextSection("This will kill all " + query.size() + " requests.", " alert alert-info");

						// The "_track" id of this section is also passed as the third argument of
						// the Yes button's trackSubmit event, so the two strings must stay the
						// same.
						CustomSectionBuilder track = builder.addCustomSection("_track", "track");
						track.addValue("id", "_track");
						track.setShowHeader(false);

						IControl control = builder.addBottomButton("_yes", "Yes", "");
						// The flavor must travel in the URL because killAllRequestThreads reads
						// "flavor" from the parameters again on the confirmed call.
						control.setEventFunction("trackSubmit", Link.reactorCommand(getPageUrlId(), "&confirm&mode=" + mode + "&id=" + id + "&flavor=" + flavor), "_track");
					}
					break;
				}
				case name: {
					builder.addTextSection("You are about to attempt to kill a thread, killing threads can be dangerous.", " alert alert-info center");

					TableSectionBuilder trans = builder.addTableSection("_trans", "Thread Details");
					// Returns null when no live thread has that id, which leads to the error
					// branch below.
					Thread thread = ThreadHelper.findThreadById(id);
					if (thread != null) {
						trans.addRow("Thread Name:", thread.getName());
						trans.addRow("Thread State:", thread.getState().toString());
						StackTraceElement[] stackTrace = thread.getStackTrace();
						if (stackTrace.length != 0) {
							// Copies at most five frames from the top of the trace: a 12-frame
							// trace copies frames 0–4, while a 3-frame trace fills slots 0–2 and
							// leaves slots 3 and 4 null.
							StackTraceElement[] newStackTrace = new StackTraceElement[5];
							System.arraycopy(stackTrace, 0, newStackTrace, 0, stackTrace.length >= 5 ? 5 : stackTrace.length);
							builder.addCodeSection("Stack Trace (Last 5 Frames)", Formatter.stackTraceToFormattedHtml(newStackTrace, jvmtiStatus != null, false), "");
						}
						IControl iControl = builder.addBottomButton("_yes", "Yes", "");
						// Unlike the all and fruid branches, this button uses backgroundCmd with
						// no tracking section, and it also asks for a client-side confirmation.
						iControl.setEventFunction("backgroundCmd", Link.reactorCommand(getPageUrlId(), "&confirm&mode=" + mode + "&id=" + id));
						iControl.setConfirmation("Are you really sure you want to stop this thread?");
						closeText = "No";
					}
					else {
						builder.addTextSection("We were unable to locate this thread: " + escapeHtml(id), " alert alert-error");
					}

					break;
				}
				// No thread lookup is done here; the popup is built from the id alone, and the URL
				// hardcodes mode=force rather than using the enum value.
				case force: {
					builder.addTextSection("Forcing a thread death is not recommended!<br/>Doing so can have unforeseen consequences!", " alert alert-error center");
					builder.addTextSection("Are you sure you want to force the thread death?", " alert alert-info");
					IControl iControl = builder.addBottomButton("_yes", "Yes", "");
					iControl.setEventFunction("backgroundCmd", Link.reactorCommand(getPageUrlId(), "&confirm&mode=force&id=" + id));
					iControl.setConfirmation("Are you really sure you want to stop this thread?");
					closeText = "No";
					break;
				}
				case fruid: {
					builder.addTextSection("You are about to attempt to kill a request thread, killing threads can be dangerous.", " alert alert-info center");
					// Long.parseLong throws NumberFormatException for a non-numeric id, and
					// nothing here catches it.
					BaseTransaction transaction = transit.getTransaction(Long.parseLong(id));
					TableSectionBuilder trans = builder.addTableSection("_trans", "Request Details");
					// When the requested transaction is gone or finished, the details switch to
					// whatever getActiveMasterTransaction returns, under a warning row. The Yes
					// button still sends the original id, so killByFRUID checks that original
					// transaction again.
					if (transaction == null || transaction.isFinished()) {
						builder.addTextSection("The request you wanted to kill has ended! If you kill this thread you will be killing a different request!", " alert alert-error");
						transaction = transit.getActiveMasterTransaction();
						RowBuilder rowBuilder = trans.addRow("These details are for the new request on this thread!");
						rowBuilder.setRowClass(" alert alert-warn");
					}
					trans.setShowColumnHeadings(false);
					// A null transaction here, even after the fallback, leads to the early-return
					// branch below.
					if (transaction != null) {
						trans.addRow("Request Id:", String.valueOf(transaction.getPerFlavorTransactionId()));
						trans.addRow("Description:", transaction.getDescription());
						trans.addRow("Thread Id:", String.valueOf(transaction.getThreadId()));
						trans.addRow("Thread Name:", transaction.getThreadName());
						// _getThread is read again for each use, so the state and stack trace
						// shown come from separate reads.
						if (transaction._getThread() != null) {
							trans.addRow("Thread State:", transaction._getThread().getState().toString());
							StackTraceElement[] stackTrace = transaction._getThread().getStackTrace();
							if (stackTrace.length != 0) {
								StackTraceElement[] newStackTrace = new StackTraceElement[5];
								System.arraycopy(stackTrace, 0, newStackTrace, 0, stackTrace.length >= 5 ? 5 : stackTrace.length);
								builder.addCodeSection("Stack Trace (Last 5 Frames)", Formatter.stackTraceToFormattedHtml(newStackTrace, jvmtiStatus != null, false), "");
							}
						}

						CustomSectionBuilder track = builder.addCustomSection("_track", "track");
						track.addValue("id", "_track");
						track.setShowHeader(false);

						IControl control = builder.addBottomButton("_yes", "Yes", "");
						control.setEventFunction("trackSubmit", Link.reactorCommand(getPageUrlId(), "&confirm&mode=" + mode + "&id=" + id), "_track");
						closeText = "No";
					}
					else {
						// Returns early with its own "Ok" close button, skipping the shared
						// showClose at the end so the popup does not get a second close control.
						builder.addTextSection("There is no request running on this thread.", " alert alert-info");
						builder.showClose("Ok");
						setPageString(builder.toJSONString());
						return;
					}
					break;
				}
			}
		}
		builder.showClose(closeText);
		setPageString(builder.toJSONString());
	}

	/**
	 * Thread.stop is called directly on the thread found by id. Only SecurityException is caught;
	 * any other exception from stop propagates to the caller of doCommand.
	 */
	private void doForceKill(String id, PopUpPageBuilder builder) {
		Thread thread = ThreadHelper.findThreadById(id);

		if (thread == null) {
			builder.addTextSection("We were unable to find the thread with the id: " + escapeHtml(id), " alert alert-error center");
			return;
		}
		else {
			try {
				thread.stop();
				builder.addTextSection("The Thread has been stopped.", " alert alert-success center");
				logger.log(Level.INFO, "FKill: interrupting thread " + thread.getName());
			}
			catch (SecurityException se) {
				String status = "<br/>Not killed (possible uninterruptible native call)<br/><br/>If the request is currently waiting within a native system call (such as file access or socket activity) it will not be possible to kill it. For more information, please refer to the <a href='http://www.support.example/kb/FRS-114' target='_blank'>Tech Note</a> on the FusionReactor website. Please Note: As long as the request isn't stuck in the native method call, it will be killed once the call completes and Java regains control of execution. Also, you can find out exactly what is happening with this request by checking its <a href='" + Link.reactorCommand("traceThread", "&id=" + id) + "'>Stack Trace</a>";
				builder.addTextSection("The Thread cannot be interrupted: " + se.getMessage() + status, " alert alert-error center");
				logger.log(Level.INFO, "FKill: interrupting thread " + thread.getName() + " not allowed.");
			}
			// The details table is built after the stop attempt, so the state and trace it shows
			// are taken after stop returned or threw.
			if (thread != null) {
				TableSectionBuilder trans = builder.addTableSection("_state", "Thread Details");
				trans.addRow("Thread Name:", thread.getName());
				trans.addRow("Thread State:", thread.getState().toString());
				StackTraceElement[] stackTrace = thread.getStackTrace();
				if (stackTrace.length != 0) {
					StackTraceElement[] newStackTrace = new StackTraceElement[5];
					System.arraycopy(stackTrace, 0, newStackTrace, 0, stackTrace.length >= 5 ? 5 : stackTrace.length);
					builder.addCodeSection("Stack Trace (Last 5 Frames)", Formatter.stackTraceToFormattedHtml(newStackTrace, jvmtiStatus != null, false), "");
				}
			}
		}
	}

	private void killByFRUID(String id, boolean exemptFromTracking, PopUpPageBuilder builder) {
		// Checks run in order: unknown id, already finished, then the optional exemption.
		// _inhibitExtendedMetrics is therefore only called on a live transaction, and always
		// before the kill.
		BaseTransaction transaction = transit.getTransaction(Long.parseLong(id));

		if (transaction == null) {
			builder.addTextSection("We were unable to find the transaction with the id: " + escapeHtml(id), " alert alert-error center");
			return;
		}
		else if (transaction.isFinished()) {
			builder.addTextSection("The transaction that you have requested to kill has already finished.", " alert alert-info center");
			return;
		}
		else if (exemptFromTracking) {
			transaction._inhibitExtendedMetrics();
		}
		// The guard reports success as a boolean; false falls through to a short wait before
		// failure is declared.
		boolean isKilled = iFusionReactorGuard.kill(transaction);
		if (isKilled) {
			builder.addTextSection("We have killed the request transaction.", " alert alert-success center");
		}
		else {
			// Waits up to 500 ms for the request thread to end; an interruption of this page
			// thread only cuts the wait short and is ignored.
			Thread thread = transaction._getThread();
			if (thread != null) {
				try {
					thread.join(500);
				}
				catch (InterruptedException ignore) {
				}
			}
			// A second read of _getThread returning null counts as success. For example, if kill
			// returns false but the thread is gone within 300 ms, the success message is still
			// shown.
			thread = transaction._getThread();
			if (thread == null) {
				builder.addTextSection("We have killed the request transaction.", " alert alert-success center");
			}
			else if (thread != null) {
				// The failure view gathers transaction details, the stack trace and, when present,
				// the audit context into tabs, and adds a button to fall back to a thread
				// interrupt.
				builder.addTextSection("We were unable to kill the request transaction. This might be due to unreleasable locks on the request thread.<br/>Check the request details page " + Link.reactorCommandHref("reqDetails", "&id=" + id, "here", "frNavigate") + " for more information.", " alert alert-warn center");

				TabSectionBuilder tabs = builder.addTabSection("_details", "");
				TabPage page = new TabPage("_details_tab", "Transaction Details");
				tabs.addTabPage(page);
				// These sections are created directly and added to the tab page rather than
				// through the popup builder, so they show inside the tab instead of as top-level
				// sections.
				TableSectionBuilder trans = new TableSectionBuilder(new TableSection("_state", "Transaction Details"));
				page.addSection(trans.getSection());
				trans.addRow("Request Id:", String.valueOf(transaction.getPerFlavorTransactionId()));
				trans.addRow("Description:", transaction.getDescription());
				trans.addRow("Thread Id:", String.valueOf(transaction.getThreadId()));
				trans.addRow("Thread Name:", thread.getName());
				trans.addRow("Thread State:", thread.getState().toString());
				StackTraceElement[] stackTrace = thread.getStackTrace();
				if (stackTrace.length != 0) {
					StackTraceElement[] newStackTrace = new StackTraceElement[5];
					System.arraycopy(stackTrace, 0, newStackTrace, 0, stackTrace.length >= 5 ? 5 : stackTrace.length);
					CustomSection cs = new CustomSection("_code_trace", "Stack Trace (Last 5 Frames)", "code");
					cs.addValue("content", Formatter.stackTraceToFormattedHtml(newStackTrace, jvmtiStatus != null, false));
					cs.addValue("class", "");
					page.addSection(cs);
				}
				// The "TRANSIT_AUDIT" context becomes an extra tab only when it exists and transit
				// has a renderer for it; otherwise only the details tab is shown.
				Context locks = transaction.getContext("TRANSIT_AUDIT");
				if (locks != null) {
					IContextRenderer renderer = transit.getRenderer(locks);
					if (renderer != null) {
						HashMap<String, String> settings = new HashMap<>();
						// The renderer gets two settings as strings: whether the current user is
						// an instance administrator and whether this request came through the
						// cloud tunnel.
						settings.put("showDecompileLink", String.valueOf(isUserSufficient(Role.InstanceAdministrator)));
						settings.put("x-fusionreactor-cloud-tunnel", String.valueOf(isCloudTunnelRequest()));
						ITransactionRenderer.ITransactionPage tabPage = renderer.getTabPage(locks, settings);
						// The cast assumes the renderer's page object is a TabPage; any other type
						// would throw ClassCastException here.
						tabs.addTabPage((TabPage) tabPage.getPage());
					}
				}
				IControl control = builder.addBottomButton("_interrupt", "Interrupt Thread", "");
				// The URL already has "&confirm" and mode=name with the thread's numeric id, so
				// clicking it goes straight to killByName with no server-side confirmation popup,
				// only the client-side prompt.
				control.setEventFunction("backgroundCmd", Link.reactorCommand(getPageUrlId(), "&confirm&mode=name&id=" + thread.getId()));
				control.setConfirmation("Are you really sure you want to stop this thread?");
			}
			else {
				builder.addTextSection("The transaction that you have requested to kill has already finished.", " alert alert-info center");
			}
		}
	}

	/**
	 * Thread.interrupt only sets the interrupt status, so the thread stops only if its code reacts
	 * to it. The success message reports that the interrupt was sent, not that the thread ended.
	 */
	private void killByName(String id, PopUpPageBuilder builder) {
		Thread theThread = ThreadHelper.findThreadById(id);

		if (theThread == null) {
			builder.addTextSection("We were unable to find the thread with the id: " + escapeHtml(id), " alert alert-error center");
			return;
		}
		else {
			// Logged before the attempt, so the log shows the request even if interrupt throws.
			logger.log(Level.INFO, "FKill - killing thread " + theThread.getName() + " by name.");
			try {
				theThread.interrupt();
				builder.addTextSection("The Thread has been interrupted.", " alert alert-success center");
				logger.log(Level.INFO, "FKill: interrupting thread " + theThread.getName());
			}
			catch (SecurityException se) {
				String status = "<br/>Not killed (possible uninterruptible native call)<br/><br/>If the request is currently waiting within a native system call (such as file access or socket activity) it will not be possible to kill it. For more information, please refer to the <a href='http://www.support.example/kb/FRS-114' target='_blank'>Tech Note</a> on the FusionReactor website. Please Note: As long as the request isn't stuck in the native method call, it will be killed once the call completes and Java regains control of execution. Also, you can find out exactly what is happening with this request by checking its <a href='" + Link.reactorCommand("traceThread", "&id=" + id) + "'>Stack Trace</a>";
				builder.addTextSection("The Thread cannot be interrupted: " + se.getMessage() + status, " alert alert-error center");
				logger.log(Level.INFO, "FKill: interrupting thread " + theThread.getName() + " not allowed.");
			}
			if (theThread != null) {
				TableSectionBuilder trans = builder.addTableSection("_state", "Thread Details");
				trans.addRow("Thread Name:", theThread.getName());
				trans.addRow("Thread State:", theThread.getState().toString());
				StackTraceElement[] stackTrace = theThread.getStackTrace();
				if (stackTrace.length != 0) {
					StackTraceElement[] newStackTrace = new StackTraceElement[5];
					System.arraycopy(stackTrace, 0, newStackTrace, 0, stackTrace.length >= 5 ? 5 : stackTrace.length);
					builder.addCodeSection("Stack Trace (Last 5 Frames)", Formatter.stackTraceToFormattedHtml(newStackTrace, jvmtiStatus != null, false), "");
				}
			}
			// This URL leaves out "&confirm", so clicking Force Death first opens the force
			// confirmation popup rather than stopping the thread at once.
			IControl control = builder.addBottomButton("_force", "Force Death", "");
			control.setEventFunction("backgroundCmd", Link.reactorCommand(getPageUrlId(), "&mode=force&id=" + id));
		}
	}

	private void killAllRequestThreads(boolean exemptFromTracking, PopUpPageBuilder builder) {
		Map<String, String> rendererSettings = new HashMap<>();
		// The renderers get the configuration value stored under this same key, which they use
		// when building the rows of unkilled requests.
		rendererSettings.put("jdbc.txn.obfuscate", configuration.getStringValue("jdbc.txn.obfuscate"));

		// Must stay the same as the flags in the confirmation query, or the count shown there
		// would describe a different set of requests.
		short flags = 13;
		// Read from the parameters again, which is why the confirmation URL carries "flavor".
		String flavour = (String) parameters.get("flavor");
		List<BaseTransaction> active = transit.query(flavour, flags);

		if (active.size() == 0) {
			builder.addTextSection("There are no requests to kill.", " info center");
		}
		else {
			// Only the transactions the guard could not kill come back. For example, with four
			// active and one failed kill, a one-row table is shown.
			List<BaseTransaction> notInterrupted = interruptAll(active, exemptFromTracking);

			if (notInterrupted.size() == 0) {
				builder.addTextSection("All requests killed!", " alert alert-success center");
			}
			else {
				TableSectionBuilder tsb = builder.addTableSection("_no_stopped");

				for (BaseTransaction baseTransaction : notInterrupted) {
					ITransactionRenderer renderer = transit.getRenderer(baseTransaction);
					// Each unkilled transaction is shown using its own renderer's list row; the
					// cast assumes getRow returns a Row.
					Object row = renderer.asList(baseTransaction, rendererSettings).getRow();
					tsb.addRow((Row) row);
				}
			}

		}
	}

	/**
	 * Kills each transaction in list order, first turning off extended metrics when exempt is set.
	 * Unlike killByFRUID there is no join wait, so a false from the guard counts as a failure at
	 * once.
	 */
	private List<BaseTransaction> interruptAll(List<BaseTransaction> active, boolean exemptFromTracking) {
		List<BaseTransaction> notInterrupted = new ArrayList<>();
		for (BaseTransaction trans : active) {
			if (exemptFromTracking) {
				trans._inhibitExtendedMetrics();
			}
			if (!iFusionReactorGuard.kill(trans)) {
				notInterrupted.add(trans);
			}
		}
		return notInterrupted;
	}

	/**
	 * String.valueOf makes a null value render as "null". It escapes the five HTML-significant
	 * characters, for example "a<b" becomes "a&lt;b" and "it's" becomes "it&#39;s".
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		// Sized to the input length; the builder grows when entities lengthen the text, for
		// example one '&' becoming five characters.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected String getRequiredUserLevel() {
		// Ties both the confirmation and the kill step to the "manager" level enforced by the base
		// class.
		return "manager";
	}

	protected void bindLogger(IFusionLoggerService logger) {
		this.logger = logger;
	}

	/**
	 * Clears the field only if the service being removed is the one held, so a late unbind of a
	 * replaced service cannot null out its newer replacement; each unbind method below follows the
	 * same rule.
	 */
	protected void unbindLogger(IFusionLoggerService service) {
		if (logger == service) {
			logger = null;
		}
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if (this.transit == transit) {
			this.transit = null;
		}
	}

	protected void bindIFusionReactorGuard(IFusionReactorGuard iFusionReactorGuard) {
		this.iFusionReactorGuard = iFusionReactorGuard;
	}

	protected void unbindIFusionReactorGuard(IFusionReactorGuard guard) {
		if (iFusionReactorGuard == guard) {
			iFusionReactorGuard = null;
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

	/**
	 * Because this reference is dynamic, the bind and unbind pair can run while pages are
	 * rendering; readers see the change through the volatile field.
	 */
	protected void bindJvmtiStatus(IJvmtiFeatures jvmtiStatus) {
		this.jvmtiStatus = jvmtiStatus;
	}

	protected void unbindJvmtiStatus(IJvmtiFeatures features) {
		if (jvmtiStatus == features) {
			jvmtiStatus = null;
		}
	}

}
