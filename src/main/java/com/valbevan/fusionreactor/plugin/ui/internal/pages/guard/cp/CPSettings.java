/*
 * Builds the crash protection settings page as an OSGi component: each call to doCommand reads the
 * current values from the injected configuration and lays them out as one form. The form has
 * sections for quantity, runtime, memory and CPU protection, restrictions, survival strategy,
 * logging, email and cloud settings, and its submit button posts to the configure command. Each
 * form field ID is the matching configuration key with its dots written as double underscores. Two
 * private helpers add email reminder boxes based on live configuration values, and a third builds
 * a help link. The finished page is serialized to JSON and handed back through setPageString. The
 * configuration reference is the only shared state; it is set and cleared by the bind and unbind
 * methods, so every read depends on a bound service.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SliderField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Crash Protection Settings page
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CPSettings extends PageContributorImpl {

  /**
   * Shown after the quantity, memory and CPU strategy dropdowns, which offer the five
   * Reject/Queue/Notify codes. The embedded link reopens this page (cpSettings, the value
   * getPageUrlId returns) with __selected set to the Survival Strategy header text, so doCommand
   * opens that tab.
   */
  private static final String PROTECTION_FORM_INFO =
      "<p>The individual survival strategies"
          + " are defined as follows:<ul><li><b>Reject</b> (with Email Notification):"
          + " Reject any new requests until the protection trigger has recovered. Optionally"
          + " sends an email notification.</li>"
          + "<li><b>Queue</b> (with Email Notification): Store requests until the protection"
          + " trigger has recovered or until they timeout and are Aborted. (See "
          + Link.reactorCommandHref("cpSettings",
          "&__selected=Survival Strategy",
          "Survival Strategy settings")
          + ".)"
          + " Optionally sends an email notification.</li>"
          + "<li><b>Email Notification Only</b>: Send an email notification but"
          + " take no further action.</li></ul>";

  /**
   * Shown only under the runtime strategy dropdown, whose option map holds just NOTIFY,
   * ABORT_NOTIFY and ABORT, so this text describes Abort and leaves out Queue.
   */
  private static final String PROTECTION_FORM_INFO_RUNTIME = "The individual survival strategies"
      + " are defined as follows:<ul><li><b>Abort</b> (with Email Notification):"
      + " Attempt to abort any requests running longer than the threshold. Optionally"
      + " sends an email notification.</li>"
      + "<li><b>Email Notification Only</b>: Send an email notification but"
      + " take no further action.</li></ul>";

  /**
   * Explains the two codes in the Behaviour dropdown: INCLUDE is labelled "Protect matching
   * requests" and EXCLUDE is labelled "Ignore matching requests".
   */
  private static final String RESTRICTIONS_FORM_INFO = "<b>Protect matching requests</b> Only requests"
      + " that match your restriction rules will be subject to protection."
      + " <b>Ignore matching requests</b> All requests will be subject to protection unless they"
      + " match a restriction rule.";

  /**
   * Attached to the Survival Strategy header through addHeaderWithDescription, and describes the
   * MESSAGE and REDIRECT options of the Abort Strategy dropdown.
   */
  private static final String STRATEGY_FORM_INFO = "When a survival strategy is set to 'Reject'"
      + ", you have two ways of handling aborted requests: 'Display Message' will simply show"
      + " the message to the user. 'Redirect to URL' will send the user to the URL specified."
      + " Please note that redirects may not work when a page has already sent data to the browser.";

  /**
   * Blank is a valid entry because the runtime threshold is read with an empty-string default and
   * only isNotZero is added to the field, so 0 is rejected while an empty value stays allowed.
   */
  private static final String TIME_OUT_PROTECTION_INFO =
      "If a process executes for longer than the specified number of seconds then "
          + "the selected survival strategy will be triggered. Leave blank to disable feature.";
  /**
   * doCommand appends getHelpLink() to this text when it builds the When Triggered selector, so
   * the help anchor follows the last sentence directly.
   */
  private final String TRIGGERED_INFO =
      "When set to 'Stop Tracking Request', each request that triggers this rule will not be "
          + "tracked for Metrics or Enterprise Dashboard. The Runtime Timeout value, Average Request Time, "
          + "Recent Slow Pages, JDBC Activity, JDBC Time or Average DB time will not be updated for these requests. ";

  /**
   * Describes the memory slider, whose displayed value is the percentage of heap used; doCommand
   * converts it from the stored value before showing it.
   */
  private static final String MEMORY_PROTECTION_INFO =
      "New requests will trigger the selected 'Memory Protection Strategy', see below, when "
          + "the memory usage is above the selected percentage for longer than the minimum duration, see the 'Minimum Condition Duration' below.";

  private static final String MEMORY_PROTECTION_DURATION_INFO =
      "Specifies the minimum time that the memory condition must hold before this protection becomes active.  The default value is 30s.";

  private static final String REQUEST_PROTECTION_DURATION_INFO =
      "Specifies the minimum time that the request condition must hold before this protection becomes active.  The minimum and default value is 0s, which means the protection is active immediately.";

  /**
   * Added as a description box after the garbage collection interval field rather than as the help
   * text of a field.
   */
  private static final String GC_AUTO_ENABLED_BOX =
      "If enabled, and the memory has reached the threshold specified by 'WebRequest Memory Protection Threshold' (regardless of "
          + "Minimum Condition Duration), FusionReactor will trigger a JVM garbage collection.  FusionReactor will trigger a GC at most once per "
          + "the interval specified.";

  private static final String GC_AUTO_ENABLED_INFO =
      "If enabled, FusionReactor will periodically trigger a garbage collection if the threshold has been reached.";

  private static final String GC_AUTO_INTERVAL_INFO =
      "Specifies the minimum duration between triggered garbage collections.";

  private static final String REQUEST_PROTECTION_INFO =
      "If a new request occurs and the number of running requests is above this amount "
          + "then the selected survival strategy will be triggered. Leave blank to "
          + "disable feature.";

  private static final String RESTRICTIONS_INFO = "When enabled, the restrictions on protection will be obeyed.";

  /**
   * Builds a plain anchor to the cpRestrictions command page at class initialisation, using
   * Link.reactorCommand rather than the href helper used elsewhere.
   */
  private static final String BEHAVIOUR_INFO =
      "This value defines how protection uses the "
          + "<a href='" + Link.reactorCommand("cpRestrictions") + "'>Restrictions</a> you've defined (see below).";

  private static final String PARAMETERS_INFO =
      "If your Abort Strategy is set to Redirect to URL and this property is enabled then "
          + "the URL has extra parameters added to it. These parameters are: "
          + "detection_method, threshold_value, actual_value, source_url, source_url_params, source_method and start_time.";

  private static final String TIMEOUT_INFO =
      "When a survival strategy is set to Queue then this is the maximum amount of time "
          + "in seconds that FusionReactor will queue an incomming request before just disposing of it. The default queue timeout is 60 seconds.";

  private static final String LOGGING_INFO =
      "When enabled, log messages will be written whenever a request is started or finished.";

  private static final String VIEW_SIZE_INFO =
      "The number of KB of log file which will be shown when you select the Crash "
          + "Protection Log option from the table of contents.";

  private static final String LOG_FILE_COUNT_INFO =
      "The number of rotated log files used by FusionReactor. "
          + "You must restart the server after changing this value.";

  private static final String LOG_FILE_SIZE_INFO =
      "The size in KB of each of the rotated log files used " + "by FusionReactor. You must restart the server after changing this value.";

  private static final String NOTIFICATION_INFO = "If enabled, protection notification emails are sent.";

  private static final String CP_INTERVAL_INFO =
      "Minimum number of minutes between Protection notification emails. Increase the interval if you are"
          + " experiencing frequent problems and want to reduce the number of protection notification emails.";

  /**
   * Chosen by addCPNotificationReminder when crashprotection.email.active is true; the link
   * selects the Email Settings tab of this same page.
   */
  private static final String EMAIL_INFO_BOX =
      "<b>Email Notifications</b> can be enabled/disabled in " +
          Link.reactorCommandHref("cpSettings", "&__selected=Email Settings", "Email Settings") + ".";

  /**
   * The warning counterpart of EMAIL_INFO_BOX, shown with the alert-warn classes when
   * crashprotection.email.active is false.
   */
  private static final String EMAIL_WARNING_BOX =
      "<b>Email Notifications</b> need to be enabled in " +
          Link.reactorCommandHref("cpSettings", "&__selected=Email Settings", "Email Settings") +
          " before any notification emails will be sent.";

  /**
   * Shown by addEmailSettingReminder when the required email setting is empty; unlike the two
   * boxes above, it links to the separate frSettings page.
   */
  private static final String EMAIL_SETTINGS_WARNING_BOX =
      "<b>FusionReactor Email settings are not configured. Please enter a valid configuration" +
          " in " + Link.reactorCommandHref("frSettings", "&__selected=Email Settings", "FusionReactor Settings") + ".";

  private static final String GUARD_JDBC_ENABLE_STRING =
      "If enabled, notification emails will contain the running SQL statement (if any).";

  private static final String GUARD_JDBC_LENGTH_STRING =
      "Specifies the maximum length of the SQL statement (if any) reported in notification emails.  Default: 2000.";

  private static final String REQUEST_LOGFILE_USERAGENT_MAIL_STRING =
      "If enabled, the 'User Agent' will be reported for each running request.";

  /**
   * Rendered with the "center alert alert-warn" classes just before the user agent selector it
   * warns about.
   */
  private static final String REQUEST_LOGFILE_USERAGENT_WARNING =
      "<b>Warning</b>: On some containers, notably ColdFusion 8 and ColdFusion 9, enabling "
          + "the following setting may cause instability and is <b>not</b> recommended.";

  private static final String CPU_PROTECTION_INFO =
      "New requests will trigger the selected 'CPU Protection Strategy', see below, when "
          + "the CPU usage is above the selected percentage for longer than the minimum duration, see the 'Minimum Condition Duration' below.";

  private static final String CPU_PROTECTION_DURATION_INFO =
      "Specifies the minimum time that the CPU condition must hold before this protection becomes active.  The default value is 30s.";

  private static final String CLOUD_INFO =
      "If enabled, crash protection alerts are sent to the cloud as structured JSON logs for analysis and"
          + " monitoring. Requires cloud shipping to be enabled for crash protections logs in logging's"
          + " cloud settings.";

  private static final String CLOUD_INTERVAL_INFO =
      "Minimum minutes between cloud log submissions. Increase to reduce alert processing and cloud log"
          + " volume.";

  private static final String CLOUD_SHARED_INTERVAL_INFO =
      "If enabled, all protection types share one interval timer (global rate limit). If disabled,"
          + " each protection type has independent timing (likely to cause more logs).";

  private static final String CLOUD_LOG_MAX_SIZE_INFO =
      "Maximum size (KiB) per cloud log. Logs exceeding this aren't sent to cloud. Typical size: 95-120"
          + " KiB (1 transaction, 75 threads). Lower values reduce cloud data usage.";

  /**
   * From here on, each ID names a form field and matches a configuration key read in doCommand,
   * with dots replaced by double underscores (crashprotection__freemem pairs with
   * crashprotection.freemem). Keep each pair in step when adding or renaming a setting.
   */
  private static final String TIMEOUT_PROTECTION_ID = "crashprotection__request_timeout";

  private static final String TIMEOUT_PROTECTION_STRATEGY_ID = "crashprotection__request_timeout__survival_strategy";
  private static final String WHEN_TRIGGERED_ID = "crashprotection__zombies__exempt";

  /**
   * The slider under this ID is seeded with 100 minus the stored value, so the stored number and
   * the displayed percentage are complements.
   */
  private static final String MEMORY_PROTECTION_ID = "crashprotection__freemem";
  private static final String MEMORY_LEVEL_DURATION_ID = "crashprotection__freemem__level__min";

  /**
   * Duration for the quantity condition; its help text says the minimum and default are 0 seconds,
   * and no isNotZero check is added to this field.
   */
  private static final String REQUEST_LEVEL_DURATION_ID = "crashprotection__requests__level__min";
  private static final String MEMORY_PROTECTION_STRATEGY_ID = "crashprotection__freemem__survival_strategy";

  private static final String REQUEST_PROTECTION_ID = "crashprotection__requests";
  private static final String REQUEST_PROTECTION_STRATEGY_ID = "crashprotection__requests__survival_strategy";

  /**
   * Paired with crashprotection.exception.active and shown as the Restrictions on/off selector.
   */
  private static final String RESTRICTIONS_ID = "crashprotection__exception__active";
  private static final String BEHAVIOUR_ID = "crashprotection__pagelist__meaning";

  private static final String ABORT_STRATEGY_ID = "crashprotection__abort_strategy";
  private static final String ABORT_STRATEGY_MESSAGE_ID = "crashprotection__abort_data";
  private static final String ADD_PARAMETERS_ID = "crashprotection__redirect_with_params";
  private static final String QUEUE_TIMEOUT_ID = "crashprotection__queue_timeout";

  private static final String LOGGING_ENABLED_ID = "crashprotection__logfile__active";
  private static final String LOG_VIEW_SIZE_ID = "crashprotection__logfile__dumpsize";
  /**
   * Unlike the memory ID, the slider under this ID shows the stored CPU percentage unchanged.
   */
  private static final String CPU_PROTECTION_ID = "crashprotection__freeCPU";
  private static final String CPU_LEVEL_DURATION_ID = "crashprotection__freeCPU__level__min";
  private static final String CPU_PROTECTION_STRATEGY_ID = "crashprotection__freeCPU__survival_strategy";
  private static final String LOG_FILE_SIZE_ID = "crashprotection__logfile__size";
  private static final String LOG_FILE_COUNT_ID = "crashprotection__logfile__count";

  /**
   * These two IDs use the guard prefix rather than crashprotection, matching the guard.autogc keys
   * they are read from.
   */
  private static final String GC_AUTO_ENABLED_ID = "guard__autogc__enabled";
  private static final String GC_AUTO_INTERVAL_ID = "guard__autogc__interval";

  private static final String CP_EMAIL_NOTIFICATION = "crashprotection__email__active";

  private static final String CP_EMAIL_DELAY = "crashprotection__email__delay";
  private static final String GUARD_JDBC_ENABLE = "fr-guard__jdbc__enable";
  private static final String GUARD_JDBC_LENGTH = "fr-guard__jdbc__length";

  private static final String REQUEST_LOGFILE_USERAGENT = "request__logfile__useragent__mail";
  /**
   * Shown as a separate description field directly above the Kill / Don't Kill selector that
   * GUARD_KILL_SYNCS identifies.
   */
  private static final String GUARD_KILL_SYNCS_DESCRIPTION =
      "The following setting controls if FusionReactor kills requests with internal "
          + "locks ('Ownable Synchronizers'). They are not released automatically "
          + "during a kill, and there is a risk of the system becoming unstable later.  "
          + "This setting also affects the manual kill feature: if set to 'Don't Kill', "
          + "you will be given the option to force the kill.";
  private static final String GUARD_KILL_SYNCS_INFO =
      "Set to 'Kill' to kill threads with internal locks.  Set to 'Don't Kill' to leave them.";
  private static final String GUARD_KILL_SYNCS = "guard__ownables__kill";

  /**
   * Rendered with the "left alert alert-info" classes before the thread trace dropdown; its
   * options are ALL, TXNS and NONE.
   */
  private static final String GUARD_THREADTRACE_DESCRIPTION =
      "When an Protection strategy fires which has 'Email Notification' enabled, this setting "
          + "controls which threads will be stack traced for that email.  If the system has a "
          + "large number of threads, use 'All Threads with Open Transactions' to reduce the time "
          + "required to trace.";
  private static final String GUARD_THREADTRACE_INFO =
      "Set to 'All Threads' to trace all threads, 'All Threads with Open Transactions' to trace "
          + "only threads which have a transaction (e.g. Web Request) running on them, or 'No Threads'"
          + " to turn this feature off.";
  private static final String GUARD_THREADTRACE_ID = "guard__threadtrace";

  private static final String GUARD_QP_UNTRACKED_INFO =
      "Controls whether requests  set to 'Untracked' by Request Runtime Protection's 'When "
          + "Triggered...' setting count towards the Quantity Protection threshold.";
  private static final String GUARD_QP_UNTRACKED_ID = "guard__qp__untracked";

  /**
   * The four cloud logging IDs back the Cloud Settings section at the end of the form.
   */
  private static final String CP_JSON_LOGGER_ACTIVE = "crashprotection__logger__json__active";
  private static final String CP_JSON_LOGGER_DELAY_MINUTES = "crashprotection__logger__json__delay";
  private static final String CP_JSON_LOGGER_DELAY_IS_SHARED = "crashprotection__logger__json__delay__shared";
  private static final String CP_JSON_LOGGER_MAX_SIZE_KIB = "crashprotection__logger__json__size__max";
  /**
   * Mandatory unary reference, so the component is satisfied only while an IConfiguration is
   * bound. Every value read in doCommand and the helpers goes through this field.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  /**
   * The same identifier appears in the Link.reactorCommandHref calls in the constants above, which
   * is how those links return to this page.
   */
  @Override
  protected String getPageUrlId() {
    return "cpSettings";
  }

  /**
   * Only users at the manager level may open this settings page.
   */
  @Override
  protected String getRequiredUserLevel() {
    return "manager";
  }

  /**
   * Collects every current setting and emits the whole page; the calls add sections in the same
   * order the form shows them.
   */
  @Override
  public void doCommand() throws Exception {
    // Everything below is added to this builder, and nothing reaches the response until it is
    // serialized at the end of the method.
    final PageBuilder pageBuilder = new PageBuilder("settings", "Crash Protection - Settings");

    FormSectionBuilder settingsForm = pageBuilder.addFormSection("settings_form", "Crash Protection - Settings");
    // Saving posts the form to the configure command. doBeforeSubmit and doAfter are names of
    // client-side functions called around the submit.
    settingsForm.setSubmitButton("Save FusionReactor Settings",
        Link.reactorCommand("configure"),
        "doBeforeSubmit", "doAfter",
        FormSectionBuilder.Position.Bottom);
    settingsForm.setShowHeader(false);

    // Loads the page's own script from the bundle; the slide function names set on the sliders
    // below are client-side functions.
    pageBuilder.addJsSource(buildBundleResourceLink("/js/CPSettings.js"));

    // The __selected request parameter picks the tab that opens first. The links in the info
    // strings set it to header texts such as "Email Settings" and "Survival Strategy".
    if (parameters.containsKey("__selected")) {
      settingsForm.setSelectedTab((String) parameters.get("__selected"));
    }

    // The four thresholds (runtime, memory, quantity, CPU) are read with an empty-string default,
    // so an unset value shows as a blank, disabled field. The slider code below then sees ""
    // instead of null.
    final String timeoutProtection = configuration.getStringValue("crashprotection.request_timeout", "");
    final String timeoutProtectionStrategy = configuration.getStringValue("crashprotection.request_timeout.survival_strategy");
    // Settings read without a default rely on IConfiguration for their missing-value behaviour;
    // several of them feed Boolean.valueOf, which turns null into false.
    final String whenTriggered = configuration.getStringValue("crashprotection.zombies.exempt");

    final String memoryProtection = configuration.getStringValue("crashprotection.freemem", "");
    final String memoryProtectionDuration = configuration.getStringValue("crashprotection.freemem.level.min");
    final String requestProtectionDuration = configuration.getStringValue("crashprotection.requests.level.min");
    final String memoryProtectionStrategy = configuration.getStringValue("crashprotection.freemem.survival_strategy");

    final String requestProtection = configuration.getStringValue("crashprotection.requests", "");
    final String requestProtectionStrategy = configuration.getStringValue("crashprotection.requests.survival_strategy");

    final String restrictions = configuration.getStringValue("crashprotection.exception.active");
    final String behaviour = configuration.getStringValue("crashprotection.pagelist.meaning");

    final String abortStrategy = configuration.getStringValue("crashprotection.abort_strategy");
    final String abortStrategyMessage = configuration.getStringValue("crashprotection.abort_data");
    final String addParameters = configuration.getStringValue("crashprotection.redirect_with_params");
    final String queueTimeout = configuration.getStringValue("crashprotection.queue_timeout");

    final String loggingEnabled = configuration.getStringValue("crashprotection.logfile.active");
    final String logViewSize = configuration.getStringValue("crashprotection.logfile.dumpsize");
    final String logFileSize = configuration.getStringValue("crashprotection.logfile.size");
    final String logFileCount = configuration.getStringValue("crashprotection.logfile.count");
    final String CPUProtection = configuration.getStringValue("crashprotection.freeCPU", "");
    final String CPUProtectionDuration = configuration.getStringValue("crashprotection.freeCPU.level.min");
    final String CPUProtectionStrategy = configuration.getStringValue("crashprotection.freeCPU.survival_strategy");

    final String gcAutoEnabled = configuration.getStringValue("guard.autogc.enabled");
    final String gcAutoInterval = configuration.getStringValue("guard.autogc.interval");

    final String guardKillSyncs = configuration.getStringValue("guard.ownables.kill");

    final String cpEmailEnabled = configuration.getStringValue("crashprotection.email.active");
    final String cpEmailDelay = configuration.getStringValue("crashprotection.email.delay");

    final String guardEmailEnabled = configuration.getStringValue("fr-guard.jdbc.enable");
    final String guardEmailLength = configuration.getStringValue("fr-guard.jdbc.length");

    final String requestLogfileUseragentEnabled = configuration.getStringValue("request.logfile.useragent.mail");
    final String untrackedRequests = configuration.getStringValue("guard.qp.untracked");

    final String cpCloudExportEnabled = configuration.getStringValue("crashprotection.logger.json.active");
    final String cpCloudExportDelay = configuration.getStringValue("crashprotection.logger.json.delay");
    final String cpCloudExportDelayShared = configuration.getStringValue("crashprotection.logger.json.delay.shared");
    final String cpCloudExportMaxSize = configuration.getStringValue("crashprotection.logger.json.size.max");

    // A LinkedHashMap keeps insertion order, so the dropdown lists these options as they are put.
    // Keys are the stored strategy codes and values are the labels shown.
    Map<String, String> values = new LinkedHashMap<>();
    values.put("NOTIFY", "Email Notification Only");
    values.put("ABORT_NOTIFY", "Reject with Email Notification");
    values.put("ABORT", "Reject");
    values.put("QUEUE_NOTIFY", "Queue with Email Notification");
    values.put("QUEUE", "Queue");

    settingsForm.addHeader("WebRequest Quantity Protection");
    // Quantity threshold: isNotZero rejects 0, but a blank entry stays allowed and disables the
    // feature.
    TextField field = settingsForm.addNumberField(REQUEST_PROTECTION_ID,
        "WebRequest Quantity Protection Threshold",
        REQUEST_PROTECTION_INFO,
        requestProtection, "requests", false,
        NumberField.NumberFieldType.POSITIVE_INTEGER);

    field.addKnownValidation(IControl.Validation.isNotZero);

    field =
        settingsForm.addNumberField(REQUEST_LEVEL_DURATION_ID, "Minimum Condition Duration", REQUEST_PROTECTION_DURATION_INFO,
            requestProtectionDuration, "seconds", true, NumberField.NumberFieldType.POSITIVE_INTEGER);


    // The dropdown preselects the option whose key equals the stored strategy code.
    settingsForm.addDropDownSelector(REQUEST_PROTECTION_STRATEGY_ID, "Request Protection Strategy", "", values, requestProtectionStrategy);
    settingsForm.addDescriptionField(PROTECTION_FORM_INFO);
    // Adds an info box or a warning box depending on whether protection emails are enabled; the
    // same call follows each of the four protection sections.
    addCPNotificationReminder(settingsForm);
    // Boolean.valueOf returns true only for "true" in any case; a null or any other value starts
    // the selector in its false state.
    settingsForm
        .addBooleanSelector(GUARD_QP_UNTRACKED_ID, "Untracked Requests", GUARD_QP_UNTRACKED_INFO,
            "Aren't Counted for the Threshold", "Are Counted for the Threshold", Boolean.valueOf(untrackedRequests));

    settingsForm.addHeader("WebRequest Runtime Protection");

    // A fresh map is built because runtime protection offers only notify and abort codes, with no
    // Queue options.
    values = new LinkedHashMap<>();
    values.put("NOTIFY", "Email Notification Only");
    values.put("ABORT_NOTIFY", "Abort with Email Notification");
    values.put("ABORT", "Abort");

    field = settingsForm.addNumberField(TIMEOUT_PROTECTION_ID, "WebRequest Runtime Protection Threshold", TIME_OUT_PROTECTION_INFO,
        timeoutProtection, "seconds", false,
        NumberField.NumberFieldType.POSITIVE_INTEGER);
    field.addKnownValidation(IControl.Validation.isNotZero);

    settingsForm.addDropDownSelector(TIMEOUT_PROTECTION_STRATEGY_ID, "Request Runtime Protection Strategy", "",
        values, timeoutProtectionStrategy);

    // The help link is appended to the info text, so it shows inside the When Triggered help.
    settingsForm.addBooleanSelector(WHEN_TRIGGERED_ID, "When Triggered", TRIGGERED_INFO + getHelpLink(),
        "Stop Tracking Request", "Continue Tracking Request", Boolean.valueOf(whenTriggered));

    settingsForm.addDescriptionField(PROTECTION_FORM_INFO_RUNTIME);
    addCPNotificationReminder(settingsForm);

    settingsForm.addHeader("WebRequest Memory Protection");

    // The stored memory value is the complement of the heap-used percentage the slider shows. A
    // stored value of "25" gives 75, labelled "Trigger above 75% heap used". Blank keeps 100, and
    // a stored "0" also gives 100; both show "Never". A non-numeric value makes Integer.parseInt
    // throw NumberFormatException, which leaves doCommand.
    int percentageUsed = 100;
    if ((memoryProtection != null) && !memoryProtection.isEmpty()) {
      percentageUsed = 100 - Integer.parseInt(memoryProtection);
    }

    SliderField slider = settingsForm.addSliderField(MEMORY_PROTECTION_ID,
        "WebRequest Memory Protection Threshold",
        MEMORY_PROTECTION_INFO,
        String.valueOf(percentageUsed),
        0, 100, 1);
    // The named client-side function is hooked to slide events, while the label below is set here
    // only for the first render.
    slider.setSlideFunction("updateCPMemorySlide");
    slider.setRange("min");
    // 100 is the disabled position, so it gets the "Never" label instead of a threshold.
    if (percentageUsed == 100) {
      slider.setSlideLabelText("Never");
    } else {
      slider.setSlideLabelText("Trigger above <b>" + percentageUsed + "</b>% heap used");
    }

    slider.addClassName("greenredslider");

    field =
        settingsForm.addNumberField(MEMORY_LEVEL_DURATION_ID, "Minimum Condition Duration", MEMORY_PROTECTION_DURATION_INFO,
            memoryProtectionDuration, "seconds", true, NumberField.NumberFieldType.POSITIVE_INTEGER);

    // The memory strategy uses the same five codes and labels as quantity protection, rebuilt in a
    // new map.
    values = new LinkedHashMap<>();
    values.put("NOTIFY", "Email Notification Only");
    values.put("ABORT_NOTIFY", "Reject with Email Notification");
    values.put("ABORT", "Reject");
    values.put("QUEUE_NOTIFY", "Queue with Email Notification");
    values.put("QUEUE", "Queue");

    settingsForm.addDropDownSelector(MEMORY_PROTECTION_STRATEGY_ID, "Memory Protection Strategy", "", values, memoryProtectionStrategy);
    settingsForm.addDescriptionField(PROTECTION_FORM_INFO);
    addCPNotificationReminder(settingsForm);

    settingsForm
        .addBooleanSelector(GC_AUTO_ENABLED_ID, "Automatic Garbage Collection Trigger", GC_AUTO_ENABLED_INFO, "Enabled", "Disabled",
            Boolean.valueOf(gcAutoEnabled));
    // The interval field follows the enable toggle; isNotZero rejects a 0-second interval between
    // triggered collections.
    field =
        settingsForm.addNumberField(GC_AUTO_INTERVAL_ID, "Minimum Garbage Collection Interval", GC_AUTO_INTERVAL_INFO, gcAutoInterval,
            "seconds", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
    field.addKnownValidation(IControl.Validation.isNotZero);
    settingsForm.addDescriptionField(GC_AUTO_ENABLED_BOX);

    settingsForm.addHeader("WebRequest CPU Protection");

    // CPU values are stored as the used percentage directly, so a stored "80" shows 80 with
    // "Trigger above 80% CPU usage". Blank or "100" shows "Never". A non-numeric value throws
    // NumberFormatException here as well.
    int CPUpercentageUsed = 100;
    if ((CPUProtection != null) && !CPUProtection.isEmpty()) {
      CPUpercentageUsed = Integer.parseInt(CPUProtection);
    }

    slider = settingsForm.addSliderField(CPU_PROTECTION_ID,
        "WebRequest CPU Protection Threshold",
        CPU_PROTECTION_INFO,
        String.valueOf(CPUpercentageUsed), 0,
        100, 1);
    slider.setSlideFunction("updateCPCPUSlide");
    slider.setRange("min");
    if (CPUpercentageUsed == 100) {
      slider.setSlideLabelText("Never");
    } else {
      slider.setSlideLabelText("Trigger above <b>" + CPUpercentageUsed + "</b>% CPU usage");
    }

    slider.addClassName("greenredslider");

    field =
        settingsForm.addNumberField(CPU_LEVEL_DURATION_ID, "Minimum Condition Duration", CPU_PROTECTION_DURATION_INFO,
            CPUProtectionDuration, "seconds", true, NumberField.NumberFieldType.POSITIVE_INTEGER);


    values = new LinkedHashMap<>();
    values.put("NOTIFY", "Email Notification Only");
    values.put("ABORT_NOTIFY", "Reject with Email Notification");
    values.put("ABORT", "Reject");
    values.put("QUEUE_NOTIFY", "Queue with Email Notification");
    values.put("QUEUE", "Queue");

    settingsForm.addDropDownSelector(CPU_PROTECTION_STRATEGY_ID, "CPU Protection Strategy", "", values, CPUProtectionStrategy);
    settingsForm.addDescriptionField(PROTECTION_FORM_INFO);
    addCPNotificationReminder(settingsForm);

    // A HashMap gives no ordering guarantee, so these two options appear in hash order, not
    // insertion order; the same holds for the abort strategy and thread trace maps.
    values = new HashMap<>();
    values.put("INCLUDE", "Protect matching requests");
    values.put("EXCLUDE", "Ignore matching requests");

    settingsForm.addHeader("Protection Restrictions");
    settingsForm.addBooleanSelector(RESTRICTIONS_ID, "Restrictions", RESTRICTIONS_INFO, "Enabled", "Disabled",
        Boolean.valueOf(restrictions));
    // Behaviour is stored as INCLUDE or EXCLUDE, and its help links to the restrictions page.
    settingsForm.addDropDownSelector(BEHAVIOUR_ID, "Behaviour", BEHAVIOUR_INFO, values, behaviour);
    settingsForm.addDescriptionField(RESTRICTIONS_FORM_INFO);

    values = new HashMap<>();
    values.put("MESSAGE", "Display Message");
    values.put("REDIRECT", "Redirect to URL");

    // This header text is the tab name that the link inside PROTECTION_FORM_INFO selects through
    // __selected.
    settingsForm.addHeaderWithDescription(
        "Survival Strategy", STRATEGY_FORM_INFO);
    settingsForm.addDropDownSelector(ABORT_STRATEGY_ID, "Abort Strategy", "", values, abortStrategy);
    // A single text area holds either the message or the redirect URL, depending on the Abort
    // Strategy chosen above.
    settingsForm.addTextAreaField(ABORT_STRATEGY_MESSAGE_ID, "Abort Strategy value", "", abortStrategyMessage);
    settingsForm.addBooleanSelector(ADD_PARAMETERS_ID, "Add Parameters", PARAMETERS_INFO, "Enabled", "Disabled", Boolean.valueOf(addParameters));
    // The queue timeout applies only to the Queue strategies; isNotZero rejects 0 seconds.
    field = settingsForm.addNumberField(QUEUE_TIMEOUT_ID, "Queue Timeout<br/>(Request Abort)", TIMEOUT_INFO,
        queueTimeout, "seconds", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
    field.addKnownValidation(IControl.Validation.isNotZero);
    settingsForm.addDescriptionField(GUARD_KILL_SYNCS_DESCRIPTION);
    settingsForm
        .addBooleanSelector(GUARD_KILL_SYNCS, "Handling for Requests with Internal Locks", GUARD_KILL_SYNCS_INFO, "Kill", "Don't Kill",
            Boolean.valueOf(guardKillSyncs));

    settingsForm.addHeader("Protection Logging");

    settingsForm.addBooleanSelector(LOGGING_ENABLED_ID, "Logging", LOGGING_INFO, "Enabled", "Disabled", Boolean.valueOf(loggingEnabled));
    // The view size field is always shown, while the file size and count fields below depend on
    // the logger mode.
    settingsForm.addNumberField(LOG_VIEW_SIZE_ID, "View Size", VIEW_SIZE_INFO, logViewSize, "KB",
        true,
        NumberField.NumberFieldType.POSITIVE_INTEGER);

    // When loggers.new is true, the rotated file size and count fields are left out of the form
    // entirely, so those settings cannot be edited from this page.
    final boolean isNewLoggers = configuration.getBooleanValue("loggers.new");

    if (!isNewLoggers) {
      settingsForm.addNumberField(LOG_FILE_SIZE_ID, "File Size", LOG_FILE_SIZE_INFO, logFileSize, "KB", false,
          NumberField.NumberFieldType.POSITIVE_INTEGER);
      settingsForm.addNumberField(LOG_FILE_COUNT_ID, "File Count", LOG_FILE_COUNT_INFO, logFileCount, false,
          NumberField.NumberFieldType.POSITIVE_INTEGER);
    }

    // This header text matches the "Email Settings" tab that EMAIL_INFO_BOX and EMAIL_WARNING_BOX
    // link to.
    settingsForm.addHeader("Email Settings");
    // Puts the missing-configuration warning, when needed, at the top of the Email Settings
    // section.
    addEmailSettingReminder(settingsForm);
    settingsForm
        .addBooleanSelector(CP_EMAIL_NOTIFICATION, "Notification Emails", NOTIFICATION_INFO, "Enabled", "Disabled",
            Boolean.valueOf(cpEmailEnabled));
    // Minutes between protection emails; isNotZero rejects 0.
    field = settingsForm.addNumberField(CP_EMAIL_DELAY, "Protection Email Interval", CP_INTERVAL_INFO, cpEmailDelay, "minutes",
        true, NumberField.NumberFieldType.POSITIVE_INTEGER);
    field.addKnownValidation(IControl.Validation.isNotZero);

    settingsForm.addDescriptionField("<b>The following settings</b> control how running SQL statements appear in email notifications.");
    settingsForm.addBooleanSelector(GUARD_JDBC_ENABLE, "Show SQL Statement in Email Notifications", GUARD_JDBC_ENABLE_STRING, "Enabled",
        "Disable",
        Boolean.valueOf(guardEmailEnabled));
    // Maximum SQL statement length; 0 is rejected and the help text gives a default of 2000.
    field =
        settingsForm.addNumberField(GUARD_JDBC_LENGTH, "Maximum SQL Statement Length in Email Notifications", GUARD_JDBC_LENGTH_STRING,
            guardEmailLength, true, NumberField.NumberFieldType.POSITIVE_INTEGER);
    field.addKnownValidation(IControl.Validation.isNotZero);
    // The second argument supplies the CSS classes, here giving the warning styling.
    settingsForm.addDescriptionField(REQUEST_LOGFILE_USERAGENT_WARNING, "center alert alert-warn");
    settingsForm
        .addBooleanSelector(REQUEST_LOGFILE_USERAGENT, "Show 'User Agent' in Email Notifications", REQUEST_LOGFILE_USERAGENT_MAIL_STRING,
            "Enabled",
            "Disabled", Boolean.valueOf(requestLogfileUseragentEnabled));
    settingsForm.addDescriptionField(GUARD_THREADTRACE_DESCRIPTION, " left alert alert-info");
    // Read here, just before its dropdown, instead of with the other values at the top of the
    // method.
    final String threadTrace = configuration.getStringValue("guard.threadtrace");

    final Map<String, String> threadTraceValues = new HashMap<>();
    threadTraceValues.put("ALL", "All Threads");
    threadTraceValues.put("TXNS", "All Threads with Open Transactions");
    threadTraceValues.put("NONE", "No Threads");

    settingsForm.addDropDownSelector(GUARD_THREADTRACE_ID, "Thread Stack Trace Should Consider", GUARD_THREADTRACE_INFO, threadTraceValues,
        threadTrace);

    settingsForm.addHeader("Cloud Settings");
    settingsForm
        .addBooleanSelector(CP_JSON_LOGGER_ACTIVE, "Cloud Logging", CLOUD_INFO, "Enabled", "Disabled",
            Boolean.valueOf(cpCloudExportEnabled));
    // The cloud interval and size fields use POSITIVE_NUMBER where every other number field on the
    // page uses POSITIVE_INTEGER; isNotZero still rejects 0.
    field = settingsForm
        .addNumberField(CP_JSON_LOGGER_DELAY_MINUTES, "Cloud Submission Interval", CLOUD_INTERVAL_INFO, cpCloudExportDelay, "minutes",
            true, NumberField.NumberFieldType.POSITIVE_NUMBER);
    field.addKnownValidation(IControl.Validation.isNotZero);
    settingsForm
        .addBooleanSelector(CP_JSON_LOGGER_DELAY_IS_SHARED, "Global Interval (All Protections)", CLOUD_SHARED_INTERVAL_INFO, "Enabled",
            "Disabled", Boolean.valueOf(cpCloudExportDelayShared));
    // Maximum size in KiB per cloud log; per its help text, logs larger than this are not sent.
    field = settingsForm
        .addNumberField(CP_JSON_LOGGER_MAX_SIZE_KIB, "Maximum Log Size", CLOUD_LOG_MAX_SIZE_INFO, cpCloudExportMaxSize, "KiB",
            true, NumberField.NumberFieldType.POSITIVE_NUMBER);
    field.addKnownValidation(IControl.Validation.isNotZero);

    // Serializes the whole page to JSON and hands it to the superclass. It must run last, because
    // sections added after this call would not be in the string.
    setPageString(pageBuilder.toJSONString());
  }

  /**
   * Builds an anchor from the "cp.helplink" help entry, using its URL and display text, and opens
   * it in a new tab; it is used once, for the When Triggered help.
   */
  private String getHelpLink() {
    return "<a href='" + HelpTool.getHelp().getURL("cp.helplink") + "' target='_blank'>" + HelpTool.getHelp().getDisplayText("cp.helplink")
        + "</a>";
  }

  /**
   * Reads crashprotection.email.active on every call instead of reusing the string read in
   * doCommand. True adds the plain info box; false adds the warning with alert-warn styling.
   */
  private void addCPNotificationReminder(final FormSectionBuilder fsb) {
    final boolean cpEmailEnabled = configuration.getBooleanValue("crashprotection.email.active");
    if (cpEmailEnabled) {
      fsb.addDescriptionField(EMAIL_INFO_BOX);
    } else {
      fsb.addDescriptionField(EMAIL_WARNING_BOX, " alert alert-warn");
    }
  }

  /**
   * Shows a warning only when the setting that the chosen email destination depends on is empty.
   */
  private void addEmailSettingReminder(FormSectionBuilder fsb) {
    String emailDestination = configuration.getStringValue("email.destination.type");
    boolean emailSettingsRequired;
    // Calling equals on the literal is null-safe, so a missing destination type falls to the else
    // branch and checks the mail server key. Both lookups default to "", so an unset key counts as
    // missing and shows the warning.
    if ("FusionReactor".equals(emailDestination)) {
      emailSettingsRequired = configuration.getStringValue("crashprotection.email.address.to", "").isEmpty();
    } else {
      emailSettingsRequired = configuration.getStringValue("crashprotection.email.server", "").isEmpty();
    }
    if (emailSettingsRequired) {
      fsb.addDescriptionField(EMAIL_SETTINGS_WARNING_BOX, " alert alert-warn");
    }
  }

  /**
   * Called by the Declarative Services runtime to bind the mandatory reference, which is why it is
   * marked unused.
   */
  @SuppressWarnings("unused")
  protected void bindConfiguration(IConfiguration configuration) {
    this.configuration = configuration;
  }

  @SuppressWarnings("unused")
  protected void unbindConfiguration(IConfiguration configuration) {
    // Clears the field only if it still holds the service being unbound, so a replacement already
    // bound is kept.
    if (this.configuration == configuration) {
      this.configuration = null;
    }
  }

}
