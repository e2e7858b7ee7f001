/*
 * Checks the crash protection restrictions page. One test stores a single rule through
 * applyChanges and reads the table's row back. The others check how the add form is prefilled from
 * an id that is a URL, a transaction id, or plain text. prefill joins the three form values that
 * matter so each case can be compared with one string.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.guard.cp;

import static org.junit.Assert.assertEquals;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.launcher.TransitRegistry;
import com.valbevan.fusionreactor.plugin.ui.TestHost;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.FormJson;
import com.valbevan.fusionreactor.plugin.ui.internal.pages.requests.TransitJson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CrashProtectionRestrictionsTest
{
    /**
     * Form fields write the configuration's dots as "__" and the rule index as "id".
     */
    private static final String FIELD = "crashprotection__pagelist__id__";

    /** The request text, host name and parameters choices of the form. */
    private static String prefill(String page)
    {
        // The result is the request text, the prepend_hostname value and the append_parameters
        // value, separated by spaces.
        return FormJson.field(page, FIELD + "string").get("value") + " " + FormJson.field(page, FIELD + "prepend_hostname").get("value")
            + " " + FormJson.field(page, FIELD + "append_parameters").get("value");
    }

    @Test
    public void theTableShowsTheRulesWithTheirProtectionAndStatistics() throws Exception
    {
        IConfiguration conf = TestHost.launcher().service(IConfiguration.class);
        Map<String, String> rule = new HashMap<>();
        rule.put("crashprotection.pagelist.0.string", "/cp/slow.cfm");
        rule.put("crashprotection.pagelist.0.regex", "false");
        rule.put("crashprotection.pagelist.0.prepend_hostname", "false");
        rule.put("crashprotection.pagelist.0.append_parameters", "false");
        rule.put("crashprotection.pagelist.0.scope", "TIMEOUT");
        rule.put("crashprotection.pagelist.0.track_stats", "false");
        rule.put("crashprotection.pagelist.count", "1");
        // All keys go in one applyChanges call, including count 1, so the rule at index 0 is
        // counted.
        conf.applyChanges(rule);
        try
        {
            String page = TestHost.launcher().call("cpRestrictions", "manager");
            // The columns show the text, three "No" flags, the scope "TIMEOUT" as "Timeout", and
            // track_stats false as "Excluded".
            assertEquals(Arrays.asList(Arrays.asList("/cp/slow.cfm", "No", "No", "No", "Timeout", "Excluded")),
                TransitJson.rows(TransitJson.section(page, "cpRestrictions_table")));
        }
        finally
        {
            for (String key : rule.keySet())
                rule.put(key, "__DELETE__");
            rule.put("crashprotection.pagelist.count", "0");
            conf.applyChanges(rule);
        }
    }

    @Test
    public void addIsPrefilledFromAUrl() throws Exception
    {
        String page = TestHost.launcher().call("cpRestrictions", "manager", "cmd", "add", "id", "http://shop.example/cp/cart.cfm?item=3");
        // The scheme and host are dropped. The query stays in the text, so append_parameters is
        // true and prepend_hostname is false.
        assertEquals("/cp/cart.cfm?item=3 false true", prefill(page));
    }

    @Test
    public void addWithBackupIsPrefilledFromTheTransactionsUrl() throws Exception
    {
        TransitRegistry transit = TransitJson.transit();
        // A finished transaction gives the page a URL to look up by the transaction's id.
        BaseTransaction txn = transit.start("CPRestrictionsTest", "GET /cp/report", "http://127.0.0.1/cp/report", null, null);
        transit.finish(txn, 200);
        // With "_backup" present, the id is read as a transaction id.
        String page = TestHost.launcher().call("cpRestrictions", "manager", "cmd", "add", "id", String.valueOf(txn.getTransactionId()), "_backup", "");
        assertEquals("/cp/report false false", prefill(page));
    }

    @Test
    public void addWithBackupFallsBackToTheTextOfAnIdThatIsNoNumber() throws Exception
    {
        String page = TestHost.launcher().call("cpRestrictions", "manager", "cmd", "add", "id", "/cp/typed.cfm", "_backup", "");
        // "/cp/typed.cfm" is not a number, so it is used as the request text as it stands.
        assertEquals("/cp/typed.cfm false false", prefill(page));
    }
}
