/*
 * Shows one transactions page in two modes chosen by the "mode" request parameter. Slow mode, the
 * default, lists running transactions whose duration reaches the configured slow threshold, newest
 * first, plus finished transactions. Longest mode hides the running table and sorts by runtime.
 * Running transactions come from an ITransit query, and finished ones from metro series whose ids
 * match getMetroSeriesId. Both lists pass through the inherited filterTransactions before sorting.
 * The IMetro is fetched lazily from the metro service and cached, and titles, ordering, scripts
 * and the clear-history control all follow the same isSlow decision.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.transit.TransitPageImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.BaseTransactionDateComparator;
import com.valbevan.fusionreactor.plugin.ui.helpers.BaseTransactionRuntimeComparator;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
public class SlowLongTransactions extends TransitPageImpl {
    
    /**
     * Values of the "mode" request parameter. Only LONGEST actually switches the page out of slow
     * mode.
     */
    private static final String SLOW = "slow";
    private static final String LONGEST = "longest";
    private static final String MODE = "mode";
    
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private ITransit transit;
    
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private IConfiguration configuration;
    
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private IMetroService metroService;
    
    /**
     * Filled lazily by getMetro on first use and reused for later requests.
     */
    private IMetro metro;
    
    
    @Override
    protected ITransit getTransit() {
        return transit;
    }
    
    @Override
    protected IMetro getMetro() {
        // The metro instance is fetched from the service only once; later calls return the cached
        // instance.
        if(metro == null){
            this.metro = metroService.service();
        }
        return metro;
    }
    
    @Override
    protected IProfiler getProfiler() {
        // The page uses no profiler, debug thread or debug features, so these hooks return null.
        return null;
    }
    
    @Override
    protected IJvmtiThreadStatus getDebugThread() {
        return null;
    }
    
    @Override
    public boolean showApplicationFilters() {
        return true;
    }
    
    private boolean isSlow() {
        String mode = (String) this.parameters.get(MODE);
        // Any mode other than "longest" counts as slow. A missing mode (null) gives true, "slow"
        // gives true, an unknown value like "foo" gives true, and only "longest" gives false. The
        // first check is already covered by the second.
        return SLOW.equals(mode) || !LONGEST.equals(mode);
    }
    
    protected String getSlowOrLongTitlePart() {
        return isSlow() ? "Slow" : "Longest";
    }
    
    @Override
    public String getRunningRequestTableTitle() {
        return getSlowOrLongTitlePart() + " Running Transactions: " + TransitHelper.flavorForDisplay(getRequestFlavor());
    }
    
    @Override
    public String getFinishedRequestTableTitle() {
        // In longest mode the finished table has no title, so null is returned.
        if (!isSlow()) {
            return null;
        }
        return getSlowOrLongTitlePart() + " Finished Transactions: " + TransitHelper.flavorForDisplay(getRequestFlavor());
    }
    
    @Override
    public String getPageTitle() {
        return getSlowOrLongTitlePart() + " Transactions: " + TransitHelper.flavorForDisplay(getRequestFlavor());
    }
    
    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }
    
    
    @Override
    protected String getPageUrlId() {
        return "slowLong";
    }
    
    @Override
    public boolean showFinishedRequestTable() {
        return true;
    }
    
    @Override
    public boolean showRunningRequestTable() {
        // The running table appears only in slow mode, while the finished table is always shown.
        return isSlow();
    }
    
    @Override
    protected String getMetroSeriesId() {
        // For a flavor F this yields "/transit/txntracker/F/slow" in slow mode or
        // "/transit/txntracker/F/slowest" in longest mode. The id is later compiled as a regex and
        // is also used as the clear-history target.
        return "/transit/txntracker/" + getRequestFlavor() + "/" + (isSlow() ? "slow" : "slowest");
    }
    
    @Override
    public List<BaseTransaction> getRunningRequests() {
        List<BaseTransaction> transactions = new ArrayList<>();
    
        ITransit transit = getTransit();
        // With no transit bound, an empty list is returned instead of querying.
        if (transit == null) {
            return transactions;
        }
    
        transactions = transit.query(getRequestFlavor(), getQueryFlags());
    
        // A null query result is replaced with an empty list so callers can iterate safely.
        if (transactions == null) {
            return new ArrayList<>();
        }
        
        List<BaseTransaction> slow = new ArrayList<>();
        // The configured threshold is scaled by 1000 before comparing with getDuration, so a
        // setting of 5 gives 5000. Transactions whose duration is at or above the threshold are
        // kept.
        long threshold = (getConfiguration().getLongValue("metrics.slow_threshold") * 1000);
        for (BaseTransaction transaction : transactions) {
            // Each transaction's duration is read while holding that transaction's monitor.
            synchronized (transaction) {
                if (transaction.getDuration() >= threshold) {
                    slow.add(transaction);
                }
            }
        }
        // Filtering runs on the thresholded list before sorting, so sorting only sees transactions
        // that will be shown.
        filterTransactions(slow);
        if (isSlow()) {
            // Slow mode orders by date, with the comparator given false here and true for the
            // finished list. Longest mode orders by runtime.
            Collections.sort(slow, new BaseTransactionDateComparator(false));
        } else {
            Collections.sort(slow, new BaseTransactionRuntimeComparator());
        }
        return slow;
    }
    
    @Override
    public List<BaseTransaction> getFinishedRequests() {
        List<BaseTransaction> transactions = new ArrayList<>();
        IMetro metro = getMetro();
        if (metro == null) {
            return transactions;
        }
        // The series id is compiled as a regular expression, so every series whose id matches
        // contributes transactions.
        List<Series<?>> metroSeries = metro.getSeries(Pattern.compile(getMetroSeriesId()));
        if(metroSeries == null){
            return transactions;
        }
        for (Series<?> series : metroSeries) {
            List list;
        
        
            // Without "recent", all stored values of the series are used. With it, only values
            // from the last recent milliseconds are used: recent=60000 keeps values since now
            // minus 60000. A non-numeric value makes Integer.valueOf throw NumberFormatException.
            if (!parameters.containsKey("recent")) {
                list = series.getDiscreteValues();
            } else {
                int recent = Integer.valueOf(parameters.get("recent").toString());
                list = series.getDiscreteValues(System.currentTimeMillis() - recent);
            }
        
            // Each stored value is cast to Metric, and only metric values that are BaseTransaction
            // instances are collected.
            for (Object obj : list) {
                Metric metric = (Metric) obj;
                Object value = metric.getValue();
            
                if (value instanceof BaseTransaction) {
                    transactions.add((BaseTransaction) value);
                }
            }
        }
        filterTransactions(transactions);
        if (isSlow()) {
            Collections.sort(transactions, new BaseTransactionDateComparator(true));
        } else {
            Collections.sort(transactions, new BaseTransactionRuntimeComparator());
        }
        return transactions;
    
    }
    
    @Override
    public List<IControl> getPageControls() {
        // Adds a Clear History button to the inherited controls. Its command id is the current
        // series id, so it targets the slow or slowest series depending on the mode.
        List<IControl> controls = super.getPageControls();
        IControl clear = new ButtonControl("clearHistory", "Clear History", Link.reactorCommand("command", "&cmd=clearHistory&id=" + getMetroSeriesId()));
        clear.setIcon(IControl.Icon.trash);
        clear.setEventFunction("clearHistory", new String[]{Link.reactorCommand("command", "&cmd=clearHistory&id=" + getMetroSeriesId())});
        controls.add(clear);
        return controls;
    }
    
    @Override
    public int getRunningRequestsOrderIndex() {
        // Longest mode uses a fixed order index of 5 for both tables; slow mode keeps the
        // inherited index.
        if (isSlow()) {
            return super.getRunningRequestsOrderIndex();
        } else {
            return 5;
        }
    }
    
    @Override
    public int getFinishedRequestsOrderIndex() {
        if (isSlow()) {
            return super.getFinishedRequestsOrderIndex();
        } else {
            return 5;
        }
    }
    
    @Override
    public String[] getJSSources() {
        // Slow mode replaces the inherited script list with Functions.js alone, while longest mode
        // keeps the inherited list.
        if (isSlow()) {
            return new String[]{buildBundleResourceLink("/js/Functions.js")};
        } else {
            return super.getJSSources();
        }
    }
    
    @Override
    protected IJvmtiFeatures getDebugFeatures() {
        return null;
    }
    
    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }
    
    /**
     * Clears the field only when the unbound service is the one held; the same rule applies to the
     * configuration and metro service unbinds below.
     */
    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit) {
            this.transit = null;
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
    
    protected void bindMetroService(IMetroService metroService) {
        this.metroService = metroService;
    }
    
    protected void unbindMetroService(IMetroService service) {
        if (this.metroService == service) {
            this.metroService = null;
        }
    }
}
