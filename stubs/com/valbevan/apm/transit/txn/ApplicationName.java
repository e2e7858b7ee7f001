/*
 * Stand-in for the host's transaction registry API: the name of the application that a
 * transaction belongs to. Every name created is tracked.
 */
package com.valbevan.apm.transit.txn;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

public abstract class ApplicationName
{
    private static final Set<ApplicationName> CREATED = Collections.newSetFromMap(new WeakHashMap<ApplicationName, Boolean>());

    {
        synchronized (CREATED)
        {
            CREATED.add(this);
        }
    }

    /** The names of the applications seen so far, sorted; a new collection. */
    public static Collection<String> getTracked()
    {
        Set<String> names = new TreeSet<>();
        synchronized (CREATED)
        {
            for (ApplicationName name : CREATED)
                names.add(name.getName());
        }
        return names;
    }

    public abstract String getName();
}
