/* Stand-in for the host's licence API: whether this machine runs a cloud image that carries a licence. */
package com.valbevan.fusionreactor.plugin.api;

public interface IAmiImageChecker
{
    String getAMITypeString();

    boolean isRunningOnValidAMIImage();
}
