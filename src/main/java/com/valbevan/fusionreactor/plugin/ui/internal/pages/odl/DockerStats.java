/*
 * Builds an administrator-only page, which requires an active license, showing what the bound
 * machine-info service reports about the container environment. The data appears as a two-column
 * metric/value table. doCommand reads every value from the injected IMachineInfo, adds one row per
 * value, and stores the page's JSON as the page string. Declarative services supply the service
 * through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(
        policy = ConfigurationPolicy.IGNORE
)
public class DockerStats extends PageContributorImpl {
    
    /**
     * A mandatory unary reference means the component is not activated until exactly one
     * IMachineInfo is bound, so doCommand can use this field without a null check.
     */
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private IMachineInfo machineInfo;
    
    /**
     * Constructor.
     */
    public DockerStats() {
    }
    
    /**
     * Build the page listing the docker / container data of this machine.
     * 
     * @throws Exception on error during invoke.
     */
    @Override
    protected void doCommand() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Docker Data");
        builder.addCssSource( "css/extra.css" );
        TableSectionBuilder sd = builder.addTableSection("sd");
        // The first row is the table header, marked by the "headBold" row class rather than by a
        // separate header call.
        RowBuilder rowBuilder = sd.addRow("Metric", "Value");
        rowBuilder.setRowClass("headBold");
        
        // Only this flag is shown as Yes/No. The other rows go through String.valueOf, so a null
        // result shows as the text "null" instead of throwing.
        sd.addRow("Am I a docker?", machineInfo.isInDocker() ? "Yes" : "No");
        sd.addRow("Dockerenv - exists", String.valueOf(machineInfo.dockerEnvExists()));
        sd.addRow("Containerenv - exists", String.valueOf( machineInfo.containerEnvExists()));
        sd.addRow("Is Kubernetes", String.valueOf( machineInfo.isKubernetes()));
        sd.addRow("Is On Fargate", String.valueOf( machineInfo.isOnFarGate()));
        sd.addRow("Boot id", String.valueOf( machineInfo.getBootID() ));
        sd.addRow("Session id", String.valueOf( machineInfo.getSessionID() ));
        sd.addRow("Machine UUID", String.valueOf( machineInfo.getProductUUID() ));
        sd.addRow("Kernel data", String.valueOf( machineInfo.getKernel() ));
        sd.addRow("Motherboard information", String.valueOf( machineInfo.getMotherboardInfo() ));
        
        sd.addRow("Container ID - Truncated", String.valueOf( machineInfo.getContainerID() ));
        // The untruncated ID is derived by passing the cgroups data back into the service.
        // getCGroups is called again for the next row rather than reused.
        sd.addRow("Container ID - Untruncated", String.valueOf( machineInfo.getFullContainerID( machineInfo.getCGroups() ) ));
        sd.addRow("CGroups", String.valueOf( machineInfo.getCGroups() ));
        sd.addRow("FSdata", String.valueOf( machineInfo.getFSData() ));
        
        
        // The page output is taken from the builder here, so every row must be added before this
        // call.
        setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return "dockerdata";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "activeLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "administrator";
    }
    
    /**
     * bindMachineInfo
     * @param machineInfo the machine info to bind
     */
    protected void bindMachineInfo( IMachineInfo machineInfo ) {
        this.machineInfo = machineInfo;
    }
    
    /**
     * unbindMachineInfo
     * @param machineInfo the machine info to unbind
     */
    protected void unbindMachineInfo( IMachineInfo machineInfo ) {
        // The field is cleared only when the unbound service is the one held, so a late unbind of
        // an old service does not wipe a newer binding.
        if ( this.machineInfo == machineInfo ) {
            this.machineInfo = null;
        }
    }
}
