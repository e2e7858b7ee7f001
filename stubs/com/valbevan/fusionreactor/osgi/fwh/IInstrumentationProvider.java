/* Stand-in for the host's instrumentation API: the JVM's Instrumentation and deep object sizes. */
package com.valbevan.fusionreactor.osgi.fwh;

import java.lang.instrument.Instrumentation;

public interface IInstrumentationProvider
{
    Instrumentation getInstrumentation();

    /** The bytes of the object and of everything that it reaches. */
    long getDeepObjectSize(Object object);
}
