/*
 * Serves the manual license-activation page, which is reached when a license could not be
 * activated online. A plain request builds instructions, proxy links, an activation code generated
 * from the last license key, and a form asking for the activation key. When the form posts back
 * with "submit", doSubmit sends that key to the licensing service and then shows an error or
 * redirects. Both paths read the same key from About.getLastLicenseKey, so the code shown and the
 * activation attempt refer to one license. Request data comes from the inherited parameters and
 * currentUser fields.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IManualLicensing;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.TextAreaField;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * immediate = true activates the component as soon as its three mandatory references are bound,
 * instead of waiting for first use. Configuration is ignored.
 */
@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
public class ManualActivation extends PageContributorImpl {
    
    
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private IManualLicensing manualLicensing;
    
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private IUserManager userManager;
    
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY_UNARY
    )
    private IConfiguration configuration;
    
    /**
     * Constructor.
     */
    public ManualActivation() {
    }
    
    /**
     * Get the user level required to view this block.
     *
     * @return The minimum required user level.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "administrator";
    }
    
    /**
     * Get the level of license required to view this block.
     *
     * @return The minimum required license level.
     */
    @Override
    protected String getRequiredLicenceLevel() {
        // "noLicense" lets the page open before any license is active, which is the state in which
        // manual activation is needed.
        return "noLicense";
    }
    
    /**
     * Do the command work of the block.
     *
     * @throws Exception to be caught by the infrastructure
     */
    @Override
    protected void doCommand() throws Exception {
        // The form's submit link points back to this page with "&submit", so that key sends the
        // request to doSubmit and skips building the page.
        if ( parameters.containsKey( "submit" ) ) {
            doSubmit();
            return;
        }
        String lastUserLicenseKey = About.getLastLicenseKey();
        PageBuilder builder = new PageBuilder( getPageUrlId(), "Manual Activation" );
        builder.setShowToc( false );
        // The activation input string is derived from the last license key and is shown in the
        // code section below for the user to copy.
        String ais = manualLicensing.getActivationInputString( lastUserLicenseKey );
        StringBuilder s = new StringBuilder();
        
        s.append( "The license provided could not be activated automatically. " );
        s.append( "This is usually because FusionReactor was unable to communicate with the internet.<br /><br />" );
        s.append( "If a proxy is being used on your network, it may be necessary to configure your <a class='useHistory' href='" );
        // The link carries activate=true, the same target used by the top "Proxy Settings" button.
        s.append( Link.reactorCommand( "manProxySettings", "&activate=true" ) );
        s.append( "'>Proxy Settings</a> to match your networks configuration. " );
        s.append( "Once configured, an online activation can be attempted again.<br /><br />" );
        s.append( "On the other hand, If you are not currently using a proxy, and FusionReactor is still unable to communicate with the internet. " );
        s.append( "You may have to perform a manual activation. To manually activate a license, go " );
        s.append( "to the <a target='_blank' href='" );
        s.append( "https://licensing.example/manual" );
        s.append( "'>FusionReactor License Portal</a> and enter the generated Activation Code." );
        
        s.append( "<br /><br />When uninstalling this instance you need to perform the manual deactivation process for this instance else " )
                .append( "it will continue to use one of your available server seats, this may stop you from activating FusionReactor on another " +
                        "server." );
        
        builder.addTopButton( "proxy_settings", "Proxy Settings", Link.reactorCommand( "manProxySettings", "&activate=true" ) );
        
        builder.addTextSection( s.toString(), " info" );
        builder.addTextSection( "Activation Code", " none" );
        // The extra classes mark the activation code block so its whole text can be selected at
        // once.
        builder.addCodeSection( ais, " selectAll selectAllFunction" );
        FormSectionBuilder fsb = builder.addFormSection( "_form", "" );
        fsb.setShowHeader( false );
        fsb.addClass( "override-span12" );
        // The field name "ak" must match the parameter doSubmit reads, otherwise the submitted key
        // is not found.
        TextAreaField ak = fsb.addTextAreaField( "ak", "Activation Key", null, "", "", null, null, "override-span12" );
        ak.addKnownValidation( IControl.Validation.isRequired );
        
        // The submit target is this page's own id plus "&submit", which is what doCommand checks
        // for.
        fsb.setSubmitButton( "Activate", Link.reactorCommand( getPageUrlId(), "&submit" ), FormSectionBuilder.Position.Bottom );
        
        // The connection exception text from About is appended last, below the form.
        builder.addTextSection( About.displayConnectionException(), " none" );
        
        setPageString( builder.toJSONString() );
    }
    
    /**
     * Activates the license from the posted key and chooses where to send the user. A
     * LicenseException ends the request with an error response instead of a redirect.
     */
    private void doSubmit() {
        String lastUserLicenseKey = About.getLastLicenseKey();
        // The user record is only consulted in the enterprise-monitor branch, to check for a home
        // URL.
        IUser user = userManager.getUser( currentUser );
        String ak = (String) parameters.get( "ak" );
        
        try {
            // The posted key is trimmed so surrounding whitespace does not reach the licensing
            // service.
            manualLicensing.activate( lastUserLicenseKey, ak.trim() );
        } catch ( LicenseException e ) {
            // show the licensing error instead of the page.
            setPageString( ResponsePage.errorResponse( e.getMessage() ).setChatEvent( "license-error" ).toJSONString() );
            // Returning here stops the success redirect below from overwriting the error response.
            return;
        }
        
        // On success the redirect depends on configuration and the user. With enterprise.monitor
        // true and no home URL, the target is instanceManager. With enterprise.monitor true and a
        // home URL set, it is home. Otherwise it is about.
        if ( configuration.getBooleanValue( "enterprise.monitor" ) ) {
            if ( user.getHomeUrl() == null ) {
                setPageString( Link.redirectCommand( Link.reactorCommand( "instanceManager" ) ) );
            } else {
                setPageString( Link.redirectCommand( Link.reactorCommand( "home" ) ) );
            }
        } else {
            setPageString( Link.redirectCommand( Link.reactorCommand( "about" ) ) );
        }
    }
    
    @Override
    protected String getPageUrlId() {
        return "odlManual";
    }
    
    /**
     * The bind/unbind pairs below are called by declarative services. Each unbind clears its field
     * only if the instance passed in is the one currently held.
     */
    protected void bindManualLicensing( IManualLicensing manualLicensing ) {
        this.manualLicensing = manualLicensing;
    }
    
    protected void unbindManualLicensing( IManualLicensing licensing ) {
        if ( manualLicensing == licensing ) {
            this.manualLicensing = null;
        }
    }
    
    protected void bindUserManager( IUserManager userManager ) {
        this.userManager = userManager;
    }
    
    protected void unbindUserManager( IUserManager manager ) {
        if ( userManager == manager ) {
            this.userManager = null;
        }
    }
    
    protected void bindConfiguration( IConfiguration configuration ) {
        this.configuration = configuration;
    }
    
    protected void unbindConfiguration( IConfiguration configuration ) {
        if ( this.configuration == configuration ) {
            this.configuration = null;
        }
    }
}
