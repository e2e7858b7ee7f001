package com.valbevan.fusionreactor.plugin.ui.extendables.transit;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.ui.extendables.IPage;

import java.util.List;

/**
 * Contract for a page of transaction tables. GenericTransitPage renders it: the page controls and
 * first sections, then the running and finished tables. TransitPageImpl provides the defaults.
 */
public interface ITransitPage extends IPage {

    /**
     * The page controls placed at the top of the page.
     */
    List<IControl> getPageControls();

    /**
     * The sections added before the tables.
     */
    List<Section> getFirstSections();

    /**
     * The flavor of the transactions listed, e.g. "WebRequest".
     */
    String getRequestFlavor();

    /**
     * True to render each transaction with its detailed row.
     */
    boolean useDetailedRow();

    boolean showRunningRequestTable();

    boolean showFinishedRequestTable();

    /**
     * The heading of the running table; null or empty hides the heading.
     */
    String getRunningRequestTableTitle();

    /**
     * The heading of the finished table; null or empty hides the heading.
     */
    String getFinishedRequestTableTitle();

    List<IControl> getRunningRequestTableControls();

    List<IControl> getFinishedRequestTableControls();

    List<ButtonControl> getAdditionalRowActionsForRunningTableEntries();

    List<ButtonControl> getAdditionalRowActionsForFinishedTableEntries();

    List<BaseTransaction> getRunningRequests();

    List<BaseTransaction> getFinishedRequests();

    /**
     * The transactions that are queued and not yet started.
     */
    List<BaseTransaction> getWaitingRequests();

    boolean getRunningRequestTableOrderAscending();

    /**
     * The column that the running table is ordered by when the request names no order.
     */
    int getRunningRequestsOrderIndex();

    boolean getFinishedRequestTableOrderAscending();

    /**
     * The column that the finished table is ordered by when the request names no order.
     */
    int getFinishedRequestsOrderIndex();

    /**
     * The message shown by an empty table.
     */
    String getEmptyMessage();

    /**
     * True to offer the application filter and to filter the transactions by "app", "subFlavor"
     * and "recent".
     */
    boolean showApplicationFilters();

    /**
     * The renderer that turns transactions of this flavor into rows.
     */
    ITransactionRenderer getRenderer(String flavor);
}
