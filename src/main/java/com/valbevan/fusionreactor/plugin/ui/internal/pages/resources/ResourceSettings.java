/*
 * Builds the manager-level resource settings page. doCommand reads current values from the
 * injected IConfiguration and lays them out as one form of boolean selectors and number fields,
 * grouped under headers. It then stores the page's JSON through setPageString, and the form posts
 * to the reactor "configure" command. The OSGi component runtime sets the configuration reference
 * through bindConfiguration, and it must be in place before doCommand runs. unbindConfiguration
 * clears it only when the departing service is the one held.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.resources;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Resource settings. Give the user the ability to alter basic Resource settings.
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE)
public class ResourceSettings extends PageContributorImpl {

    /**
     * A mandatory unary reference means the component is active only while one IConfiguration
     * service is bound; every value shown on the page is read through it each time doCommand runs.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Help strings passed as the info argument of the matching controls; some embed <br/> and <b>
     * tags, so edits must keep that markup well formed.
     */
    private static final String CPU_THREAD_STATUS_INFO = "When enabled detailed thread status will be logged.<br/><br/>" +
            "<b>Warning:</b> this log contains detailed thread status information and grows quickly. Ensure sufficient " +
            "disk space is available before enabling.";
    private static final String MEMORY_SPACE_INFO = "When enabled detailed sizing information about memory spaces will " +
            "be logged.";
    private static final String RESOURCE_LOGGING_INFO = "When enabled, log messages will be written whenever a " +
            "Resource sample is taken.";
    private static final String VIEW_SIZE_INFO = "The number of KB of log file which will be shown when you select " +
            "the Resource Log option from the table of contents.";
    /**
     * Both this text and the file count text tell the user a restart is needed; their fields are
     * added only when loggers.new is false.
     */
    private static final String RESOURCE_LOGFILE_SIZE_INFO = "The size in KB of each of the rotated log files used" +
            " by FusionReactor. You must restart the server after changing this value.";
    private static final String RESOURCE_LOGFILE_COUNT_INFO = "The number of rotated log files used by FusionReactor." +
            " You must restart the server after changing this value.";
    private static final String GRAPH_AUTO_SCALE_INFO = "The option will make all the graphs auto scale" +
            " to the best fit for the graph.";
    private static final String GRAPH_DISPLAY_AVERAGE_INFO = "The option will make all the graphs display as" +
            " the averaged value, smoothing the graph.";
    private static final String THREAD_STATE_GRAPH_ENABLED = "When enabled, a graph and logs will be generated based" +
            " on the thread states, sampled every 5 seconds. Disabling this will also disable the logging.<br/><br/>" +
            "<b>Warning</b>: This could slow down the system if you are running lots of threads.";
    private static final String THREAD_STATE_LOGGING_INFO = "When enabled, information on current thread states are" +
            " logged. Disabling this will not effect the graph generated.";
    private static final String GC_LOGGING_INFO = "When enabled, information on GC activity is logged.";
    private static final String THREAD_DEADLOCK_HIGHLIGHT = "The option will enable/disable the highlighting of " +
            "threads which are deadlocked.   This check can be expensive.";

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPageUrlId() {
        // Page id handed to PageContributorImpl; it differs only in letter case from the
        // "resourcesettings" id given to PageBuilder in doCommand.
        return "resourceSettings";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequiredUserLevel() {
        // The same "manager" level is required by the transaction settings page.
        return "manager";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doCommand() throws Exception {

        // The builder accumulates sections, and nothing is serialized until the end of this
        // method.
        final PageBuilder pageBuilder = new PageBuilder("resourcesettings", "Resource Settings");

        // One form holds every setting, so a single Save submits them all together.
        final FormSectionBuilder settingsForm = pageBuilder.addFormSection("resource_settings_form",
                "Resource Settings");
        settingsForm.setSubmitButton("Save Settings", Link.reactorCommand("configure"),
                FormSectionBuilder.Position.Bottom);
        // The section's own header is hidden; the addHeader calls below split the form into groups
        // instead.
        settingsForm.setShowHeader(false);

        settingsForm.addHeader("Logging (CPU-Thread Status/Memory Spaces)");

        // Each form field name is its configuration key with every dot written as a double
        // underscore, e.g. "mbean.cpu" becomes "mbean__cpu"; the explicit false default shows
        // Disabled when the key is unset.
        settingsForm.addBooleanSelector("mbean__cpu",
                "CPU/Thread Status", CPU_THREAD_STATUS_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("mbean.cpu", false));

        // The selector defaults to enabled when the key is absent, unlike the CPU selector above.
        settingsForm.addBooleanSelector("mbean__memory",
                "Memory Space", MEMORY_SPACE_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("mbean.memory", true));

        // The single-argument getBooleanValue supplies no default, so IConfiguration decides what
        // an unset key yields.
        settingsForm.addBooleanSelector("thread__state__sampler__enabled",
                "Thread State Active", THREAD_STATE_GRAPH_ENABLED, "Enabled", "Disabled",
                configuration.getBooleanValue("thread.state.sampler.enabled"));

        settingsForm.addBooleanSelector("thread__state__logging",
                "Thread State Logging", THREAD_STATE_LOGGING_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("thread.state.logging"));

        settingsForm.addHeader("Resource Logging (CPU/Memory/Request/JDBC)");

        settingsForm.addBooleanSelector("resource__logfile__active",
                "Resource Logging", RESOURCE_LOGGING_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("resource.logfile.active"));

        // The field is required and typed as a positive integer, and it is pre-filled with the
        // stored string as is; "(KB)" is only the unit label; the returned TextField allows more
        // validation to be chained.
        TextField tf = settingsForm.addNumberField("resource__logfile__dumpsize",
                "View Size", VIEW_SIZE_INFO,
                configuration.getStringValue("resource.logfile.dumpsize"),
                "(KB)", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        // Adds the isNotZero known validation; the other number fields on this page get no
        // validation beyond their type.
        tf.addKnownValidation(IControl.Validation.isNotZero);

        // If we are using the old loggers, show these settings.
        if (!configuration.getBooleanValue("loggers.new")) {
            // The unit label here is "KB" without parentheses, unlike the view size field.
            settingsForm.addNumberField("resource__logfile__size",
                    "File Size", RESOURCE_LOGFILE_SIZE_INFO, configuration.getStringValue("resource.logfile.size"),
                    "KB", true, NumberField.NumberFieldType.POSITIVE_INTEGER);

            // Uses the addNumberField overload that takes no unit label.
            settingsForm.addNumberField("resource__logfile__count",
                    "File Count", RESOURCE_LOGFILE_COUNT_INFO,
                    configuration.getStringValue("resource.logfile.count"),
                    true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        }

        settingsForm.addHeader("Logging (Garbage Collection)");

        settingsForm.addBooleanSelector("gc__logging",
                "GC Logging", GC_LOGGING_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("gc.logging"));


        // Each graph and thread option gets its own header, so every group below holds exactly one
        // selector.
        settingsForm.addHeader("Graph Scaling");
        settingsForm.addBooleanSelector("graph__auto__scaling",
                "Auto Scaling", GRAPH_AUTO_SCALE_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("graph.auto.scaling"));


        settingsForm.addHeader("Graph Display Average");
        settingsForm.addBooleanSelector("graph__display__average",
                "Display Average", GRAPH_DISPLAY_AVERAGE_INFO, "Enabled", "Disabled",
                configuration.getBooleanValue("graph.display.average"));


        settingsForm.addHeader("Threads");
        settingsForm.addBooleanSelector("threads__deadlock__highlighting",
                "Deadlock Highlighting", THREAD_DEADLOCK_HIGHLIGHT, "Enabled", "Disabled",
                configuration.getBooleanValue("threads.deadlock.highlighting"));

        // Serializes the whole page once all sections are added and hands the JSON to the base
        // class; a control added after this call would not appear.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * The component runtime calls this when the IConfiguration service is bound; the names follow
     * the bind/unbind convention the SCR annotations derive from the field name.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only for the instance currently held, so an unbind for a different
        // instance leaves the held one in place.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
