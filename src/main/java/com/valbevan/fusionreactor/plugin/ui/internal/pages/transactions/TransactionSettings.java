/*
 * Builds the manager-level transaction settings page. doCommand first reads every current value
 * from the injected IConfiguration, then adds one form with a Mongo group and a CPU and memory
 * tracking group. It stores the page's JSON through setPageString, and the form posts to the
 * reactor "configure" command. Drop-downs receive a map from stored value to display label: one
 * on/off map is shared by two selectors, and a scope map is shared by three. bindConfiguration
 * must have set the configuration reference before doCommand runs.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.transactions;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Transaction settings. Give the user the ability to alter basic Transaction settings.
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE)
public class TransactionSettings extends PageContributorImpl {

    /**
     * A mandatory unary reference keeps the component active only while one IConfiguration service
     * is bound.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRequiredUserLevel() {
        // Only the "manager" user level is returned as required, as on the resource settings page.
        return "manager";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doCommand() throws Exception {

        final PageBuilder pageBuilder = new PageBuilder("transactionsettings", "Transaction Settings");
        // The section id is "mongotransactions" with an empty title, yet the CPU and memory
        // tracking group is added to this same section.
        final FormSectionBuilder fsb = pageBuilder.addFormSection("mongotransactions", "");

        fsb.setShowHeader(false);
        fsb.setSubmitButton("Save Transaction Settings", Link.reactorCommand("configure"),
                FormSectionBuilder.Position.Bottom);

        // info is reassigned before each control that uses it, so each help text belongs only to
        // the next call.
        String info;
        // Keys are stored values and entries are display labels; "true" and "false" match the
        // string form of the two flags read as strings below.
        Map<String, String> values = new HashMap<String, String>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");

        final String mongoLimitActive = configuration.getStringValue("mongo.text.limit.enabled");
        final String mongoLimit = configuration.getStringValue("mongo.text.limit.size");
        final String stackRecorder = configuration.getStringValue("mongo.stack_recorder.active");
        final String runtimeLimitStackRecorder = configuration.getStringValue("mongo.runtime.limit.stack_recorder");
        final boolean mongoObfuscation = configuration.getBooleanValue("mongo.obfuscation");
        final boolean captureResults = configuration.getBooleanValue("mongo.result.capture.active");
        final boolean advancedTransactions = configuration.getBooleanValue("mongo.advanced.transactions.enabled");
        final boolean mongoExplain = configuration.getBooleanValue("mongo.explain.enable");
        final String explainThreshold = configuration.getStringValue("mongo.explain.threshold");
        final String queryPlanLevel = configuration.getStringValue("mongo.queryplan.verbosity");
        final String trackingCpuTime = configuration.getStringValue("transaction.tracking.cpu.time");
        final String trackingCpuByte = configuration.getStringValue("transaction.tracking.cpu.byte");
        final String trackingMemory = configuration.getStringValue("transaction.tracking.memory");

        // MONGO SETTINGS
        fsb.addHeader("Mongo Transactions");

        info = "Limit the length of the Mongo description to a certain amount of characters.";
        fsb.addDropDownSelector("mongo__text__limit__enabled", "Mongo Text Limiting", info,
                values, mongoLimitActive);

        // Field names are the configuration keys with dots written as double underscores, e.g.
        // "mongo.text.limit.size" becomes "mongo__text__limit__size"; this field adds isNumber,
        // not isNotZero, in line with the help text allowing 0.
        info = "The number of characters to limit the mongo arguments to.  "
                + "Limit of 0 means never store the arguments.";
        TextField tf = fsb.addNumberField("mongo__text__limit__size", "Number of Characters", info, mongoLimit,
                "Characters", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        tf.addKnownValidation(IControl.Validation.isNumber);

        info = "Record and display the code location of each query (on the transaction details page).";
        fsb.addDropDownSelector("mongo__stack_recorder__active", "Query Location", info,
                values, stackRecorder);

        info = "Only record the code location on queries that run longer than this time. (Optional)";
        // The required flag is false, so this field may be left empty; tf is reused for its
        // isNumber validation.
        tf = fsb.addNumberField("mongo__runtime__limit__stack_recorder", "Only Record Location On "
                + "Queries Slower Than", info, runtimeLimitStackRecorder, "(ms)", false,
                NumberField.NumberFieldType.POSITIVE_INTEGER);
        tf.addKnownValidation(IControl.Validation.isNumber);

        final String obfuscationInfo = "Disable to view MongoDB Transaction data.";
        fsb.addBooleanSelector("mongo__obfuscation", "Obfuscate Mongo Data",
                obfuscationInfo, "Enabled", "Disabled", mongoObfuscation);

        String advancedTransactionsInfo = "Use this to enable and disable the enhanced MongoDB Transactions. Disabling can impair tracing.";
        // This selector uses the labels "Enable Transactions" and "Disable Transactions" instead
        // of Enabled and Disabled.
        fsb.addBooleanSelector("mongo__advanced__transactions__enabled", "Enable enhanced MongoDB transactions.", advancedTransactionsInfo,
                "Enable Transactions", "Disable Transactions", advancedTransactions);

        String resultsInfo = "Use this feature to capture the results of the mongo queries.";
        fsb.addBooleanSelector("mongo__result__capture__active", "Capture MongoDB results.", resultsInfo,
                "Capture Results", "Do not Capture Results", captureResults);

        String mongoExplainInfo = "This feature allows for automated explain for mongo queries.";
        fsb.addBooleanSelector("mongo__explain__enable", "MongoDB Explain", mongoExplainInfo,
                "Enabled", "Disabled", mongoExplain);

        // The threshold is required and typed as a positive integer, with no unit label and no
        // added validation.
        fsb.addNumberField("mongo__explain__threshold", "MongoDB Explain Threshold",
                "The minimum time before explain is run.",
                explainThreshold, true, NumberField.NumberFieldType.POSITIVE_INTEGER);

        // The options come as a String array of three levels; the stored mongo.queryplan.verbosity
        // string is passed as the current value.
        fsb.addDropDownSelector("mongo__queryplan__verbosity", "MongoDB Explain Level",
                "This is the level at which to run the MongoDB explain. "
                        + "see https://docs.mongodb.com/manual/reference/method/cursor.explain/",
                new String[]{"queryPlanner", "executionStats", "allPlansExecution"},
                queryPlanLevel);

        fsb.addHeader("CPU and Memory Tracking");

        // values is replaced by a new map rather than cleared, and this one map instance feeds all
        // three tracking drop-downs.
        values = new HashMap<String, String>();
        values.put("all", "Tracking for all transactions (master and sub-transaction)");
        values.put("top", "Tracking for top level transactions (master transaction)");
        values.put("none", "Not tracked");

        // Each tracking drop-down gets the same "all", "top" and "none" options but its own stored
        // value.
        fsb.addDropDownSelector("transaction__tracking__cpu__byte", "CPU Allocated Bytes Tracking",
                "Determines when thread byte allocation is recorded for a transaction.",
                values, trackingCpuByte);

        fsb.addDropDownSelector("transaction__tracking__cpu__time", "CPU Time Tracking",
                "Determines when cpu time is recorded for a transaction.",
                values, trackingCpuTime);

        fsb.addDropDownSelector("transaction__tracking__memory", "Memory Tracking",
                "Determines when memory usage is recorded for a transaction.",
                values, trackingMemory);

        // Serializes the finished page and hands the JSON to the base class; nothing added after
        // this is shown.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPageUrlId() {
        // Page id, differing only in letter case from the "transactionsettings" id given to
        // PageBuilder.
        return "transactionSettings";
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the reference only when the departing service is the one held, so an unbind for
        // another instance has no effect.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
