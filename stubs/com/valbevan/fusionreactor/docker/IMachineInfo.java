/* Stand-in for the host's machine API: what this machine and its container say about themselves. */
package com.valbevan.fusionreactor.docker;

import java.util.List;

public interface IMachineInfo
{
    boolean isInDocker();

    boolean dockerEnvExists();

    boolean containerEnvExists();

    boolean isKubernetes();

    boolean isOnFarGate();

    String getBootID();

    String getSessionID();

    String getProductUUID();

    String getKernel();

    String getMotherboardInfo();

    String getContainerID();

    String getFullContainerID(List<String> cgroups);

    List<String> getCGroups();

    String getFSData();
}
