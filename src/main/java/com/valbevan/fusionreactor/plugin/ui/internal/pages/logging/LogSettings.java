/*
 * Builds the logging settings admin page as a JSON page description. doCommand reads the current
 * values from the injected configuration and turns them into one form section of dropdowns, text
 * fields and number fields under headers, which submits to the "configure" reactor command. Most
 * field names mirror their configuration keys with dots replaced by double underscores, for
 * example logging__level for logging.level. The configuration and server-lookup services are
 * injected through the bind and unbind methods at the end. doCommand dereferences the
 * configuration without a null check, so it relies on that mandatory reference being bound.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.logging;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Immediate activation means the component starts as soon as its mandatory references are
 * satisfied. ConfigurationPolicy.IGNORE makes it ignore Configuration Admin entries for itself;
 * the settings it shows come from the IConfiguration service instead.
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
public class LogSettings extends PageContributorImpl {

    /**
     * The *_INFO constants are the help texts passed alongside each field. They contain raw HTML,
     * so any edit must keep the tags balanced with whatever they are concatenated to.
     */
    private static final String LOGGING_INFO = "When enabled, log messages will be written to the FusionReactor logs, Disable to stop ALL FusionReactor logging.<br/>When set to 'Enabled with Debug' additional information will be logging, this should only be turned on when investigating issues within FusionReactor.";
    private static final String LOG_ENGINE_INFO = "Selects the logging engine in use.<br/>" +
            "<ul>" +
            "<li>Use Centralized Archive and Rotation - all logfiles are rotated and archived periodically, governed by the settings below. This mode is required for the FusionAnalytics Connector to be enabled.</li>"
            +
            "<li>Use Traditional Per-Log Rotation - all logfiles can be rotated separately, based on their size. This is the traditional (pre FR4) mode. They are not archived.</li>"
            +
            "</ul>";
    /**
     * This text leaves its ul element open. Where it is used, it is always followed by
     * DIRECTORY_INFO, whose leading closing tag ends the list.
     */
    private static final String LOG_DIRECTORY_INFO = "This is the root of the logging system. The effect of changing this setting depends on the current Log Engine.<br/>" +
            "<ul>" +
            "<li>Centralized Archive and Rotation mode, the current log directory will be in a time-stamped folder beneath that specified here.</li>"
            +
            "<li>Traditional Per-Log Rotation mode, logs are written directly here. Changing this setting will cause new log entries to be written to the new location.</li>";
    private static final String ROTATION_MODE_INFO = "Selects whether the logs will be rotated periodically or once a day at a given time.";
    /**
     * Describes both meanings of the single poll value; getFRAMMode tells them apart by the
     * presence of a colon.
     */
    private static final String ROTATE_EVERY_INFO = "A numeric or time value used by the retention strategy<br/>" +
            "<ul>" +
            "<li>Periodic - the period between rotations, in minutes.</li>" +
            "<li>Fixed - the time (of the form HH:MM in the 24-hour system) to perform rotation, daily.</li>" +
            "</ul>";
    private static final String RETENTION_STRATEGY_INFO = "Selects the method used to purge the archive to maintain a given size or age target.";
    private static final String RETENTION_VALUE_INFO = "A numeric value used by the retention strategy" +
            "<ul>" +
            "<li>Age Target - the number of days of archives to retain.</li>" +
            "<li>Size Target - the total size (in MB) of archives to retain.</li>" +
            "</ul>";
    private static final String AUTOMATIC_PURGE_INFO = "When enabled, the archive will be purged according to the Retention Strategy above. </br></br><b>Caution</b>: "
            +
            "disabling this option will allow the archive to grow without bounds. Enabling this option will cause the archive to be purged. "
            +
            "Ensure you have secured all relevant archives before enabling this setting.";
    private static final String DO_NOT_KEEP_DEFAULT_INFO = "Selects if archives will be made purgeable by default by setting the \"Don't Keep\" flag. You can see the status of this flag in the Connector Status or Log Archive pages, in the column 'Keep'. "
            +
            "This setting is only effective if Automatic Purge is enabled. This setting does not apply to archives containing 'archive-only' (don't transmit) logs. These start with ar-, as opposed to 'transmit-and-archive', which start with tx-"
            +
            "Archive-Only logs are always immediately purgeable.";
    private static final String ARCHIVE_LOCATION_INFO = "The location of log archives. The folder specified here must exist and be readable and writable by FusionReactor.";
    private static final String LOG_MAIL_JOB_INFO = "When enabled, and Notification is enabled in FusionReactor Settings, " +
            "the system will calculate the disk usage of the log and archive system daily, at the time specified, and mail a report using the settings in FusionReactor Settings.";
    private static final String SCHEDULED_TIME_INFO = "The time (of the form HH:MM in the 24-hour system) the agent should run.";
    private static final String WARNING_THRESHOLD_INFO = "The point at which the agent will issue a mail with [WARNING!] in the subject.";
    /**
     * The link runs the page's sendEmailWindow script function instead of navigating away.
     */
    private static final String MAIL_FORM_INFO = "<a href='javascript:sendEmailWindow()'>Click here</a> to run this report manually and generate an email immediately.";
    private static final String LINE_LIMIT_INFO = "The Archive Viewer parses and renders data from log files. Large log files could cause FusionReactor to use an increased amount of memory, as it analyses the information. Decreasing the render limit will avoid this risk, however the rendered data will be truncated.";
    private static final String INFO_FOR_TOMCAT_CAPTURE_SETTINGS = "When enabled, FusionReactor will being to capture various Tomcat Log data and reproduce this output into the logging system.";
    private static final String INFO_FOR_STD_CAPTURE_SETTINGS = "When enabled, FusionReactor will capture stdout and stderr streams and reproduce this output into the logging system.";
    private static final String INFO_FOR_EXCEPTION_STACKTRACE_CAPTURE_SETTINGS = "When enabled, FusionReactor will capture exception stack traces from web requests and reproduce this output into the logging system.";

    /**
     * The reference is mandatory, so the container binds it before activation. doCommand and
     * getFRAMMode read it without a null check.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    /**
     * The field is volatile and read once into a local in getExceptionsCapture, so a concurrent
     * unbind cannot null it between the check and the use.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile IServerLookup serverLookup;


    @Override
    protected String getPageUrlId() {
        // The URL identifier under which this page is reached.
        return "logSettings";
    }

    @Override
    protected String getRequiredUserLevel() {
        // Declares "manager" as the user level required for this page.
        return "manager";
    }

    /**
     * Builds the whole page on each call and hands the JSON to setPageString; nothing is cached
     * between requests.
     */
    @Override
    public void doCommand() throws Exception {

        final String LABEL_FOR_LOG_ENGINE = "Log Engine";
        final String LABEL_FOR_LOG_DIRECTORY = "Log Directory";
        final String LABEL_FOR_ROTATION_MODE = "Rotation Mode";
        final String LABEL_FOR_ROTATE_EVERY = "Rotate Every/At";
        final String LABEL_FOR_ROTATE_AFTER_CRASH = "Rotate After Crash";
        final String LABEL_FOR_RETENTION_STRATEGY = "Retention Strategy";
        final String LABEL_FOR_RETENTION_VALUE = "Retention Value";
        final String LABEL_FOR_AUTOMATIC_PURGE = "Automatic Purge";
        final String LABEL_FOR_DO_NOT_KEEP_DEFAULT = "Set \"Don't Keep\" by default";
        final String LABEL_FOR_ARCHIVE_LOCATION = "Archive Location";
        final String LABEL_FOR_LOG_MAIL_JOB = "Log Archive Mail Job";
        final String LABEL_FOR_SCHEDULED_TIME = "Scheduled Time";
        final String LABEL_FOR_WARNING_THRESHOLD = "Warning Threshold";

        // The instance location is embedded in the help text so users can see where relative
        // directory paths will resolve.
        final String ROOT = this.configuration.getStringValue("instance_location");

        // Begins with a closing list tag to end the list left open by the help text it is appended
        // to, then opens its own list.
        final String DIRECTORY_INFO = "<br/><br/>" + "</ul><b>Info:</b><br/><ul>" +
                "<li>If the path is absolute it is used as specified.</li>" +
                "<li>If the path is relative, it is converted to a folder below this instance's directory in the FusionReactor installation, "
                +
                "which is " + ROOT + "</li>" +
                "</ul>";

        final String LABEL_FOR_LINE_LIMIT = "Line Render Limit";
        final String LABEL_FOR_TOMCAT_CAPTURE_SETTINGS = "Tomcat Log Capture Settings";
        final String LABEL_FOR_STD_CAPTURE_SETTINGS = "Stdout/Stderr Log Capture Settings";
        final String LABEL_FOR_EXCEPTION_CAPTURE_SETTINGS = "Exception Stacktrace Log Capture Settings";

        PageBuilder pageBuilder = new PageBuilder("logsettings", "Log Settings");
        pageBuilder.addJsSource("js/functions.js");

        FormSectionBuilder fsb = pageBuilder.addFormSection("log_settings", "Log Settings");
        fsb.setShowHeader(false);

        // When the request carries __selected, that tab is preselected; otherwise the builder's
        // default tab is shown.
        if (this.parameters.containsKey("__selected")) {
            fsb.setSelectedTab((String) this.parameters.get("__selected"));
        }

        // A locked configuration disables only the log engine selector; every other field stays
        // editable.
        boolean isLocked = this.configuration.getBooleanValue("locked");

        // The boolean is turned into "true" or "false" so it matches the option keys of the log
        // engine dropdown.
        String logEngine = String.valueOf(this.configuration.getBooleanValue("loggers.new"));
        String logDirectory = getLogPath(this.configuration.getStringValue("logdir"));
        // The mode is derived from the poll format, not stored separately: poll "23:30" gives 1
        // and so FIXED, while poll "60" gives 0 and so PERIODIC.
        String rotationMode = getFRAMMode() == 0 ? "PERIODIC" : "FIXED";
        String rotateEvery = this.configuration.getStringValue("poll");
        String tomcatCapture = String.valueOf(this.configuration.getBooleanValue("logging.capture.tomcat"));
        String stdCapture = String.valueOf(this.configuration.getBooleanValue("logging.capture.std.streams"));
        String exceptionsCapture = getExceptionsCapture();
        String lineLimit = this.configuration.getStringValue("archive.viewer.max_lines");
        String retentionStrategy = this.configuration.getStringValue("fac.archive.retention.strategy");
        // Falls back to "31" when no retention value is configured.
        String retentionValue = this.configuration.getStringValue("fac.archive.retention.value", String.valueOf(31));
        String automaticPurge = String.valueOf(this.configuration.getBooleanValue("fac.archive.retention.purge"));
        // String.valueOf on a null String yields the text "null", which would match neither
        // marking option.
        String doNotKeepDefault = String.valueOf(this.configuration.getStringValue("fac.archive.retention.purge.marking"));
        String archiveLocation = this.configuration.getStringValue("fac.archive.root");
        String logMailJob = String.valueOf(this.configuration.getBooleanValue("fac.scheduler.mailjob.enable"));
        String scheduledTime = String.valueOf(this.configuration.getStringValue("fac.scheduler.mailjob.time"));
        String warningThreshold = String.valueOf(this.configuration.getStringValue("fac.scheduler.mailjob.thresholdk"));

        // Each dropdown gets a newly allocated map rather than a cleared one, so earlier selectors
        // keep their own options if the builder holds on to the map it was given.
        Map<String, String> values = new HashMap<>();

        fsb.addHeader("Log Engine Settings");

        String logging = this.configuration.getStringValue("logging.level");

        values.put("DEBUG", "Enabled with Debug");
        values.put("INFO", "Enabled");
        values.put("OFF", "Disabled");
        SelectField loggingLevel = fsb.addDropDownSelector("logging__level", "All Logging", LOGGING_INFO, values, logging);
        // HashMap iteration order is unspecified, so the control is asked to sort the options.
        loggingLevel.setSort(true);

        values = new HashMap<>();

        values.put("true", "Use Centralized Archive and Rotation");
        values.put("false", "Use Traditional Per-Log Rotation");
        SelectField sf = fsb.addDropDownSelector("loggers__new", LABEL_FOR_LOG_ENGINE, LOG_ENGINE_INFO, values,
                                                 logEngine);
        sf.setDisabled(isLocked);
        TextField tf = fsb.addTextField("logdir", LABEL_FOR_LOG_DIRECTORY,
                                        LOG_DIRECTORY_INFO + DIRECTORY_INFO, logDirectory);
        // The path must name a directory and may not be empty.
        tf.addKnownValidation(IControl.Validation.isDirectory);
        tf.addKnownValidation(IControl.Validation.isRequired);

        fsb.addHeader("Log Rotation Settings");

        values = new HashMap<>();

        values.put("PERIODIC", "Periodic - Rotate every N minutes.");
        values.put("FIXED", "Fixed - Rotate at the same time every day.");
        sf = fsb.addDropDownSelector("framMode", LABEL_FOR_ROTATION_MODE, ROTATION_MODE_INFO, values, rotationMode);
        // When the mode changes, the changePollField script is invoked with the poll field's id,
        // so the client side can adapt to the new mode.
        sf.setEventFunction("changePollField", new String[] { "poll" });
        TextField pollField = fsb.addTextField("poll", LABEL_FOR_ROTATE_EVERY, ROTATE_EVERY_INFO, rotateEvery);
        pollField.addKnownValidation(IControl.Validation.isRequired);
        // Server-side validation is chosen from the stored mode. A FIXED value such as "02:00" is
        // checked as a time, while a PERIODIC value must be a positive non-zero integer such as
        // "60".
        if (rotationMode.equals("FIXED")) {
            pollField.addKnownValidation(IControl.Validation.isTime);
        } else {
            pollField.addKnownValidation(IControl.Validation.isNumber);
            pollField.addKnownValidation(IControl.Validation.isPositiveInteger);
            pollField.addKnownValidation(IControl.Validation.isNotZero);
        }

        // This one map supplies the Enabled and Disabled options for all three capture dropdowns
        // below.
        values = new HashMap<>();

        values.put("true", "Enabled");
        values.put("false", "Disabled");

        fsb.addHeader("Log Capture Settings");

        fsb.addDropDownSelector("logging__capture__tomcat", LABEL_FOR_TOMCAT_CAPTURE_SETTINGS,
                                INFO_FOR_TOMCAT_CAPTURE_SETTINGS, values, tomcatCapture);

        fsb.addDropDownSelector("logging__capture__std__streams", LABEL_FOR_STD_CAPTURE_SETTINGS,
                                INFO_FOR_STD_CAPTURE_SETTINGS, values, stdCapture);
        fsb.addDropDownSelector("logging__capture__exceptions", LABEL_FOR_EXCEPTION_CAPTURE_SETTINGS,
                                INFO_FOR_EXCEPTION_STACKTRACE_CAPTURE_SETTINGS, values, exceptionsCapture);

        fsb.addHeader("Archive Viewer Settings");

        // The render limit must be a positive integer; 0 is rejected explicitly.
        tf = fsb.addTextField("archive__viewer__max_lines", LABEL_FOR_LINE_LIMIT, LINE_LIMIT_INFO, lineLimit);
        tf.addKnownValidation(IControl.Validation.isRequired);
        tf.addKnownValidation(IControl.Validation.isNumber);
        tf.addKnownValidation(IControl.Validation.isPositiveInteger);
        tf.addKnownValidation(IControl.Validation.isNotZero);

        fsb.addHeader("Log Archive Settings");

        values = new HashMap<>();

        values.put("AGE", "Age Target - Keep 'N' days of log archives");
        values.put("SIZE", "Size Target - Keep 'N' MB of log archives.");
        sf = fsb.addDropDownSelector("fac__archive__retention__strategy", LABEL_FOR_RETENTION_STRATEGY,
                                     RETENTION_STRATEGY_INFO, values, retentionStrategy);
        // Changing the strategy clears the retention value, since the same number means days for
        // AGE but megabytes for SIZE.
        sf.setEventFunction("clearTextFieldOnChange", new String[] { "fac__archive__retention__value" });

        // The field is typed POSITIVE_INTEGER, and isNotZero is added so that 0 is refused too.
        TextField retentionValueField = fsb
                .addNumberField("fac__archive__retention__value", LABEL_FOR_RETENTION_VALUE, RETENTION_VALUE_INFO,
                                retentionValue, true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        retentionValueField.addKnownValidation(IControl.Validation.isNotZero);
        retentionValueField.addKnownValidation(IControl.Validation.isPositiveInteger);

        values = new HashMap<>();

        values.put("true", "Enabled");
        values.put("false", "Disabled");

        fsb.addDropDownSelector("fac__archive__retention__purge", LABEL_FOR_AUTOMATIC_PURGE, AUTOMATIC_PURGE_INFO,
                                values, automaticPurge);

        values = new HashMap<>();

        // Option keys are the values stored under fac.archive.retention.purge.marking.
        values.put("ALWAYS", "Always");
        values.put("POSTFAC", "After FusionAnalytics Transfer");

        fsb.addDropDownSelector("fac__archive__retention__purge__marking", LABEL_FOR_DO_NOT_KEEP_DEFAULT,
                                DO_NOT_KEEP_DEFAULT_INFO, values, doNotKeepDefault);

        // The archive location reuses DIRECTORY_INFO, so relative paths are explained against the
        // same instance root.
        tf = fsb.addTextField("fac__archive__root", LABEL_FOR_ARCHIVE_LOCATION,
                              ARCHIVE_LOCATION_INFO + DIRECTORY_INFO, archiveLocation);
        tf.addKnownValidation(IControl.Validation.isDirectory);
        tf.addKnownValidation(IControl.Validation.isRequired);

        fsb.addHeader("Log Archive Monitor Settings");

        values = new HashMap<>();

        values.put("true", "Enabled");
        values.put("false", "Disabled");

        fsb.addDropDownSelector("fac__scheduler__mailjob__enable", LABEL_FOR_LOG_MAIL_JOB, LOG_MAIL_JOB_INFO, values,
                                logMailJob);

        // The time must be given in time format and cannot be left empty.
        tf = fsb.addTextField("fac__scheduler__mailjob__time", LABEL_FOR_SCHEDULED_TIME, SCHEDULED_TIME_INFO,
                              scheduledTime);
        tf.addKnownValidation(IControl.Validation.isTime);
        tf.addKnownValidation(IControl.Validation.isRequired);

        // A number field with an "MB" unit label; isNotZero rejects a zero threshold.
        TextField warningThresholdField = fsb
                .addNumberField("fac__scheduler__mailjob__thresholdk", LABEL_FOR_WARNING_THRESHOLD,
                                WARNING_THRESHOLD_INFO, warningThreshold, "MB", true,
                                NumberField.NumberFieldType.POSITIVE_INTEGER);
        warningThresholdField.addKnownValidation(IControl.Validation.isNotZero);

        fsb.addDescriptionField(MAIL_FORM_INFO, "center");

        // The submit button sends the form to the "configure" reactor command and is placed at the
        // bottom of the section.
        fsb.setSubmitButton("Save Logging Settings", Link.reactorCommand("configure"),
                            FormSectionBuilder.Position.Bottom);

        // The page is delivered as the builder's JSON serialisation.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Returns "true" or "false" for the exceptions capture dropdown. The default depends on the
     * server type: false on ColdFusion and true elsewhere, and a stored logging.capture.exceptions
     * value overrides it. For example, on ColdFusion with the key unset the result is "false". If
     * the server lookup is unbound the result is "true"; if only the configuration is unbound the
     * server-type default is used.
     */
    private String getExceptionsCapture() {
        String retVal = "true";
        // Copies the volatile field once so that the null check and the later calls see the same
        // instance.
        IServerLookup serverLookup = this.serverLookup;
        if (serverLookup != null) {
            retVal = Server.COLDFUSION.equals(serverLookup.getServer().getServer()) ? "false" : "true";
            IConfiguration configuration = this.configuration;
            if (configuration != null) {
                if (Server.COLDFUSION.equals(serverLookup.getServer().getServer())) {
                    retVal = String.valueOf(configuration.getBooleanValue("logging.capture.exceptions", false));
                } else {
                    retVal = String.valueOf(configuration.getBooleanValue("logging.capture.exceptions", true));
                }
            }
        }
        return retVal;
    }

    /**
     * Returns 1 for a daily fixed-time rotation, recognised by a colon as in "HH:MM", and 0 for a
     * periodic rotation in minutes.
     */
    private short getFRAMMode() {
        String poll = this.configuration.getStringValue("poll");

        if (poll.contains(":")) {
            return 1;
        }
        return 0;
    }

    /**
     * Under the centralized engine, the path is normalised through java.io.File, which collapses
     * repeated separators and drops a trailing one, so "logs//fr/" becomes "logs/fr" on Unix.
     * Under the traditional engine it is returned unchanged.
     */
    private String getLogPath(String logPath) {
        boolean useNewLoggers = this.configuration.getBooleanValue("loggers.new");
        if (useNewLoggers)
            return new File(logPath).getPath();
        return logPath;
    }

    /**
     * Bind callback for the configuration reference.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Clears the field only if it still holds the instance being unbound, so a late unbind of a
     * replaced service does not wipe a newer binding.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    /**
     * Bind callback for the server lookup reference; the assignment is visible to other threads
     * through the volatile field.
     */
    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    /**
     * Clears the field only if it still holds the instance being unbound, for the same reason as
     * unbindConfiguration.
     */
    protected void unbindServerLookup(IServerLookup lookup) {
        if (this.serverLookup == lookup) {
            this.serverLookup = null;
        }
    }
}
