/*
 * Stand-in for the host's session tracker (ISessionTracker): counts the sessions of each
 * application as they are created, destroyed or refused (the stand-in host runs no applications,
 * so tests and the launcher report them), and each second records the
 * /com/valbevan/fusionreactor/sessions/{active,created,destroyed,rejected}/<app> series of "/total"
 * and of the applications listed in session.tracking.apps (a JSON list of names); the series of an
 * application no longer listed are removed.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.ISessionTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SessionTracker implements ISessionTracker
{
    public static final String TOTAL = "/total";
    private static final String ROOT = "/com/valbevan/fusionreactor/sessions/";
    private static final String[] KINDS = {"active", "created", "destroyed", "rejected"};
    /** Indexes into an application's figures. */
    private static final int ACTIVE = 0, CREATED = 1, DESTROYED = 2, REJECTED = 3;

    private final MetroStore metro;
    private final IConfiguration conf;
    /** Per application and "/total": active, created, destroyed, rejected so far, then created, destroyed, rejected since the last sample. */
    private final Map<String, long[]> figures = new LinkedHashMap<>();
    /** The applications whose series are recorded. */
    private final Set<String> recorded = new HashSet<>();

    public SessionTracker(MetroStore metro, IConfiguration conf)
    {
        this.metro = metro;
        this.conf = conf;
        figures.put(TOTAL, new long[7]);
    }

    /** A session of this application was created. */
    public void created(String application)
    {
        count(application, CREATED, 1);
    }

    /** A session of this application ended. */
    public void destroyed(String application)
    {
        count(application, DESTROYED, -1);
    }

    /** The application refused a new session. */
    public void rejected(String application)
    {
        count(application, REJECTED, 0);
    }

    private synchronized void count(String application, int kind, int activeChange)
    {
        long[] own = figures(name(application));
        long[] total = figures.get(TOTAL);
        for (long[] app : own == total ? new long[][] {total} : new long[][] {own, total})
        {
            app[kind]++;
            app[kind + 3]++;
            app[ACTIVE] = Math.max(0, app[ACTIVE] + activeChange);
        }
    }

    private static String name(String application)
    {
        return application.startsWith("/") ? application : "/" + application;
    }

    private long[] figures(String application)
    {
        long[] app = figures.get(application);
        if (app == null)
        {
            app = new long[7];
            figures.put(application, app);
        }
        return app;
    }

    /** Records this second's figures of "/total" and of the tracked applications. */
    public void sample(long now)
    {
        Set<String> tracked = tracked();
        tracked.add(TOTAL);
        Map<String, long[]> taken = new LinkedHashMap<>();
        synchronized (this)
        {
            for (Map.Entry<String, long[]> entry : figures.entrySet())
            {
                long[] app = entry.getValue();
                taken.put(entry.getKey(), new long[] {app[ACTIVE], app[4], app[5], app[6]});
                app[4] = app[5] = app[6] = 0;
            }
        }
        for (String application : tracked)
        {
            long[] app = taken.containsKey(application) ? taken.get(application) : new long[4];
            for (int i = 0; i < KINDS.length; i++)
                metro.record(ROOT + KINDS[i] + application, now, app[i]);
        }
        for (String application : recorded)
            if (!tracked.contains(application))
                for (String kind : KINDS)
                    metro.remove(ROOT + kind + application);
        recorded.clear();
        recorded.addAll(tracked);
    }

    /** The names in session.tracking.apps; none when it is not a JSON list. */
    private Set<String> tracked()
    {
        Set<String> names = new HashSet<>();
        String apps = conf.getStringValue("session.tracking.apps");
        try
        {
            Object list = apps == null ? null : new JSONParser().parse(apps);
            if (list instanceof JSONArray)
                for (Object name : (JSONArray) list)
                    names.add(name(String.valueOf(name)));
        }
        catch (ParseException e)
        {
            // not a list: nothing is tracked
        }
        return names;
    }

    @Override
    public synchronized Collection<String> getApplicationNames()
    {
        return new ArrayList<>(figures.keySet());
    }

    @Override
    public long getActive()
    {
        return getActive(TOTAL);
    }

    @Override
    public long getTotalCount()
    {
        return getTotalCount(TOTAL);
    }

    @Override
    public long getActive(String application)
    {
        return figure(application, ACTIVE);
    }

    @Override
    public long getCreated(String application)
    {
        return figure(application, CREATED);
    }

    @Override
    public long getDestroyed(String application)
    {
        return figure(application, DESTROYED);
    }

    @Override
    public long getRejected(String application)
    {
        return figure(application, REJECTED);
    }

    /** Every session created so far counts. */
    @Override
    public long getTotalCount(String application)
    {
        return figure(application, CREATED);
    }

    private synchronized long figure(String application, int kind)
    {
        long[] app = figures.get(name(application));
        return app == null ? Long.MIN_VALUE : app[kind];
    }
}
