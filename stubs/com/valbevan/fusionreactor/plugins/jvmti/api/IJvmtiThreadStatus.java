/* Stand-in for the host's debugger agent API: thread suspension (an optional service: the stand-in host has none). */
package com.valbevan.fusionreactor.plugins.jvmti.api;

public interface IJvmtiThreadStatus
{
    boolean hasSuspendSupport();

    boolean isPaused(long threadId);

    boolean canSuspendThread(long threadId);
}
