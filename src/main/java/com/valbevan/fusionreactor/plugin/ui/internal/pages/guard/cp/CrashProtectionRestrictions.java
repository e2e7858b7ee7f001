/*
 * Defines the admin page for Crash Protection request rules, stored under
 * "crashprotection.pagelist.", adding a protection scope and a statistics-tracking flag to the
 * host, params and regex columns that FormTableImpl supplies. startUp runs first: it reads the
 * meaning setting into cpMeaningIsProtect, and for a cmd=add request it can pre-build an
 * ExclusionConfiguration from a passed URL or from a transaction ID. That stored state then drives
 * getFormFields, and the meaning flag picks which headers, widths, row cells and form fields are
 * used. In protect mode the statistics choice is a hidden field fixed to "true"; in exclude mode
 * it is a visible select with its own table column.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.DescriptionField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.HiddenField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.formtable.FormTableImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.FormTableHelper;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CrashProtectionRestrictions extends FormTableImpl {

    /**
     * Info for protection type field
     */
    private static final String EXCLUDE_INFO = "This option lets you decide if a page should be restricted from timeout protection or all protection.";

    /**
     * Info for stats type field
     */
    private static final String STATS_INFO = "If you are excluding a request from Protection because you know it" + " will run for a long time, you can also exclude it from the general server " + "statistics.";

    /**
     * Description text displayed in the form
     */
    private static final String FORM_INFO = "These restrictions control which requests FusionReactor will protect. "
            + "You can change the behavior of the rules (Ignore or Protect) on the <a " + "href='" + Link.reactorCommand("cpSettings",
            "&__selected=Protection+Restrictions") + "'>Settings</a> page. " + "To protect or ignore requests of a certain type, simply add a " + "pattern that matches the request name. Please Note: You can use Regular " + "Expressions as your filter rule. ";

    /**
     * Suffixes for the per-rule keys and form fields; for rule 2 the keys are
     * "crashprotection.pagelist.2.scope" and "crashprotection.pagelist.2.track_stats".
     */
    private static final String SCOPE = "scope";
    private static final String TRACK_STATS = "track_stats";

    /**
     * Table headers.
     */
    private static final String[] PROTECT_HEADERS = { "Request", "Host", "Params", "RegEx", "Protection Type", ""
    };

    /**
     * Initial Table headers widths.
     */
    private static final double[] PROTECT_WIDTHS = { 40, 10, 10, 10, 10, 20
    };

    /**
     * Table headers.
     */
    private static final String[] EXCLUDE_HEADERS = { "Request", "Host", "Params", "RegEx", "Exclude From", "Statistics", ""
    };

    /**
     * Initial Table headers widths.
     */
    private static final double[] EXCLUDE_WIDTHS = { 30, 10, 10, 10, 10, 10, 20
    };

    /**
     * Whether or not the Crash Protection Meaning setting is "Protect"
     */
    private boolean cpMeaningIsProtect;

    /**
     * Pre-filled rule values for an add request, built in startUp and reset to null in shutdown;
     * while null, getFormFields uses the base class fields.
     */
    private ExclusionConfiguration exclusionConfiguration = null;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    /**
     * Used only to look up a transaction by numeric ID when an add request carries "_backup".
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITransit transit;

    /**
     * Receives a message each time a passed URL cannot be parsed and the plain fallback values are
     * used.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService logger;

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    @Override
    public void startUp() {
        // grab the Crash Protection Meaning setting from configuration
        cpMeaningIsProtect = configuration.getStringValue(getConfigPrefix() + "meaning", "EXCLUDE").equals("INCLUDE");

        // if we have been told to add, we need to check if we have passed in parameters
        final String cmd = (String) parameters.get("cmd");
        // Only an add command is handled; any other request leaves exclusionConfiguration as it
        // is.
        if (cmd != null && cmd.equalsIgnoreCase("add")) {
            // we grab url from id as from the transaction details we pass the url
            final String url = (String) parameters.get("id");
            // The "id" is removed so that getFormTitle and getFormSubmitButtonLabel, which test
            // for it, use add wording when called afterwards.
            parameters.remove("id");
            if (url == null) {
                // if nothing passed it, do nothing
                return;
            }
            // With "_backup", the passed value is read as a transaction ID rather than a URL.
            if (parameters.containsKey("_backup")) {
                // from the backup (transaction details) we change the url to the transaction id, so we can get details of the transaction
                try {
                    // A non-numeric value throws NumberFormatException and goes to the fallback
                    // below.
                    long id = Long.parseLong(url);
                    BaseTransaction transaction = transit.getTransaction(id);
                    // if we have found the transaction pull the details from it
                    if (transaction != null) {
                        // The request URL is rebuilt as script name plus "?" plus query string,
                        // for example "/app/page.cfm" and "a=1" become "/app/page.cfm?a=1".
                        final String urlOrScriptName = transaction.getProperty("UrlOrScriptName").toString();
                        final String queryString = transaction.getProperty("QueryString").toString();
                        // If no transaction is found for the ID, exclusionConfiguration stays as
                        // it was and the form shows base fields.
                        exclusionConfiguration = ExclusionConfiguration.getExclusionConfiguration(
                                urlOrScriptName + "?" + queryString, getConfiguration());
                    }
                    // we catch Number format exception and BaseTransaction.PathException as if we get either we have not found the id passed in
                }
                catch (NumberFormatException nfe) {
                    // we catch exception the pass the url given to us into the fields (fall back to form fields populate with url)
                    logger.log("Couldn't create Exclusion URL from " + url + ", smart exclusion config is using fallback mode.");
                    // Fallback: the raw value is used as the URL, with host and parameter matching
                    // turned off.
                    exclusionConfiguration = new ExclusionConfiguration();
                    exclusionConfiguration.useHostname = false;
                    exclusionConfiguration.useParams = false;
                    exclusionConfiguration.url = url;
                }
                catch (BaseTransaction.PathException e) {
                    // we catch exception the pass the url given to us into the fields (fall back to form fields populate with url)
                    logger.log("Couldn't create Exclusion URL from " + url + ", smart exclusion config is using fallback mode.");
                    // Same fallback as the number case, taken when reading the transaction's
                    // properties fails.
                    exclusionConfiguration = new ExclusionConfiguration();
                    exclusionConfiguration.useHostname = false;
                    exclusionConfiguration.useParams = false;
                    exclusionConfiguration.url = url;
                }
                catch (MalformedURLException e) {
                    // we catch exception the pass the url given to us into the fields (fall back to form fields populate with url)
                    logger.log("Couldn't create Exclusion URL from " + url + ", smart exclusion config is using fallback mode.");
                    // Same fallback, taken when the rebuilt URL cannot be parsed.
                    exclusionConfiguration = new ExclusionConfiguration();
                    exclusionConfiguration.useHostname = false;
                    exclusionConfiguration.useParams = false;
                    exclusionConfiguration.url = url;
                }
            }
            else {
                // pass the url to fill the fields
                try {
                    // Without "_backup" the value is treated directly as a URL and parsed into
                    // host, URL and parameter settings.
                    exclusionConfiguration = ExclusionConfiguration.getExclusionConfiguration(url,
                            getConfiguration());
                }
                catch (MalformedURLException e) {
                    // we catch exception the pass the url given to us into the fields (fall back to form fields populate with url)
                    logger.log("Couldn't create Exclusion URL from " + url + ", smart exclusion config is using fallback mode.");
                    // The URL could not be parsed, so the raw text fills the URL field with host
                    // and parameter matching off.
                    exclusionConfiguration = new ExclusionConfiguration();
                    exclusionConfiguration.useHostname = false;
                    exclusionConfiguration.useParams = false;
                    exclusionConfiguration.url = url;
                }
            }
        }
    }

    @Override
    protected void shutdown() {
        // Drops the pre-filled values so a later visit to the page starts again from the base
        // form.
        exclusionConfiguration = null;
    }

    @Override
    public String[] getTableHeaders() {
        return cpMeaningIsProtect
                ? PROTECT_HEADERS
                : EXCLUDE_HEADERS;
    }

    @Override
    public double[] getTableWidths() {
        return cpMeaningIsProtect
                ? PROTECT_WIDTHS
                : EXCLUDE_WIDTHS;
    }

    @Override
    public List<Row> getTableRows() {
        // Relies on the base rows covering indexes 0 to count-1 in order, since row i is fetched
        // by position and extra cells are appended to it.
        List<Row> rows = super.getTableRows();
        for (int i = 0; i < configuration.getIntValue(getConfigCountString(), 0); i++) {
            // A missing scope defaults to "ALL"; any stored value other than exactly "ALL" is
            // shown as "Timeout".
            final String scope =
                    configuration.getStringValue(getConfigPrefix() + i + '.' + SCOPE, "ALL").equals("ALL")
                            ? "All"
                            : "Timeout";
            // A missing flag defaults to "true" and shows "Tracked"; any other value shows
            // "Excluded".
            final String stats =
                    configuration.getStringValue(getConfigPrefix() + i + '.' + TRACK_STATS, "true").equals("true")
                            ? "Tracked"
                            : "Excluded";
            Row row = rows.get(i);
            row.addCell(new Cell(scope));
            // The statistics cell is added only in exclude mode, keeping the cell count equal to
            // the header count for each mode.
            if (!cpMeaningIsProtect) {
                row.addCell(new Cell(stats));
            }
        }
        return rows;
    }

    @Override
    public List<IField> getFormFields(String idPlaceholder) {
        List<IField> fields;
        // Without pre-filled values the base fields load either the edited rule or empty defaults.
        if (exclusionConfiguration == null) {
            fields = super.getFormFields(idPlaceholder);
        }
        else {
            final String url = exclusionConfiguration.url;
            final String hostname = String.valueOf(exclusionConfiguration.useHostname);
            final String useParameters = String.valueOf(exclusionConfiguration.useParams);

            // The helper builds the same restriction fields but seeds them with the URL and the
            // host and parameter flags taken from startUp.
            fields = FormTableHelper.generateRestrictionsFormFields(getConfigPrefix(), null, idPlaceholder, url, hostname, useParameters, getConfiguration());
        }

        String exclude = "TIMEOUT";
        String trackStats = "true";
        // Turns dots into double underscores for field names, so "crashprotection.pagelist."
        // becomes "crashprotection__pagelist__".
        String formPrefix = getConfigPrefix().replaceAll("\\.", "__");

        // In add mode the defaults are Timeout scope with statistics tracked; when editing, the
        // stored values are used, or "" if a key is missing.
        if (!isAdd()) {
            exclude = configuration.getStringValue(getConfigPrefix() + getCurrentItemId() + '.' + SCOPE, "");
            trackStats = configuration.getStringValue(getConfigPrefix() + getCurrentItemId() + '.' + TRACK_STATS, "");
        }

        Map<String, String> values = new HashMap<>();
        values.put("TIMEOUT", "Timeout Protection");
        values.put("ALL", "All Protection");

        // Each insert goes at size()-1, so the base list's last field stays last; [A, Z] becomes
        // [A, scope, track_stats, description, Z].
        if (cpMeaningIsProtect) {
            fields.add(fields.size() - 1, new SelectField(formPrefix + idPlaceholder + "__" + SCOPE,
                    "Protection Type", values, exclude, EXCLUDE_INFO));

            // Protect mode offers no statistics choice, so the submitted value is always "true".
            fields.add(fields.size() - 1, new HiddenField(formPrefix + idPlaceholder + "__" + TRACK_STATS,
                    "true"));
        }
        else {
            fields.add(fields.size() - 1, new SelectField(formPrefix + idPlaceholder + "__" + SCOPE,
                    "Protection Type", values, exclude, EXCLUDE_INFO));

            // A new map is needed because the scope select above was given the first map.
            values = new HashMap<>();
            values.put("true", "Track Statistics");
            values.put("false", "Exclude from Statistics");
            fields.add(fields.size() - 1, new SelectField(formPrefix + idPlaceholder + "__" + TRACK_STATS,
                    "Statistics", values, trackStats, STATS_INFO));
        }

        // The description goes in last, just before the base list's final field.
        fields.add(fields.size() - 1, new DescriptionField("two_id", FORM_INFO, " center"));
        return fields;
    }

    @Override
    public List<String> getDeleteParameters(String idPlaceholder) {
        List<String> params = super.getDeleteParameters(idPlaceholder);
        // Uses the same double-underscore prefix as getFormFields, so the scope and track_stats
        // fields are cleared along with the base fields.
        String formPrefix = getConfigPrefix().replaceAll("\\.", "__");

        params.add(formPrefix + idPlaceholder + "__" + SCOPE);
        params.add(formPrefix + idPlaceholder + "__" + TRACK_STATS);
        return params;
    }

    @Override
    public String getPageTitle() {
        return "Crash Protection - Restrictions";
    }

    @Override
    public String getPageId() {
        return "cpRestrictions";
    }

    public String getPageParent() {
        return "Crash Protection - Protection";
    }

    @Override
    public String getPageParentId() {
        return "crashprotection";
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getFormTitle() {
        // This reads the "id" parameter after startUp, so an add request that came with an id
        // still shows "New".
        return parameters.containsKey("id")
                ? "Edit Protection Restriction"
                : "New Protection Restriction";
    }

    @Override
    public String getFormSubmitButtonLabel() {
        return parameters.containsKey("id")
                ? "Save Restriction"
                : "Add Restriction";
    }

    @Override
    public String getTableTitle() {
        // The count has no default here; the "s" is added only above 1, and the verb follows the
        // meaning flag read in startUp.
        int count = configuration.getIntValue(getConfigCountString());
        return "Existing Protection Restriction" + (count > 1 ? "s" : "") + " - " + (cpMeaningIsProtect ? "Protect " : "Ignore ") + "requests that match these rules.";
    }

    @Override
    public String getConfigCountString() {
        return "crashprotection.pagelist.count";
    }

    @Override
    public String getEmptyMessage() {
        return "There are currently no restrictions defined";
    }

    @Override
    public String getConfigPrefix() {
        return "crashprotection.pagelist.";
    }

    @Override
    public void customizeFormButton(IControl submitButton) {
        // The argument matches the form prefix built in getFormFields followed by "id__".
        submitButton.setBefore("validateURL", new String[] { "crashprotection__pagelist__id__" });
    }

    /**
     * Stores the configuration service supplied by the component runtime.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Each unbind clears its field only if it still holds the instance being unbound, so a
        // replacement bound earlier is kept.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    /**
     * Stores the transaction service used to resolve IDs in startUp.
     */
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
        }
    }

    /**
     * Stores the logger used to report the fallback paths in startUp.
     */
    protected void bindLogger(IFusionLoggerService logger) {
        this.logger = logger;
    }

    protected void unbindLogger(IFusionLoggerService service) {
        if (this.logger == service) {
            this.logger = null;
        }
    }
}
