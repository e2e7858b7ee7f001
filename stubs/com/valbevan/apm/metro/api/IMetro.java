/* Stand-in for the host's metrics store API: the store of series, looked up by id or pattern. */
package com.valbevan.apm.metro.api;

import java.util.List;
import java.util.regex.Pattern;

public interface IMetro
{
    /** The series with this id, or null. */
    Series<?> getSeries(String id);

    /** The series whose whole id matches the pattern, in id order; a new list. */
    List<Series<?>> getSeries(Pattern pattern);

    List<Series<?>> getAllSeries();
}
