/* Stand-in for the host's debugger agent API (an optional service: the stand-in host has none). */
package com.valbevan.fusionreactor.plugins.jvmti.api;

public interface IJvmtiFeatures
{
    boolean isAgentInstaller();

    boolean hasExceptionSupport();
}
