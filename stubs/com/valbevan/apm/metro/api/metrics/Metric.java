/* Stand-in for the host's metrics store API: one value of a series, with its time. */
package com.valbevan.apm.metro.api.metrics;

public interface Metric<T>
{
    T getValue();

    /** Epoch ms. */
    long getTimestamp();
}
