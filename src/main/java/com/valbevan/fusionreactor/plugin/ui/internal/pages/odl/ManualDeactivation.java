package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import com.valbevan.fusionreactor.plugin.api.IManualLicensing;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 Class used to provide a JSON string containing system and object data for a Page request.

 @see com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl PageContributorImpl
 @see com.valbevan.fusionreactor.plugin.template.helper.Link Link
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ManualDeactivation extends PageContributorImpl {
    
    /**
     The {@link IManualLicensing} OSGi service.

     @see ManualDeactivation#bindManualLicensing(IManualLicensing) injection method
     @see ManualDeactivation#unbindManualLicensing(IManualLicensing) removal method
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IManualLicensing manualLicensing;
    
    /**
     Return the user level needed to access this page.

     @return - User level.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "administrator";
    }
    
    /**
     Return the licence level needed to access this page.

     @return - Licence level.
     */
    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }
    
    /**
     Method override used to build code for this page.
     @see PageBuilder PageBuilder
     */
    @Override
    protected void doCommand()
            throws Exception {
        // A request carrying "submit" comes from the OK button. It only redirects to the about
        // page, so the deactivation string is not read again.
        if (parameters.containsKey("submit")) {
            doSubmit();
            return;
        }

        //  Build and start a default page.
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Manual Deactivation");
        builder.setShowToc(false);
        
        //  Get the manual deactivation code.
        String dis = manualLicensing.getDeactivationInputString();

        //  Build the explanatory text.
        StringBuilder s = new StringBuilder();
        s.append("The license could not be deactivated automatically. ");
        s.append("This is usually because FusionReactor was unable to communicate with the internet.<br /><br />");
        s.append("If a proxy is being used on your network, it may be necessary to configure your " +
                "<a class='useHistory' href='");
        // The "&deactivate=true" flag makes the proxy settings page show its online deactivation
        // button instead of the activation one.
        s.append(Link.reactorCommand("manProxySettings", "&deactivate=true"));
        s.append("'>Proxy Settings</a> to match your networks configuration. ");
        s.append("Once configured, an online deactivation can be attempted again.<br /><br />");
        s.append("On the other hand, If you are not currently using a proxy, and FusionReactor is still unable " +
                "to communicate with the internet. ");
        s.append("You may have to perform a manual deactivation. To manually deactivate a license, go ");
        s.append("to the <a target='_blank' href='");
        s.append("https://license-portal.example/manual");
        s.append("'>FusionReactor License Portal</a> and enter the generated Deactivation Code.");
        s.append("<br /><br />To complete the deactivation of this instance you need to complete the manual " +
                "deactivation process on the license portal website ")
                .append("else this instance will continue to use one of your available server seats, this may " +
                        "stop you from activating FusionReactor on another server.");

        // The top button uses the same link as the inline text, so both open the proxy page in
        // deactivation mode.
        builder.addTopButton("proxy_settings", "Proxy Settings",
                Link.reactorCommand("manProxySettings", "&deactivate=true"));
        //  Add some text.
        builder.addTextSection(s.toString(), " info");

        //  Text header.
        builder.addTextSection("Deactivation Input String", " none");

        //  Add the code info.
        builder.addCodeSection(dis);
        //  Add a form section.
        FormSectionBuilder fsb = builder.addFormSection("_form", "");
        fsb.setShowHeader(false);

        //  Add the OK button.
        fsb.setSubmitButton("OK", Link.reactorCommand(getPageUrlId(), "&submit"), FormSectionBuilder.Position.Bottom);

        builder.addTextSection(About.displayConnectionException(), " none");

        //  Add the page command and set the output.
        setPageString(builder.toJSONString());
    }

    private void doSubmit() {
        // Redirect only. Nothing is changed on the licensing service here.
        setPageString(Link.redirectCommand(Link.reactorCommand("about")));
    }

    
    /**
     Return the command id used to reference this page.  This will usually be a unique id (only contains
     letters and numbers) that can also be used on the url to reference the correct class to run for this
     page.

     @return - Command id.
     */
    @Override
    protected String getPageUrlId() {
        // This id is used both to route the request and to build the OK button's submit link, so a
        // change affects both.
        return "odlManualDeactivation";
    }
    
    
    
    /**
     Method called by OSGI to inject the manualLicensing service.
     Called by the system when there is a registered IManualLicensing service available.
     
     @param manual - The manualLicensing service.
     */
    protected void bindManualLicensing(IManualLicensing manual) {
        this.manualLicensing = manual;
    }
    
    /**
     Method called by OSGI to remove the manualLicensing service.
     Called by the system when an IManualLicensing service has been removed.
     
     @param manual - The manualLicensing service.
     */
    protected void unbindManualLicensing(IManualLicensing manual) {
        // Only clear the field if it still holds the service being removed, so a late unbind of a
        // replaced service does not wipe the newer binding.
        if (this.manualLicensing == manual) {
            this.manualLicensing = null;
        }
    }
    
    
}
