/*
 * Stand-in for the host's instrumentation provider (IInstrumentationProvider): the JVM's
 * Instrumentation from an agent that Byte Buddy's agent package (net.bytebuddy:byte-buddy-agent)
 * attaches to this JVM on first use; deep object sizes from OpenJDK's object layout tool
 * (org.openjdk.jol:jol-core), which walks the object graph.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.openjdk.jol.info.GraphStats;

public class InstrumentationProvider implements IInstrumentationProvider
{
    private Instrumentation instrumentation;

    public synchronized Instrumentation getInstrumentation()
    {
        if (instrumentation == null)
            instrumentation = ByteBuddyAgent.install();
        return instrumentation;
    }

    public long getDeepObjectSize(Object object)
    {
        return GraphStats.parseInstance(object).totalSize();
    }
}
