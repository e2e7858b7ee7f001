/* Stand-in for the host's version API. */
package com.valbevan.fusionreactor.api;

import java.util.Date;

public interface IVersion
{
    String getVersion();

    String getBuildString();

    int getMajor();

    int getMinor();

    int getMicro();

    Date getBuildTime();

    String getBranch();

    String getBuildNumber();

    String getCommitRevision();
}
