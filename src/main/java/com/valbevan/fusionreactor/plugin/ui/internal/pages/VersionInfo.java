/*
 * Serves a JSON page describing the running build and its license state. When the page command
 * runs, it reads the injected version and license services, derives a compact numeric version and
 * a build string, and formats the build time in GMT. It then stores the serialized properties as
 * the page text. Both services are set through the bind and unbind methods, and doCommand reads
 * them without null checks.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.json.simple.JSONValue;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class VersionInfo extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILicense licensing;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;

    @Override
    protected void doCommand() throws Exception {
        Properties instanceProperties = new Properties();
        String frVersion = version.getVersion();
        // Dots are removed and everything from the first hyphen on is dropped, so "8.2.1-beta"
        // becomes "821".
        String intVersion = frVersion.replace(".", "");
        int minus = intVersion.indexOf('-');
        if (minus != -1) {
            intVersion = intVersion.substring(0, minus);
        }
        instanceProperties.put("frVersion", intVersion);
        instanceProperties.put("buildNumber", generateBuildString());
        instanceProperties.put("buildTime", formatDate(version.getBuildTime()));
        instanceProperties.put("version", version.getVersion());
        instanceProperties.put("majorRev", version.getMajor());
        instanceProperties.put("minorRev", version.getMinor());
        instanceProperties.put("microRev", version.getMicro());
        instanceProperties.put("type", String.valueOf(licensing.getType()));
        // The license state is lower-cased, while the type is passed through as its string form.
        instanceProperties.put("state", String.valueOf(licensing.getState()).toLowerCase());

        setPageString(JSONValue.toJSONString(instanceProperties));
    }

    private String generateBuildString() {
        String branch = version.getBranch();
        // On the master branch no suffix is added; otherwise ".branch" is appended, so build 42 at
        // revision abc on branch dev gives "fusionreactor.42.abc.dev".
        if ("master".equals(branch)) {
            branch = "";
        } else {
            branch = "." + branch;
        }
        return "fusionreactor." + version.getBuildNumber() + "." + version.getCommitRevision() + branch;
    }

    private String formatDate(Date date) {
        // A new formatter is built on each call, and the US locale keeps the day and month names
        // in English whatever the server default is.
        SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return gmtFrmt.format(date);
    }

    @Override
    protected String getPageUrlId() {
        return "versionInfo";
    }

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    protected void bindLicensing(ILicense licensing) {
        this.licensing = licensing;
    }

    protected void unbindLicensing(ILicense license) {
        // The field is cleared only when the departing service is the one held, so a replacement
        // bound before the old one unbinds is kept.
        if (this.licensing == license) {
            this.licensing = null;
        }
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }
}
