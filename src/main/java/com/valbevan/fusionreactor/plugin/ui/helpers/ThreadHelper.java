package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;

/**
 * helper to find threads of this JVM.
 */
public class ThreadHelper {

    /**
     * @param configuration the configuration, whose threads.deadlock.highlighting switches the check on
     * @return the ids of the deadlocked threads, empty when there are none or highlighting is off
     */
    public static Set<Long> getDeadlockThreadIds(IConfiguration configuration) {
        Set<Long> ids = new HashSet<Long>();
        if (!configuration.getBooleanValue("threads.deadlock.highlighting")) {
            return ids;
        }
        long[] deadlocked = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        if (deadlocked != null) {
            for (long id : deadlocked) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * @param id the thread id, as decimal text
     * @return the live thread with this id, or null when there is none or the id is not a number
     */
    public static Thread findThreadById(String id) {
        long threadId;
        try {
            threadId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == threadId) {
                return thread;
            }
        }
        return null;
    }
}
