/* Stand-in for the host's metrics store API: a series of numbers. */
package com.valbevan.apm.metro.api;

public interface NumericSeries<T extends Number> extends Series<T>
{
}
