package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.ButtonField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.NumberField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.OptionsField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Declarative Services component that is activated as soon as its three mandatory references are
 * satisfied, and that takes no Configuration Admin configuration (policy IGNORE). It reads and
 * shows settings only: saving goes through the form's submit to the "configure" command.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class RequestSettings extends PageContributorImpl {
    /**
     * Exactly one IConfiguration is required, so the component is not active, and doCommand is not
     * reachable, until one is bound. Every value shown on the page is read from this service.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IObfuscator obfuscator;

    /**
     * Event service used only to post the reload event when the refresh button is used.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin ea;

    /**
     * HTML help text listing the four strategies. It is shown as a plain description under the
     * sub-transaction limit fields, not as the help text of the drop-down.
     */
    public static final String TRANSACTION_STORAGE_INFO = "The Storage Strategies are defined as follows:" +
            "<ul>" +
            "<li><b>First X</b>: Store the first X transactions that come in. Where X is the value of 'Sub Transaction Limit'</li>" +
            "<li><b>Slower Than X</b>: Store only those transactions that exceed X. Where X is the 'Slow Request Threshold'</li>" +
            "<li><b>Slowest X</b>: Store the slowest X transactions. Where X is the value of 'Sub Transaction Limit'</li>" +
            "<li><b>Summary Only</b>: Store only a summary of the transactions. The duration and any aggregates will " +
            "be stored, but no sub transactions</li></ul>";

    /**
     * Only users at the "manager" level are meant to reach this page, because it exposes every
     * request setting for editing.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    @Override
    protected String getPageUrlId() {
        // The same id is passed as the refresh button's target, and the refresh link's command
        // name spells it the same way, so renaming it means updating that link too.
        return "requestSettings";
    }

    /**
     * Rebuilds the whole page on every call. It reads all configuration values up front, handles
     * the reload parameter, then adds headers and fields strictly in page order, and finally
     * stores the JSON.
     */
    @Override
    public void doCommand() throws Exception {
        // When "loggers.new" is true, the per-file size and count fields are left off the page.
        boolean useNewLogging = this.configuration.getBooleanValue("loggers.new");
        String urlFormat = this.configuration.getStringValue("request.show_full_url");

        //request logging toggle
        String requestLogging = this.configuration.getStringValue("request.logfile.active");

        //request user agent
        String requestUserAgent = this.configuration.getStringValue("request.logfile.useragent");

        // Read as a string because it is passed straight into the number field as its shown value.
        String logViewSize = this.configuration.getStringValue("request.logfile.dumpsize");

        //request capture active toggle
        String requestCapture = this.configuration.getStringValue("serializer.active");

        //request capture path
        String capturePath = this.configuration.getStringValue("serializer.path");

        //request history size
        int historySize = this.configuration.getIntValue("request.history");
        // Read as ints and turned back to text with String.valueOf when the number fields are
        // built, e.g. 100 becomes "100".
        int slowHistorySize = this.configuration.getIntValue("metrics.longest_queue_size");
        int slowThreshold = this.configuration.getIntValue("metrics.slow_threshold");

        //stream metrics active toggle
        String streamMetrics = this.configuration.getStringValue("stream_metrics.active");

        // Stored strategy code. It must be one of SLOWEST, SLOWER, FIRST or SUMMARY to match an
        // option in the drop-down built later.
        String currentStrategy = this.configuration.getStringValue("transit.sub_storage_method");
        String subStorageLimit = this.configuration.getStringValue("transaction.sub.flavor.limit");
        String totalSubStorageLimit = this.configuration.getStringValue("transaction.sub.limit");

        // These three flags are the starting values of the boolean selectors in the first section.
        boolean obfuscation = this.configuration.getBooleanValue("request.obfuscate.parameters");
        boolean ipObfuscation = this.configuration.getBooleanValue("request.obfuscate.ip");
        boolean cardObfuscation = this.configuration.getBooleanValue("request.cloud.cardobfuscation");
        String obfuscationParameters = this.configuration.getStringValue("request.obfuscate.variable");
        String obfuscationFile = this.configuration.getStringValue("request.obfuscate.file");
        boolean obfuscationReload = false;

        // Stored header-name lists, separated by "," or ";" as the help text describes, shown
        // unchanged in their text fields.
        String requestHeaderNames = this.configuration.getStringValue("request.header.names");
        String responseHeaderNames = this.configuration.getStringValue("response.header.names");

        // Current X-Frame-Options choices for hosted content and for the product's own UI. Each
        // must equal a key of xFrameValues to show as selected.
        String xFrameForHostedContent = this.configuration.getStringValue("request.xframeopts.hosted");
        String xFrameForFusionReactor = this.configuration.getStringValue("request.xframeopts.frui");

        // Json related settings
        final boolean jsonCaptureEnabled = this.configuration.getBooleanValue("request.jsondata.enabled");
        // Raw stored JSON values. The enabled flags and the capture limit may be replaced further
        // down by values from system properties before they are shown.
        final int jsonCaptureLimit = this.configuration.getIntValue("request.jsondata.limit");
        final boolean jsonSmileDecodingEnabled = this.configuration.getBooleanValue("request.jsondata.smileenabled");
        final int jsonSmileDecodingLimit = this.configuration.getIntValue("request.jsondata.smilelimit");

        // Transaction history values are read as strings, unlike the request history ints above,
        // and passed through String.valueOf when their fields are built.
        final String transactionHistoryLimit = this.configuration.getStringValue("transaction.history.limit");
        final String transactionSlowHistoryLimit = this.configuration.getStringValue("transaction.history.slow.limit");
        final String transactionSlowThreshold = this.configuration.getStringValue("transaction.history.slow.threshold");

        if (parameters.containsKey("reload.obfuscator")){
            ea.postEvent(new Event("obfuscationEvent", new HashMap<>()));
            obfuscationReload = true;
        }

        // Root of the page. Every field below goes into its single form section, and toJSONString
        // at the end serializes it all.
        final PageBuilder pageBuilder = new PageBuilder("requestsettings", "Request Settings");

        final FormSectionBuilder fsb = pageBuilder.addFormSection("requestsettings", "Request Settings");
        // The section header is hidden because the page builder already carries the same "Request
        // Settings" title.
        fsb.setShowHeader(false);
        // The submit button sits at the bottom of the section and posts the form to the
        // "configure" command. Each settings field name below is its configuration key with every
        // "." written as "__", e.g. "request__show_full_url" for "request.show_full_url".
        fsb.setSubmitButton("Save Request Settings", Link.reactorCommand("configure"), "requestCapture",
                FormSectionBuilder.Position.Bottom);

        // keep the last selected tab open
        if (this.parameters.containsKey("_selected")) {
            // "_selected" carries the name of the tab that was open before a submit or refresh, so
            // the user stays on the same tab after the page reloads.
            fsb.setSelectedTab((String) this.parameters.get("_selected"));
        }

        // Option map for drop-downs: the key is the stored value and the entry is the label shown.
        // For example, "true" is stored when "Full" is picked. A new map is created before each
        // later option set.
        Map<String, String> values = new HashMap<>();

        // Headers are added in page order, and each header groups the fields added after it until
        // the next one.
        fsb.addHeader("Request Formatting");
        values.put("true", "Full");
        values.put("false", "Short");
        // The help text is written inline here and matches FULL_URL_INFO word for word.
        fsb.addDropDownSelector("request__show_full_url", "URL Format", "Format of the request URLs displayed by " +
                "FusionReactor. 'Full' shows the complete URL including the hostname and is useful for servers that " +
                "host multiple websites. 'Short' does not show the hostname.", values, urlFormat);


        //Obfuscation
        SelectField requestObfuscateEnable = fsb.addBooleanSelector("request__obfuscate__parameters", "Enable" +
                        " Transaction Data Obfuscation", "This setting will enable Data Obfuscation, which will " +
                        "obfuscate transaction data that is displayed to the screen.", "Obfuscate Transaction Data",
                "Display Transaction Data",
                obfuscation);
        // Any value of the system property, even an empty one, locks the selector. The selector
        // still shows the stored configuration value.
        requestObfuscateEnable.setDisabled(System.getProperty("fr.request.obfuscate.parameters") != null);

        //IP Obfuscation
        SelectField requestIPObfuscateEnable = fsb.addBooleanSelector("request__obfuscate__ip", "Enable IP Obfuscation"
                , "This setting will enable IP Data Obfuscation, which will obfuscate IP data that is displayed to " +
                        "the screen.", "Obfuscate IP Data",
                "Display IP Data", ipObfuscation);
        requestIPObfuscateEnable.setDisabled((System.getProperty("fr.request.obfuscate.ip") != null));

        //Card Obfuscation
        fsb.addBooleanSelector("request__cloud__cardobfuscation",
                "Enable " + "Credit Card Obfuscation", CARD_OBFUSCATION_INFO,
                "Enable", "Disable", cardObfuscation);

        TextField requestObfuscateParams = fsb.addTextField("request__obfuscate__variable", "Obfuscated Variable Names",
                OBFUSCATION_VARIABLE_LIST_INFO, obfuscationParameters);
        requestObfuscateParams.setDisabled((System.getProperty("fr.request.obfuscate.variable") != null));

        TextField requestObfuscateFile = fsb.addTextField("request__obfuscate__file", "Obfuscated Variable File",
                OBFUSCATION_FILE_INFO, obfuscationFile);
        requestObfuscateFile.setDisabled((System.getProperty("fr.request.obfuscate.file") != null));

        // Help text placed directly above the refresh button it describes.
        fsb.addDescriptionField(OBFUSCATION_REFRESH_BUTTON_INFO);
        ButtonField ctrl = fsb.addButtonField("reload.obfuscator", "Refresh Obfuscator File", null, getPageUrlId());
        ctrl.setEventFunction("submitFormStatic",
                new String[]{Link.reactorCommand("requestSettings", "&reload.obfuscator=true")});
        ctrl.setHideButtonLabel(true);

        // Shown only in the call that handled the reload parameter, and placed right under the
        // refresh button.
        if (obfuscationReload)
            fsb.addDescriptionField("The Obfuscator has been refreshed", "center");

        // Request header names to add to the summary view and the cloud data.
        TextField requestHeaderNameParams = fsb.addTextField("request__header__names",
                "Add Request Header Names to Summary View and Cloud", REQUEST_HEADER_NAME_LIST_INFO, requestHeaderNames);
        // Locked when either the request-specific property or the general showheaders property
        // parses as true. Boolean.parseBoolean ignores case and treats an absent property as
        // false, so "TRUE" locks the field but "yes" does not.
        requestHeaderNameParams.setDisabled(Boolean.parseBoolean(System.getProperty("fr.transactionsummary.showheaders" +
                ".request.disabled")) || Boolean.parseBoolean(System.getProperty("fr.transactionsummary.showheaders.disabled")));

        TextField responseHeaderNameParams = fsb.addTextField("response__header__names", "Add Response Header Names " +
                "to Summary View and Cloud", RESPONSE_HEADER_NAME_LIST_INFO, responseHeaderNames);
        // Mirrors the request header rule: the response-specific property or the shared
        // "fr.transactionsummary.showheaders.disabled" property locks this field.
        responseHeaderNameParams.setDisabled(Boolean.parseBoolean(System.getProperty("fr.transactionsummary" +
                ".showheaders.response.disabled")) || Boolean.parseBoolean(System.getProperty("fr.transactionsummary" +
                ".showheaders.disabled")));

        // Request logging group. Its drop-downs store "true" or "false" and show "Enabled" or
        // "Disabled".
        fsb.addHeader("Request Logging");
        values = new HashMap<>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");
        // request logging toggle
        fsb.addDropDownSelector("request__logfile__active", "Request Logging", REQUEST_LOGGING_INFO, values,
                requestLogging);

        // View size in KB, with "(KB)" passed to the field. The two checks below reject negative,
        // non-integer and zero values, e.g. "0" fails isNotZero.
        TextField tf = fsb.addNumberField("request__logfile__dumpsize", "View Size", VIEW_SIZE_INFO, logViewSize,
                "(KB)", true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        tf.addKnownValidation(IControl.Validation.isPositiveInteger);
        tf.addKnownValidation(IControl.Validation.isNotZero);

        // File size and count are offered only for the older logging setup. Their help text says a
        // server restart is needed for changes to take effect.
        if (!useNewLogging) {
            String logFileSize = this.configuration.getStringValue("request.logfile.size");
            String logFileCount = this.configuration.getStringValue("request.logfile.count");

            fsb.addNumberField("request__logfile__size", "File Size", LOG_SIZE_INFO, logFileSize, true, NumberField.NumberFieldType.POSITIVE_INTEGER);
            fsb.addNumberField("request__logfile__count", "File Count", LOG_COUNT_INFO, logFileCount, true,
                    NumberField.NumberFieldType.POSITIVE_INTEGER);
        }

        // A fresh Enabled/Disabled map is built for the user-agent toggle.
        values = new HashMap<>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");
        // user agent toggle
        fsb.addDropDownSelector("request__logfile__useragent", "Log User-Agent", REQUEST_USERAGENT_INFO, values,
                requestUserAgent);

        // request capture
        fsb.addHeader("Request Content Capture");
        // Capture modes are stored as OFF, REQUEST or ALL and shown with readable labels.
        values = new HashMap<>();
        values.put("OFF", "Disabled");
        values.put("REQUEST", "Requests Only");
        values.put("ALL", "Requests and Responses");
        fsb.addDropDownSelector("serializer__active", "Request Capture", REQUEST_CAPTURE_INFO, values,
                requestCapture);

        // request capture path
        tf = fsb.addTextField("serializer__path", "Capture Path", CAPTURE_PATH_INFO, capturePath);
        // The capture path must name a directory to pass validation.
        tf.addKnownValidation(IControl.Validation.isDirectory);

        // The warning styling is chosen because capture can fill the disk quickly.
        fsb.addDescriptionField(CAPTURE_DESCRIPTION, "center alert alert-warn");

        // Request history group: overall size, slow-request list size, and the slow threshold.
        fsb.addHeader("WebRequest History");

        // request history size
        fsb.addNumberField("request__history", "History Size", HISTORY_SIZE_INFO, String.valueOf(historySize), true,
                NumberField.NumberFieldType.POSITIVE_INTEGER);
        // Size of the slow-request lists, shown with SLOW_REQUEST_SIZE_INFO as help text.
        fsb.addNumberField("metrics__longest_queue_size", "Slow Request History Size", SLOW_REQUEST_SIZE_INFO,
                String.valueOf(slowHistorySize), true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        TextField slowMetricThresholdField = fsb.addNumberField("metrics__slow_threshold", "Slow Request Threshold",
                SLOW_THRESHOLD_INFO, String.valueOf(slowThreshold), true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        // Tags the threshold field with "seconds", the unit SLOW_THRESHOLD_INFO uses (a request
        // over 8 seconds counts as slow by default).
        slowMetricThresholdField.setSpecial("seconds");

        // Sub transaction code
        values = new HashMap<>();
        // Option keys are the strategy codes stored in "transit.sub_storage_method", and the
        // labels match the names used in TRANSACTION_STORAGE_INFO.
        values.put("SLOWEST", "Slowest X");
        values.put("SLOWER", "Slower Than X");
        values.put("FIRST", "First X");
        values.put("SUMMARY", "Summary Only");
        fsb.addDropDownSelector("transit__sub_storage_method", "Sub Storage Strategy", SUB_TRANSACTION_STORAGE_INFO
                , values, currentStrategy);

        // Per-type cap on sub transactions stored on each parent transaction.
        fsb.addNumberField("transaction__sub__flavor__limit", "Per Type Sub Transaction Limit",
                PER_FLAVOUR_SUB_TRANSACTION_STORAGE_LIMIT, subStorageLimit, true,
                NumberField.NumberFieldType.POSITIVE_INTEGER);
        // Overall cap on sub transactions per parent. This is the X in "First X" and "Slowest X"
        // in the strategy help text.
        fsb.addNumberField("transaction__sub__limit", "Sub Transaction Limit", SUB_TRANSACTION_STORAGE_LIMIT,
                totalSubStorageLimit, true,
                NumberField.NumberFieldType.POSITIVE_INTEGER);

        fsb.addDescriptionField(TRANSACTION_STORAGE_INFO);

        // Transaction history fields reuse the request history help texts (HISTORY_SIZE_INFO,
        // SLOW_REQUEST_SIZE_INFO, SLOW_THRESHOLD_INFO).
        fsb.addHeader("Transaction History");
        fsb.addNumberField("transaction__history__limit", "Transaction History Size", HISTORY_SIZE_INFO,
                String.valueOf(transactionHistoryLimit), true,
                NumberField.NumberFieldType.POSITIVE_INTEGER);
        fsb.addNumberField("transaction__history__slow__limit", "Slow Transaction History Size",
                SLOW_REQUEST_SIZE_INFO,
                String.valueOf(transactionSlowHistoryLimit), true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        // Returned as a TextField so its unit can be set on the next line, as was done for the
        // request threshold.
        final TextField slowThresholdField = fsb.addNumberField("transaction__history__slow__threshold",
                "Slow Transaction Threshold", SLOW_THRESHOLD_INFO,
                String.valueOf(transactionSlowThreshold), true, NumberField.NumberFieldType.POSITIVE_INTEGER);
        slowThresholdField.setSpecial("seconds");

        // Read here, just before use, and not with the other values at the top.
        final String currentProxy = this.configuration.getStringValue("request.layer7_header");
        fsb.addHeader("Proxy");
        values = new HashMap<>();
        values.put("Disabled", "Disabled");
        values.put("X-Forwarded-For", "X-Forwarded-For");
        values.put("True-Client-Ip", "True-Client-Ip");
        // Built directly so the isRequired check can be attached before it is added to the section
        // through getSection. The help text says a header name other than the listed options may
        // be typed in.
        final OptionsField proxyHeaderField = new OptionsField("request__layer7_header", "Proxy Header", values, currentProxy,
                REQUEST_PROXY_INFO);
        proxyHeaderField.addKnownValidation(IControl.Validation.isRequired);
        fsb.getSection().addField(proxyHeaderField);

        // This Enabled/Disabled map is built before the Stream Metrics header and serves its
        // toggle.
        values = new HashMap<>();
        values.put("true", "Enabled");
        values.put("false", "Disabled");

        fsb.addHeader("Stream Metrics");
        // stream metrics toggle
        fsb.addDropDownSelector("stream_metrics__active", "Stream Metrics", STREAM_METRICS_INFO, values,
                streamMetrics);

        // X-Frame-Options headers
        fsb.addHeader("X-Frame-Options");

        // LinkedHashMap keeps the options in insertion order: Disabled, DENY, SAMEORIGIN,
        // ALLOW-FROM. The same map backs both X-Frame fields.
        final Map<String, String> xFrameValues = new LinkedHashMap<>();
        xFrameValues.put("Disabled", "Disabled");
        xFrameValues.put("DENY", "DENY");
        xFrameValues.put("SAMEORIGIN", "SAMEORIGIN");
        xFrameValues.put("ALLOW-FROM", "ALLOW-FROM");

        final OptionsField xFrameSites = new OptionsField("request__xframeopts__hosted", "For hosted Websites & Apps",
                xFrameValues, xFrameForHostedContent, X_FRAME_OPTS_HOSTED_STIES_INFO);
        fsb.getSection().addField(xFrameSites);

        // Turns off sorting so the options keep the insertion order above.
        xFrameSites.setSort(false);
        final OptionsField xFrameReact = new OptionsField("request__xframeopts__frui", "For FusionReactor's UI",
                xFrameValues, xFrameForFusionReactor, X_FRAME_OPTS_FUSION_REACTOR_INFO);
        fsb.getSection().addField(xFrameReact);

        // Same as the hosted field: options stay in insertion order.
        xFrameReact.setSort(false);

        // Json capture related settings
        fsb.addHeader("Json Data");

        // The json interposer is enabled by default unless the fr.json.interposer.disabled system property has been
        // set. If the property is set, we do not want it to be overwritten by the value from the store or the default
        // configuration value; and we disable the toggle field so it cannot be edited via the UI.
        boolean calculatedJsonEnabled = true;
        // Examples: a property value of "true" shows Disabled and locks the toggle. A value such
        // as "false" or "TRUE" leaves it at Enabled and still locks it, because the match is exact
        // and case-sensitive. With no property, the stored value is shown and can be edited.
        final String jsonDisabledByProperty = System.getProperty("fr.json.interposer.disabled");
        if (jsonDisabledByProperty != null) {
            if (jsonDisabledByProperty.equals("true")) {
                calculatedJsonEnabled = false;
            }
        } else {
            calculatedJsonEnabled = jsonCaptureEnabled;
        }
        final SelectField enableJsonData = fsb.addBooleanSelector("request__jsondata__enabled",
                "Enable Json Data Capture",
                JSON_DATA_CAPTURE_ENABLED_INFO, "Enabled", "Disabled", calculatedJsonEnabled);

        // The lock depends only on whether the property exists, not on its value, so the stored
        // setting cannot be changed from the UI while it is set.
        enableJsonData.setDisabled(jsonDisabledByProperty != null);

        // If the fr.json.interposer.limit system property has been set with a positive integer, we do not want it to
        // be overwritten by the value from the store or the default configuration value; and we show the field but
        // disable it. It will show the in-use value but cannot be edited via the UI.
        int calculatedJsonLimit;
        // Integer.getInteger gives null when the property is absent or is not a valid integer.
        // Examples: 4096 is shown and locked; 0, -5 or "abc" fall back to the stored limit and the
        // field stays editable.
        final Integer jsonLimitProp = Integer.getInteger("fr.json.interposer.limit");
        if (jsonLimitProp != null && jsonLimitProp > 0) {
            calculatedJsonLimit = jsonLimitProp;
        } else {
            calculatedJsonLimit = jsonCaptureLimit;
        }

        // The limit is shown as its decimal text, e.g. 65536 becomes "65536".
        final NumberField jsonDataTruncationLimit = new NumberField("request__jsondata__limit", "Json Data " +
                "Truncation Limit", String.valueOf(calculatedJsonLimit), "",
                JSON_DATA_CAPTURE_LIMIT_INFO, NumberField.NumberFieldType.POSITIVE_INTEGER);
        // The limit cannot be left empty or set to zero.
        jsonDataTruncationLimit.addKnownValidation(IControl.Validation.isRequired);
        jsonDataTruncationLimit.addKnownValidation(IControl.Validation.isNotZero);
        jsonDataTruncationLimit.setSpecial("bytes");
        // Uses the same test that chose the shown value, so the field is locked exactly when it
        // shows the property value.
        jsonDataTruncationLimit.setDisabled(jsonLimitProp != null && jsonLimitProp > 0);
        fsb.getSection().addField(jsonDataTruncationLimit);

        // The smile decoder is enabled by default unless the fr.json.interposer.disabled system property has been
        // set. If the property is set, we do not want it to be overwritten by the value from the store or the default
        // configuration value.
        boolean calculatedSmileEnabled = true;
        // Same outcomes as the capture toggle: "true" gives false, any other value gives true, and
        // an absent property gives the stored flag.
        if (jsonDisabledByProperty != null) {
            if (jsonDisabledByProperty.equals("true")) {
                calculatedSmileEnabled = false;
            }
        } else {
            calculatedSmileEnabled = jsonSmileDecodingEnabled;
        }
        final SelectField smileDecodingSelect = fsb.addBooleanSelector("request__jsondata__smileenabled", "Enable " +
                "Smile" + " Decoding", JSON_DATA_SMILE_DECODING_ENABLED_INFO, "Enabled", "Disabled",
                calculatedSmileEnabled);

        // Locked whenever the property exists, as the capture toggle is, because the value shown
        // then comes from the property and not from the store.
        smileDecodingSelect.setDisabled(jsonDisabledByProperty != null);

        // No system property is checked for the smile limit, so it always shows the stored value
        // and stays editable.
        final NumberField smileDecodingLimit = new NumberField("request__jsondata__smilelimit", "Smile Decoding " +
                "Limit", String.valueOf(jsonSmileDecodingLimit), "",
                JSON_DATA_SMILE_DECODING_LIMIT_INFO, NumberField.NumberFieldType.POSITIVE_INTEGER);
        // Same checks as the truncation limit: it must be present and not zero.
        smileDecodingLimit.addKnownValidation(IControl.Validation.isRequired);
        smileDecodingLimit.addKnownValidation(IControl.Validation.isNotZero);
        smileDecodingLimit.setSpecial("bytes");
        fsb.getSection().addField(smileDecodingLimit);

        // Must stay the last step: the page is serialized only here, so any field added after this
        // call would not appear on the page.
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * Bind method for the configuration reference, following the bind plus field-name pattern used
     * by the Felix SCR annotations.
     */
    protected void bindConfiguration(final IConfiguration config) {
        this.configuration = config;
    }

    protected void unbindConfiguration(final IConfiguration config) {
        // Clears the field only when the service being removed is the one held. If a replacement
        // was bound before the old one was unbound, the replacement survives.
        if (this.configuration == config) {
            this.configuration = null;
        }
    }

    protected void bindObfuscator(final IObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    protected void unbindObfuscator(final IObfuscator obfuscator) {
        // Same identity check as unbindConfiguration, so an unbind for an older service does not
        // clear a newer one.
        if (this.obfuscator == obfuscator) {
            this.obfuscator = null;
        }
    }

    /**
     * Stores the event service used for the reload post.
     */
    protected void bindEa(EventAdmin ea) {
        this.ea = ea;
    }

    protected void unbindEa(EventAdmin ea) {
        // Clears the event service only when it is the instance currently held.
        if (this.ea == ea) {
            this.ea = null;
        }
    }

    private static final String FULL_URL_INFO = "Format of the request URLs displayed by FusionReactor. 'Full' shows " +
            "the complete URL including the hostname and is useful for servers that host multiple websites. 'Short' " +
            "does not show the hostname.";

    //logging info
    private static final String REQUEST_LOGGING_INFO = "When enabled, log messages will be written whenever a " +
            "request is started or finished.";
    /**
     * Help text for the user-agent toggle.
     */
    private static final String REQUEST_USERAGENT_INFO = "When enabled, log messages will contain the user-agent " +
            "header.";
    /**
     * Help text for the View Size field, which also sets the "(KB)" unit.
     */
    private static final String VIEW_SIZE_INFO = "The number of KB of log file which will be shown when you select " +
            "the request Log option from the table of contents.";
    /**
     * Help text for the file size field, which is shown only when "loggers.new" is false.
     */
    private static final String LOG_SIZE_INFO = "The size in KB of each of the rotated log files used by FusionReactor." +
            " You must restart the server after changing this value.";
    private static final String LOG_COUNT_INFO = "The number of rotated log files used by FusionReactor. You must " +
            "restart the server after changing this value.";

    /**
     * Help text for the capture mode drop-down: the Requests Only and Requests and Responses
     * options match "optionally their responses".
     */
    private static final String REQUEST_CAPTURE_INFO = "When enabled, the contents of requests being made to the " +
            "server and optionally their responses will be completely recorded. " +
            "These can then be analyzed or replayed at a later time.";

    private static final String CAPTURE_PATH_INFO = "This is the directory in which captured requests will be " +
            "stored.";

    /**
     * HTML help text shown with warning styling under the capture path field.
     */
    private static final String CAPTURE_DESCRIPTION = "<b>WARNING:</b> Turning on request Content Capture will " +
            "create multiple XML files for every request run on a server. " +
            "This may use very large quantities of disk space quickly. Please be careful when enabling this feature " +
            "and do not leave it enabled if you are not monitoring it.";
    /**
     * Used for both the request and the transaction history size fields.
     */
    private static final String HISTORY_SIZE_INFO = "The number of requests FusionReactor keeps in memory. This " +
            "does not effect the size of the request logfile.";
    /**
     * Public help text for the sub storage strategy drop-down.
     */
    public static final String SUB_TRANSACTION_STORAGE_INFO = "This will determine how the sub transactions are " +
            "stored on their parent.";

    /**
     * Public help text for the per-type limit field.
     */
    public static final String PER_FLAVOUR_SUB_TRANSACTION_STORAGE_LIMIT = "This is the maximum number of a single " +
            "type of transaction to be stored on each parent transaction.";
    public static final String SUB_TRANSACTION_STORAGE_LIMIT = "This is the total number of sub transaction stored " +
            "on each parent.";
    /**
     * Shared by the slow request and slow transaction history size fields. The stated default of
     * 100 is only text and is not enforced here.
     */
    private static final String SLOW_REQUEST_SIZE_INFO = "This is the number of requests which will be shown on " +
            "the Longest Requests, Slow Requests and Highest Memory Request pages. The default is 100 requests.";
    /**
     * Shared by both threshold fields, which are tagged "seconds" to match this text.
     */
    private static final String SLOW_THRESHOLD_INFO = "Once a request has run for longer than specified here, " +
            "it is considered a slow running request. By default any request over 8 seconds is considered slow.";

    private static final String STREAM_METRICS_INFO = "If enabled, FusionReactor will track statistics about " +
            "how long it took to get the response back to the client.";

    /**
     * Help text for the hosted-content X-Frame field. The four option keys in xFrameValues match
     * the choices named here.
     */
    private static final String X_FRAME_OPTS_HOSTED_STIES_INFO = "Left disabled, \"X-Frame-Options\" will not be " +
            "added to any of the response headers for content hosted on this server. For your hosted content you " +
            "may add one of the following X-Frame types: \"DENY\", \"SAMEORIGIN\" or \"ALLOW-FROM " +
            "https://www.example.com\". Please note that some web browsers ignore \"X-Frame-Options\" and that this " +
            "field will not affect the headers of FusionReactor's UI";

    private static final String X_FRAME_OPTS_FUSION_REACTOR_INFO = "Left disabled, \"X-Frame-Options\" will not be " +
            "added to any of the response headers for FusionReactor's UI. You may enter: \"DENY\", \"SAMEORIGIN\" or " +
            "\"ALLOW-FROM https://www.example.com\". Please note that some web browsers ignore \"X-Frame-Options\". " +
            "This field will not affect the headers of your hosted content.";

    /**
     * Help text for the capture toggle, which may be locked by "fr.json.interposer.disabled".
     */
    private static final String JSON_DATA_CAPTURE_ENABLED_INFO = "When set to Enabled, application/json and " +
            "application/smile content sent as part of a WebRequest or HttpClient transaction will be recorded and " +
            "stored on the transaction.";

    /**
     * The limit applies separately to each request body and each response body.
     */
    private static final String JSON_DATA_CAPTURE_LIMIT_INFO = "This setting controls the max number of bytes to be" +
            " captured as Json Data per request (as input data) and response (as output data). This limit is bytes " +
            "per request and per response.";

    private static final String JSON_DATA_SMILE_DECODING_ENABLED_INFO = "When set to Enabled, Smile-encoded JSON " +
            "will be decoded before being stored on a transaction.";

    /**
     * Describes an all-or-nothing rule: a smile body over the limit is stored without any
     * decoding.
     */
    private static final String JSON_DATA_SMILE_DECODING_LIMIT_INFO = "Specifies the maximum number of bytes at " +
            "which Smile decoding will take place. If the Smile-encoded bytes exceed this limit, none of the Smile " +
            "body is decoded before being stored on the transaction.";

    /**
     * HTML help text for the proxy header field, which must not be left empty.
     */
    private static final String REQUEST_PROXY_INFO = "Name of the HTTP header field for identifying the " +
            "originating IP address of a client connecting to a web server through an HTTP proxy or load balancer. " +
            "<br/><br/>This field should only be set if you use a HTTP Proxy or loadbalancer that correctly sets the" +
            " header to the originating IP address. <br/><br/> Select an option from the dropdown or enter an " +
            "alternative header name by typing directly into the box.";

    private static final String OBFUSCATION_ENABLE_INFO = "This setting will enable Data Obfuscation, which will " +
            "obfuscate transaction data that is displayed to the screen.";
    private static final String OBFUSCATION_IP_ENABLE_INFO = "This setting will enable IP Data Obfuscation, which " +
            "will obfuscate IP data that is displayed to the screen.";
    /**
     * HTML help text: the list accepts "," or ";" separators and trims spaces around each name.
     */
    private static final String OBFUSCATION_VARIABLE_LIST_INFO = "The variables that will be obfuscated when " +
            "obfuscation is enabled." +
            "<br>" + "Variables are separated using either \",\" or \";\". Whitespaces at the start and end of each " +
            "parameter are ignored.";
    /**
     * Asks for an absolute path to a text file with one name per line.
     */
    private static final String OBFUSCATION_FILE_INFO = "Additional variables for obfuscation can be loaded from " +
            "file. This expects a text file with one variable name per line," +
            " whitespaces in front and behind variable names are ignored." + "<br><br> Provide the full path to the " +
            "file, relative paths are not supported.";
    /**
     * Help text placed above the refresh button, whose click posts the reload event.
     */
    private static final String OBFUSCATION_REFRESH_BUTTON_INFO = "The button below reloads all the obfuscation " +
            "values from both the obfuscation variable names list and the obfuscation file." +
            " If the file has been changed you can press this button to apply those changes to Fusion Reactor " +
            "without having to alter the settings to apply those changes.";
    /**
     * Help text for the card selector. That selector is not locked by any system property here.
     */
    private static final String CARD_OBFUSCATION_INFO = "This setting will attempt to identify credit card numbers " +
            "and obfuscate them where possible, in the data displayed on the FusionReactor UI, and sent to the Cloud." +
            " " +
            "This setting is automatically enabled when transaction obfuscation is enabled and the variable names " +
            "field is empty. These headers will also be sent to cloud.";

    /**
     * Help text for the request header field, which may be locked by system properties.
     */
    private static final String REQUEST_HEADER_NAME_LIST_INFO = "The transaction request header names which will be " +
            "added," +
            " along with their values, to the transaction's URL block." +
            " Header names are separated using either \",\" or \";\". Whitespaces at the start and end of each header " +
            "name are ignored." +
            " Header names are case sensitive.";

    /**
     * Same format rules as the request list, and it adds that these headers are sent to the cloud.
     */
    private static final String RESPONSE_HEADER_NAME_LIST_INFO = "The transaction response header names which will be" +
            " added," +
            " along with their values, to the transaction's URL block." +
            " Header names are separated using either \",\" or \";\". Whitespaces at the start and end of each header " +
            "name are ignored." +
            " Header names are case sensitive. These headers will also be sent to cloud.";
}
