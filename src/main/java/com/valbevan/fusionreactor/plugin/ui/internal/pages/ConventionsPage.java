/*
 * Shows the current conventions in a sortable two-column table and offers a button that asks for
 * the configuration to be uploaded. A request carrying send=1 posts a force-upload event and
 * returns only a success toast. Any other request builds the table, sorts it by the requested or
 * default order and adds the upload button. The page requires an active license and an
 * administrator user.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess;
import com.valbevan.fusionreactor.osgi.configuration.IUsageData;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.comparator.GenericRowComparator;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Collections;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * This class is used to display the current conventions.
 *
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class ConventionsPage extends PageContributorImpl {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventBus;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILicenseAccess licenseAccess;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUsageData usageData;

    /**
     * Handle the command from the operator to view the current conventions.
     *
     * @throws Exception if the convention page cannot be built
     */
    @Override
    protected void doCommand() throws Exception {
        if (parameters.containsKey("send")) {
            // Integer.parseInt throws NumberFormatException for a non-numeric send value. Values
            // other than 1 fall through and render the normal page.
            int sendConf = Integer.parseInt((String) parameters.get("send"));
            if (sendConf == 1) {
                sendConfig();
                setPageString(sendToast().toJSONString());
                // Returning here skips the table, so the background command receives only the
                // toast.
                return;
            }
        }
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Conventions");
        TableSectionBuilder tsb = builder.addTableSection("tbl");
        tsb.setHeaders(new String[]{"Convention", "Setting"}, new double[]{50, 50});
        tsb.setOrderable(true, Link.reactorCommand(getPageUrlId()));

        Properties conventions = configuration.getAsProperties();
        // A null result leaves the table with no rows but still renders the page.
        if (conventions != null) {
            for (String name : conventions.stringPropertyNames()) {
                // The entry named secret is left out, so its value never appears in the table.
                if (name.equals("secret")) {
                    continue;
                }
                tsb.addRow(new String[]{name, conventions.getProperty(name)});
            }
        }

        String order = (String) parameters.get("order_tbl");
        // The order_tbl value carries both the sort direction and the sort columns, decoded by
        // TableSection. The first decoded index is the column marked as ordered.
        if (order != null) {
            boolean ascending = TableSection.decodeAscending(order);
            tsb.setAscending(ascending);
            int[] indexes = TableSection.decodeIndexes(order);
            tsb.setOrderByColumn(indexes[0]);
            tsb.sortTable(new GenericRowComparator(indexes, ascending));
        } else {
            tsb.setAscending(true);
            // With no order requested, column 0 is marked as ordered and the rows are sorted
            // ascending using indexes {0, 0}.
            int[] indexes = new int[]{0, 0};
            tsb.setOrderByColumn(indexes[0]);
            tsb.sortTable(new GenericRowComparator(indexes, true));
        }

        ButtonControl sndBtn = builder.addTopButton("sendButton", "Send Configuration", "");
        // The button is disabled while the license uses manual activation.
        sndBtn.setDisabled(licenseAccess.isManualActivation());
        // After the user confirms, a click runs this page's command in the background with send=1,
        // which leads to the send branch at the top of doCommand.
        sndBtn.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&send=1")});
        sndBtn.setConfirmation("Are you sure you want to upload your configuration?");

        setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return "conventions";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "activeLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "administrator";
    }

    private void sendConfig() {
        final EventAdmin bus = eventBus;
        // The event carries no properties; only its topic identifies the request.
        Event event = new Event("com/valbevan/conventions/forceupload", Collections.<String, Object>emptyMap());
        if (bus != null) {
            // EventAdmin.postEvent delivers asynchronously, so doCommand returns its toast without
            // waiting for the upload to happen.
            bus.postEvent(event);
        }
    }

    private ResponsePage sendToast() {
        // The toast text is fixed and does not reflect the outcome of the posted event.
        return new ResponsePage("Success!", "Configuration has been uploaded!", ResponsePage.ResponseType.Success);
    }

    protected void bindConfiguration(final IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(final IConfiguration configuration) {
        // Each unbind clears its field only when the departing service is the one held.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindEventBus(EventAdmin eventBus) {
        this.eventBus = eventBus;
    }

    protected void unbindEventBus(EventAdmin eventBus) {
        if (this.eventBus == eventBus) {
            this.eventBus = null;
        }
    }

    protected void bindLicenseAccess(ILicenseAccess licenseAccess) {
        this.licenseAccess = licenseAccess;
    }

    protected void unbindLicenseAccess(ILicenseAccess licenseAccess) {
        if (this.licenseAccess == licenseAccess) {
            this.licenseAccess = null;
        }
    }

    protected void bindUsageData(IUsageData usageData) {
        this.usageData = usageData;
    }

    protected void unbindUsageData(IUsageData usageData) {
        if (this.usageData == usageData) {
            this.usageData = null;
        }
    }
}
