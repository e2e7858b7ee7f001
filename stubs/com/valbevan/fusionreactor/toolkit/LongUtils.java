/* Stand-in for the host's toolkit: helpers for long values. */
package com.valbevan.fusionreactor.toolkit;

import java.util.List;

public class LongUtils
{
    public static long[] toArray(List<Long> values)
    {
        long[] array = new long[values.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = values.get(i);
        return array;
    }
}
