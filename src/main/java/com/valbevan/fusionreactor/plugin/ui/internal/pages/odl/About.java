/*
 * Builds the licensing About page and carries out the license commands posted to it. doCommand
 * sends a request with a cmd parameter to doCmd and any other request to buildPage. doCmd calls
 * the license service to renew, activate, deactivate or apply a key, then either redirects or
 * falls through to buildPage. buildPage reads the license state and emits a JSON page whose custom
 * section is filled by getLicense, getEdition, getNotifications and getErrors. Failures from the
 * license service are kept in static fields with one-shot display flags, so an error recorded in
 * one request is shown on the next render and then cleared.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.plugin.api.IAmiImageChecker;
import com.valbevan.fusionreactor.plugin.api.IMetaInfo;
import com.valbevan.fusionreactor.plugin.api.IODLNotifications;
import com.valbevan.fusionreactor.plugin.api.IODLServerMeta;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.api.LicenseException;
import com.valbevan.fusionreactor.plugin.api.LicenseIsManualException;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;
import com.valbevan.fusionreactor.toolkit.StringUtils;
import com.valbevan.help.linked.ILinkedHelpProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;

/**
 * Immediate component that ignores configuration; every reference below is mandatory, and the bind
 * and unbind methods at the end of the class set and clear them.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class About extends PageContributorImpl {

    /**
     * License service used by the commands, and by the key location and licensed checks when the
     * page is rendered.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService odl;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IUserManager userManager;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILicense license;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLServerMeta metaData;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILinkedHelpProvider help;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLNotifications odlNotifications;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IAmiImageChecker amiChecker;


    /**
     * Shared formatter used by getLicense for the last-check and lease expiry times: weekday,
     * month, day, year, then 24-hour time and zone. The US locale keeps day and month names in
     * English whatever the server locale is.
     */
    private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("E, MMM d, yyyy - HH:mm:ss z", Locale.US);
    /**
     * Last failure from a license command, recorded by setLastLicenseException. Being static, it
     * is shared by every instance and kept between requests until it is overwritten.
     */
    private static Throwable lastLicenseException = null;
    private static Throwable lastNetworkException = null;
    /**
     * One-shot flags: set to true whenever an exception is recorded, and cleared by getErrors or
     * displayConnectionException when they render it, so each recorded error is shown once.
     */
    private static boolean displayLicenseException = false;
    private static boolean displayNetworkException = false;
    /**
     * Last non-empty key sent with cmd=submit. It is stored before apply is attempted, so it stays
     * readable through getLastLicenseKey even when applying fails.
     */
    private static String lastLicenseKey = null;

    @Override
    protected void activate(ComponentContext context) {
        // Only delegates to the base class; the page sets up no state of its own on activation.
        super.activate(context);
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected void doCommand() throws Exception {

        // A request carrying cmd goes through doCmd, which either redirects or builds the page
        // itself; the return keeps the page from being built a second time.
        if (parameters.containsKey("cmd")) {
            doCmd();
            return;
        }

        buildPage();
    }

    /**
     * execute the action passed in the command
     */
    private void doCmd() {

        // The cast expects the command as a String. An unknown command falls through every branch
        // and just rebuilds the page.
        String cmd = (String) parameters.get("cmd");

        ResponsePage rp = null;

        // Looked up once here because the activate and submit branches need the user's home URL to
        // choose where to redirect.
        IUser user = userManager.getUser(currentUser);
        // check is tested before the administrator test, so any user who can reach the page may
        // trigger a renewal; every other command needs administrator level and is otherwise
        // ignored.
        if (cmd.equals("check")) {
            try {
                // A network failure is stored and the user is sent to the odlManual command. A
                // license failure is only stored, and the code falls through to buildPage so that
                // getErrors shows it.
                odl.renew();
            } catch (HttpException httpException) {
                setLastNetworkException(httpException);
                setPageString(Link.redirectCommand(Link.reactorCommand("odlManual")));
                return;
            } catch (LicenseException licenseException) {
                setLastLicenseException(licenseException);
            }
        } else if (isUserSufficient(UserLevel.administrator)) {

            if (cmd.equals("activate")) {
                try {
                    odl.activate();
                    // In enterprise monitor mode a successful activation leaves this page: a user
                    // without a home URL goes to the instance manager, others go home. Outside
                    // that mode control falls through to buildPage to show the new state.
                    if (configuration.getBooleanValue("enterprise.monitor")) {
                        if (user.getHomeUrl() == null) {
                            setPageString(Link.redirectCommand(Link.reactorCommand("instanceManager")));
                        } else {
                            setPageString(Link.redirectCommand(Link.reactorCommand("home")));
                        }
                        return;
                    }
                } catch (HttpException exception) {
                    setLastNetworkException(exception);
                    setPageString(Link.redirectCommand(Link.reactorCommand("odlManual")));
                    return;
                } catch (LicenseException e) {
                    setLastLicenseException(e);
                }

            } else if (cmd.equals("deactivate")) {
                try {
                    // The manual deactivation command is the redirect target both when the service
                    // reports a manual license and on a network failure; only the network case
                    // records an exception for later display.
                    odl.deactivate();
                } catch (LicenseIsManualException manualException) {
                    setPageString(Link.redirectCommand(Link.reactorCommand("odlManualDeactivation")));
                    return;
                } catch (HttpException httpException) {
                    setLastNetworkException(httpException);
                    setPageString(Link.redirectCommand(Link.reactorCommand("odlManualDeactivation")));
                    return;
                } catch (LicenseException licenseException) {
                    setLastLicenseException(licenseException);
                }
            } else if (cmd.equals("submit")) {
                try {
                    // A missing or empty key skips apply, so submit then only re-checks isLicensed
                    // against whatever key is already installed.
                    String licenseKey = (String) parameters.get("license");
                    if (licenseKey != null && licenseKey.length() > 0) {
                        lastLicenseKey = licenseKey;
                        odl.apply(licenseKey);
                    }
                    // Redirects only when the result is licensed and enterprise monitor is on; in
                    // every other case, including a failed apply, the page is rebuilt below.
                    if (odl.isLicensed()) {
                        if (configuration.getBooleanValue("enterprise.monitor")) {
                            if (user.getHomeUrl() == null) {
                                setPageString(Link.redirectCommand(Link.reactorCommand("instanceManager")));
                            } else {
                                setPageString(Link.redirectCommand(Link.reactorCommand("home")));
                            }
                            return;
                        }
                    }
                } catch (HttpException httpException) {
                    setLastNetworkException(httpException);
                    setPageString(Link.redirectCommand(Link.reactorCommand("odlManual")));
                    return;
                } catch (LicenseException licenseException) {
                    setLastLicenseException(licenseException);
                }
            }

        }

        // Reached by every path that did not return with a redirect, so the caller always gets a
        // page, including for unknown or unauthorised commands.
        buildPage();
    }

    /**
     * Package-level read of the last submitted key; it is null until a non-empty key has been
     * submitted.
     */
    static String getLastLicenseKey() {
        return lastLicenseKey;
    }

    /**
     * Reads the license state once and derives the flags below. It then fills the odlAbout
     * section: status text, link colour, which controls show, key details, edition text,
     * notifications and errors.
     */
    private void buildPage() {

        license.getType();
        LicenseState state = license.getState();
        String licenseKey = license.getLicenseKey();
        license.getLicenseName();

        // Only a null key counts as no license found.
        boolean noLicenseFound = licenseKey == null;
        boolean licensed = license.isLicensed();
        boolean deactivate = state == LicenseState.DEACTIVATED;
        // DISABLED, EXPIRED and NOTFOUND share one branch below; DEACTIVATED has its own branch,
        // and any other state goes to the final else.
        boolean notActive = (state == LicenseState.DISABLED || state == LicenseState.EXPIRED || state == LicenseState.NOTFOUND);
        boolean isManualActivation = license.isManualActivation();

        PageBuilder builder = new PageBuilder(getPageUrlId(), "About");

        builder.addTopButton("proxy_settings", "Proxy Settings", Link.reactorCommand("manProxySettings", ""));
        builder.addSetHomePageButton();
        builder.addHiddenRefreshTimer();

        // Footer HTML with the version and build string joined in, built again on every render.
        String revision =
                "Revision: " + version.getVersion() + ", Build: " + version.getBuildString() + "<br><br>" +
                        "<a href='http://www.vendor.example/support/kb/FRS-458' target=_blank>Third party</a> licensing information." + "<br>" +
                        "FusionReactor is a trademark of <a href='http://www.company.example' target=_blank>Example Corp</a>." + "<br>" +
                        "Patent: <a href='http://www.vendor.example/patents/' target=_blank'>www.vendor.example/patents</a>" + "<br>" +
                        IPage.COPYRIGHT_HTML_STRING;

        CustomSectionBuilder customSectionBuilder = builder.addCustomSection("odlAbout", "odlAbout");
        customSectionBuilder.addValue("licensefooter", revision);

        builder.setShowToc(false);

        // Red is the default link class; only the licensed branch replaces it with green. A stored
        // license exception that has not yet been shown raises the license-error chat event
        // whatever the state.
        customSectionBuilder.addValue("linkclass", "linktextRed");
        if (lastLicenseException != null && displayLicenseException == true)
            customSectionBuilder.setChatEvent("license-error");

        // Branch order decides the status. Licensed is tested first, so a licensed instance takes
        // this branch whatever its key. An unlicensed one with a null key stops at the next test,
        // and the remaining cases split by state.
        if (licensed) {
            // Check License is offered only when activation is not manual; it fires a background
            // request to this page with cmd=check, which calls renew.
            if (!isManualActivation) {
                ButtonControl check = builder.addTopButton("check", "Check License", "", IControl.Icon.reload);
                check.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=check")});
            }
            customSectionBuilder.addValue("linkclass", "linktextGreen");
            customSectionBuilder.addValue("linktext", "<br>License has been activated");

            // Only administrators get the deactivate control, which matches doCmd ignoring
            // deactivate from lower levels.
            if (isUserSufficient(UserLevel.administrator)) {
                customSectionBuilder.addValue("showDeactivate", true);
            }

            // The table of contents is shown only for a licensed instance; every other branch
            // keeps the false set earlier.
            builder.setShowToc(true);
        } else if (noLicenseFound) {
            customSectionBuilder.addValue("linktext", "No license installed");
        } else if (notActive) {
            if (!isManualActivation) {
                ButtonControl check = builder.addTopButton("check", "Check License", "", IControl.Icon.reload);
                check.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=check")});
            }

            if (isUserSufficient(UserLevel.administrator)) {
                customSectionBuilder.addValue("showActivate", true);
            }

            // NOTFOUND and EXPIRED also raise the chat event while a license error is pending;
            // DISABLED only gets its status text.
            if (state == LicenseState.NOTFOUND) {

                customSectionBuilder.addValue("linktext", "License not found");
                if (displayLicenseException == true)
                    customSectionBuilder.setChatEvent("license-error");

            } else if (state == LicenseState.EXPIRED) {
                customSectionBuilder.addValue("linktext", "License lease has expired");
                if (displayLicenseException == true)
                    customSectionBuilder.setChatEvent("license-error");
            } else {
                customSectionBuilder.addValue("linktext", "License not active");
            }
        } else if (deactivate) {
            customSectionBuilder.addValue("linktext", "License has been deactivated");
            if (isUserSufficient(UserLevel.administrator)) {
                customSectionBuilder.addValue("showActivate", true);
            }
        } else {
            if (!isManualActivation) {
                ButtonControl check = builder.addTopButton("check", "Check License", "", IControl.Icon.reload);
                check.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=check")});
            }
            if (isUserSufficient(UserLevel.administrator)) {
                customSectionBuilder.addValue("showActivate", true);
            }
            customSectionBuilder.addValue("linktext", "License could not be renewed");
        }

        // Upload is shown only to administrators, and only when the key does not come from a
        // system property. A key from a system property can be changed only through JVM arguments,
        // as getLicenseKeyMessage explains.
        IODLicenseService.LicenseKeyLocation location = odl.getLicenseKeyLocation();
        boolean licensedBySystemProperty = location == IODLicenseService.LicenseKeyLocation.SYSTEM_PROPERTY;
        if (isUserSufficient(UserLevel.administrator) && !licensedBySystemProperty) {
            customSectionBuilder.addValue("showUpload", true);
        } else {
            customSectionBuilder.addValue("showUpload", false);
        }

        builder.setShowHeading(false);

        // The key details block is added only when a key is installed.
        if (licenseKey != null) {
            customSectionBuilder.addValue("license", getLicense());
        }

        // The user name is escaped. String.valueOf turns a null user into the text "null" instead
        // of failing.
        customSectionBuilder.addValue("user", "<p>" + escapeHtml(String.valueOf(currentUser)) + "</p>");

        customSectionBuilder.addValue("edition", getEdition());

        // getErrors clears its one-shot flag, so a second render straight after shows no error
        // text.
        customSectionBuilder.addValue("notifications", getNotifications());
        customSectionBuilder.addValue("errors", getErrors());

        // The whole page goes out as one JSON string through the page string.
        setPageString(builder.toJSONString());
    }

    /**
     * Builds the key details HTML: the key itself, then a table of server meta rows, lease expiry
     * and last check, then the key location note. Times of zero or less count as unknown, and
     * their rows are left out.
     */
    private String getLicense() {
        long leaseExpiry = license.getLeaseExpiry();
        String licenseKey = license.getLicenseKey();
        String lastCheckString = null;
        String leaseExpiryString = null;
        long lastCheck = license.getLastChecked();
        if (lastCheck > 0) {
            lastCheckString = DATETIME_FORMAT.format(new Date(lastCheck));
        }
        if (leaseExpiry > 0) {
            leaseExpiryString = DATETIME_FORMAT.format(new Date(leaseExpiry));
        }
        String edition = "";
        // The key is shown only to administrators, not for hosting licenses, and not when the
        // fr.license.key.hidden property is true. Boolean.valueOf gives false for an unset
        // property, so the key shows by default.
        if (licenseKey != null &&
                isUserSufficient(UserLevel.administrator) &&
                !license.isHosting() &&
                !Boolean.valueOf(System.getProperty("fr.license.key.hidden"))) {
            edition += escapeHtml(licenseKey);
            edition += "</br></br>";
        }
        edition += "<table>";
        List<IMetaInfo> meta = metaData.getMeta();
        if (meta != null) {
            for (IMetaInfo info : meta) {
                String severity = info.getSeverity();
                // ERROR maps to red and WARNING to orange, ignoring case. Any other non-null
                // severity gets an empty colour value, and a null severity gets a row with no
                // style at all.
                if (severity != null) {
                    String color = "";
                    if (severity.equalsIgnoreCase("ERROR")) {
                        color = "#D8000C";
                    } else if (severity.equalsIgnoreCase("WARNING")) {
                        color = "#f89406";
                    }
                    edition += "<tr><td>" + StringUtils.convertKey(String.valueOf(info.getTitle()), true) + ": </td>" +
                            "<td style='color:" + color + ";'>" + info.getMessage() + "</td></tr>";
                } else {
                    edition += "<tr><td>" + StringUtils.convertKey(String.valueOf(info.getTitle()), true) + ": </td>" +
                            "<td>" + info.getMessage() + "</td></tr>";
                }
            }
        }
        if (leaseExpiryString != null) {
            // A lease ending within one day from now, or already past, is shown in red. The window
            // is 24 * 3600000 = 86,400,000 ms, which still fits an int before it is added to the
            // long. A lease ending in 23 hours is red; one ending in 25 hours is plain.
            if (leaseExpiry <= System.currentTimeMillis() + 24 * 3600000) { //1 day
                edition += "<tr><td>Lease Expires: </td><td style='color:#D8000C;'>" + leaseExpiryString + "</td></tr>";
            } else {
                edition += "<tr><td>Lease Expires: </td><td>" + leaseExpiryString + "</td></tr>";
            }
        }
        if (lastCheckString != null) {
            edition += "<tr><td>Last Checked: </td><td>" + lastCheckString + "</td></tr>";
        }
        edition += "</table>";

        // The note is appended only when the key comes from reactor.conf or a system property.
        String licenseKeyMessage = getLicenseKeyMessage();
        if (licenseKeyMessage != null) {
            edition += "</br>" + licenseKeyMessage + "</br>";
        }

        return edition;
    }

    /**
     * A message indicating the location from which the application's license key is obtained
     *
     * @return the message if licensing is defined in the reactor.conf or JVM arguments
     * otherwise <code>null</code>
     */
    public String getLicenseKeyMessage() {
        // Each message ends with a link whose URL and text come from the help provider under the
        // same key. Any other key location returns null, which getLicense treats as no note.
        IODLicenseService.LicenseKeyLocation location = odl.getLicenseKeyLocation();
        boolean licensedBySystemProperty = location == IODLicenseService.LicenseKeyLocation.SYSTEM_PROPERTY;
        boolean licensedByConfiguration = location == IODLicenseService.LicenseKeyLocation.REACTOR_CONF;

        if (licensedByConfiguration) {
            StringBuilder str = new StringBuilder();
            str.append("The license key for this instance is defined in the reactor.conf file. ")
                    .append("Changing the license key will only affect this instance. <a href='")
                    .append(help.getURL("license.reactorconf").toString())
                    .append("' target='_blank'>")
                    .append(help.getDisplayText("license.reactorconf"))
                    .append("</a>");
            return str.toString();
        } else if (licensedBySystemProperty) {
            StringBuilder str = new StringBuilder();
            str.append("The license key for this instance is defined in the Java System Properties. ")
                    .append("To change the license key you must update the Java JVM arguments of the instance. <a href='")
                    .append(help.getURL("license.sysprop").toString())
                    .append("' target='_blank'>")
                    .append(help.getDisplayText("license.sysprop"))
                    .append("</a>");
            return str.toString();
        }
        return null;
    }

    /**
     * With no key installed, the edition text is the amiChecker text when running on a valid
     * image, otherwise the portal text. With a key, it is the license name, plus the portal text
     * when the service reports unlicensed. Enterprise monitor mode adds the instance manager link
     * wherever the portal text appears, and the server info and log links are always appended.
     */
    private String getEdition() {
        // The log name for the log link defaults to odl when the system property is not set.
        String logName = System.getProperty("frlicenseservice.logBasename", "odl");

        String licenseName = license.getLicenseName();
        String licenseKey = license.getLicenseKey();

        String amiMessage = "FusionReactor Ultimate " + amiChecker.getAMITypeString() + "<br>This instance is licensed because it is running on a supported " + amiChecker.getAMITypeString() + " AMI image.";
        String odlPortalMessage = "Go to <a target='_blank' href='https://portal.vendor.example'>FusionReactor License Portal</a> to get a free trial license.";
        String framInstanceMessage = "Use the <a class='frNavigate' href='" + Link.reactorCommand("instanceManager") +
                "'>Instance Manager</a> to manage your FusionReactor instances without installing a license.";
        String serverInfoMessage = "Please provide information from the <a class='frNavigate' href='" + Link.reactorCommand("serverInfo") +
                "'>Server Info</a> page when contacting FusionReactor <a href='mailto:support@vendor.example'>support</a>.  <br>" +
                "You can view the <a class='odlLogLink' href='" + Link.reactorCommand("logs", "&log=" + logName) + "'>logs (ODL log) </a> for more information.<br>" +
                "More information on FusionReactor licensing can be found in the <a class='docsLicensingLink'" +
                " href='" + HelpTool.getHelp().getURL("licensing.home") + "'>licensing documentation.</a>";

        // Same test as buildPage's noLicenseFound: only a null key counts as no license installed.
        boolean noLicenseInstalled = (licenseKey == null);

        if (noLicenseInstalled) {
            boolean onAMIChecker = amiChecker.isRunningOnValidAMIImage();
            String edition;
            if (onAMIChecker) {
                edition = amiMessage;
            } else {
                edition = odlPortalMessage;
            }

            if (configuration.getBooleanValue("enterprise.monitor")) {
                edition += "<br><br>" + framInstanceMessage;
            }

            edition += "<br><br>" + serverInfoMessage;
            return edition;
        } else {
            String edition = "";

            if (licenseName != null) {
                edition += licenseName;
            }
            // Uses the license service's isLicensed, not license.isLicensed as buildPage does.
            if (!odl.isLicensed()) {
                edition += "<br><br>" + odlPortalMessage;

                if (configuration.getBooleanValue("enterprise.monitor")) {
                    edition += "<br><br>" + framInstanceMessage;
                }
            }

            edition += "<br><br>" + serverInfoMessage;

            // Offers the manual activation link after the other text for an installed key.
            if (!noLicenseInstalled) {
                edition += "<br><br>You can use the <a class='odlManualLink' href='" + Link.reactorCommand("odlManual") +
                        "'>manual activation</a> page if you have firewall restrictions / connection problems.";
            }
            edition += "<br><br>";
            return edition;
        }

    }

    /**
     * Renders the notifications from the service in list order into one HTML string; an empty list
     * gives an empty string.
     */
    private String getNotifications() {
        StringBuilder section = new StringBuilder();

        List<DefaultNotification> lastNotifications = odlNotifications.getLastNotifications();
        for (DefaultNotification notification : lastNotifications) {
            appendNotification(notification, section);
        }

        return section.toString();
    }

    /**
     * Writes one two-column row, title on the left and message on the right, into the caller's
     * builder and returns that same builder. Severity values other than 1 and 2 leave the colour
     * empty.
     */
    private StringBuilder appendNotification(DefaultNotification notification, StringBuilder str) {
        String color = "";
        // severity 2 is shown as an error, 1 as a warning
        if (notification.getSeverity() == 2) {
            color = "#D8000C";
        } else if (notification.getSeverity() == 1) {
            color = "#f89406";
        }
        str.append("<div class='row-fluid'>");
        str.append("<div class='span1 offset4'>");
        str.append("<br>").append(notification.getTitle()).append("<br>");
        str.append("</div><div class='span4' style='color:").append(color).append(";'>");
        str.append("<br>").append(notification.getMessage()).append("<br>");
        str.append("</div>");
        str.append("</div>");
        return str;
    }

    /**
     * Shows the stored license exception once. The flag is cleared before the exception is read,
     * so it is used up even when no exception is stored. The exception text is escaped before it
     * is inserted.
     */
    private String getErrors() {
        StringBuilder trace = new StringBuilder();
        if (isDisplayLicenseException()) {
            setDisplayLicenseException(false); //Only display once.
            Throwable e = getLastLicenseException();
            if (e != null) {
                trace.append("<p class='linktextRed'>Failed to Activate License</p>")
                        .append("<p>").append("Click to redirect to <a class='odlManualLink' href='").append(Link.reactorCommand("odlManual")).append("'>manual activation.</a>")
                        .append("</p>")
                        .append("<b>").append(escapeHtml(e.toString())).append("</b><br><br>")
                        .append("<p>Please double check the above for any additional information in red and that you have entered the license key correctly.<br>")
                        .append("If you're still having issues, check the ").append(Link.reactorCommandHref("logs", "&log=odl", "odl.log")).append(" file for more information.\n")
                        .append("Also feel free to contact support via chat or email.</p><br>");
            }
        }
        return trace.toString();
    }

    /**
     * Same one-shot pattern for the network exception stored by doCmd. It is package-level and
     * static, so it can be called without an instance; it returns an empty string when nothing is
     * pending.
     */
    static String displayConnectionException() {
        StringBuilder trace = new StringBuilder();
        if (isDisplayNetworkException()) {
            setDisplayNetworkException(false); //Only display once.
            Throwable e = getLastNetworkException();
            if (e != null) {
                trace.append("<b>Connection Exception</b><br>")
                        .append("<b>" + escapeHtml(e.toString()) + "</b><br>")
                        .append("Please double check your connection and that you have entered the license key correctly.<br>")
                        .append("If you're still having issues, check the ").append(Link.reactorCommandHref("logs", "&log=odl", "odl.log")).append(" file for more information.\n")
                        .append("Also feel free to contact support via chat or email.</p><br>");
            }
        }
        return trace.toString();
    }

    /**
     * Returns null for null input. It escapes the five HTML-significant characters, for example
     * "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The builder is sized to the input length and grows as entities lengthen the output.
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static Throwable getLastLicenseException() {
        return lastLicenseException;
    }

    /**
     * Recording an exception always arms the display flag, so the same failure happening again is
     * shown again.
     */
    private static void setLastLicenseException(Exception passedException) {
        About.lastLicenseException = passedException;
        setDisplayLicenseException(true);
    }

    private static boolean isDisplayLicenseException() {
        return displayLicenseException;
    }

    private static void setDisplayLicenseException(boolean toDisplay) {
        About.displayLicenseException = toDisplay;
    }

    private static Throwable getLastNetworkException() {
        return lastNetworkException;
    }

    /**
     * Arms the network display flag in the same way, for displayConnectionException to consume.
     */
    private static void setLastNetworkException(Throwable t) {
        About.lastNetworkException = t;
        setDisplayNetworkException(true);
    }

    private static boolean isDisplayNetworkException() {
        return displayNetworkException;
    }

    private static void setDisplayNetworkException(boolean toDisplay) {
        About.displayNetworkException = toDisplay;
    }

    @Override
    protected String getPageUrlId() {
        // This id names the page builder and forms the cmd=check URL, so changing it changes both.
        return "about";
    }

    /**
     * Each bind sets its reference. The matching unbind clears it only when the service being
     * removed is the one held, so a replacement bound earlier is not lost.
     */
    protected void bindOdl(IODLicenseService odl) {
        this.odl = odl;
    }


    /**
     * Compared by identity, so a different service instance that is being unbound leaves the
     * current one in place.
     */
    protected void unbindOdl(IODLicenseService service) {
        if (odl == service)
            odl = null;
    }

    protected void bindUserManager(IUserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Same identity check as the other unbind methods; userManager becomes null only when its own
     * service is removed.
     */
    protected void unbindUserManager(IUserManager manager) {
        if (userManager == manager)
            userManager = null;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration)
            this.configuration = null;
    }

    protected void bindLicense(ILicense license) {
        this.license = license;
    }

    protected void unbindLicense(ILicense license) {
        if (this.license == license)
            this.license = null;
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version)
            this.version = null;
    }

    protected void bindMetaData(IODLServerMeta metaData) {
        this.metaData = metaData;
    }

    protected void unbindMetaData(IODLServerMeta meta) {
        if (metaData == meta)
            metaData = null;
    }

    protected void bindHelp(ILinkedHelpProvider help) {
        this.help = help;
    }

    protected void unbindHelp(ILinkedHelpProvider provider) {
        if (help == provider)
            help = null;
    }

    protected void bindOdlNotifications(IODLNotifications odlNotifications) {
        this.odlNotifications = odlNotifications;
    }

    protected void unbindOdlNotifications(IODLNotifications notifications) {
        if (odlNotifications == notifications)
            odlNotifications = null;
    }

    protected void bindAmiChecker(IAmiImageChecker amiChecker) {
        this.amiChecker = amiChecker;
    }

    /**
     * The last unbind in the class, with the same identity check; while amiChecker is null,
     * getEdition cannot build its edition text.
     */
    protected void unbindAmiChecker(IAmiImageChecker checker) {
        if (amiChecker == checker)
            amiChecker = null;
    }

}
