/*
 * Lists every configuration held by the OSGi Configuration Admin service in a table. Each row is
 * one configuration and shows its PID, bound bundle location, change count and properties.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Page to view the current configuration available to the admin service.
 *
 */

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class CmConfigPage extends PageContributorImpl {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin cmAdmin;

    @Override
    protected void doCommand() throws Exception {
        // A null filter asks Configuration Admin for all configurations rather than a filtered
        // subset.
        Configuration[] configurations = cmAdmin.listConfigurations(null);
        PageBuilder builder = new PageBuilder(getPageUrlId(), "CMAdmins - Current Configurations");

        TableSectionBuilder tsb = builder.addTableSection("_cm_adm", "Current configs");
        tsb.setShowHeader(false);
        // The column widths 20, 5, 5 and 70 add up to 100, leaving most of the room for the
        // properties text.
        tsb.setHeaders(new String[]{"PID", "Location", "Change Count", "Properties"}, new double[]{20, 5, 5, 70});

        // listConfigurations returns null when there are no configurations
        if (configurations != null) {
            for (Configuration configuration : configurations) {
                // String.valueOf renders an unbound location as the text "null" instead of
                // failing. The properties appear in their Dictionary toString form.
                tsb.addRow(new String[]{configuration.getPid(), String.valueOf(configuration.getBundleLocation()), String.valueOf(configuration.getChangeCount()), configuration.getProperties().toString()});
            }
        }

        setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return "cmConfig";
    }

    protected void bindCmAdmin(ConfigurationAdmin cmAdmin) {
        this.cmAdmin = cmAdmin;
    }

    protected void unbindCmAdmin(ConfigurationAdmin cmAdmin) {
        // Clears the reference only when the departing service is the one held.
        if (this.cmAdmin == cmAdmin) {
            this.cmAdmin = null;
        }
    }
}
