/* Stand-in for the host's version service: the stand-in host's own version from version.properties. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.api.IVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Loads version.properties once when built; version parts split on dots and hyphens, so 2.4.1-rc
 * gives 2, 4 and 1, and missing parts give 0.
 */
public class Version implements IVersion
{
    private final Properties properties = new Properties();

    Version() throws IOException
    {
        try (InputStream in = Version.class.getResourceAsStream("version.properties"))
        {
            properties.load(in);
        }
    }

    public String getVersion()
    {
        return properties.getProperty("version");
    }

    /** The build number with the commit it was built from. */
    public String getBuildString()
    {
        return getBuildNumber() + " (" + getCommitRevision() + ")";
    }

    private int part(int index)
    {
        String[] parts = getVersion().split("[.-]");
        return parts.length > index ? Integer.parseInt(parts[index]) : 0;
    }

    public int getMajor()
    {
        return part(0);
    }

    public int getMinor()
    {
        return part(1);
    }

    public int getMicro()
    {
        return part(2);
    }

    public Date getBuildTime()
    {
        return Date.from(java.time.Instant.parse(properties.getProperty("build.time")));
    }

    public String getBranch()
    {
        return properties.getProperty("branch");
    }

    public String getBuildNumber()
    {
        return properties.getProperty("build.number");
    }

    public String getCommitRevision()
    {
        return properties.getProperty("commit.revision");
    }
}
