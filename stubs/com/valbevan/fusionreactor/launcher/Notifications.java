/* Stand-in for the host's notification service: holds the registered notifications, and the manager that the notifications page marks and removes them through. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notifications implements INotificationService
{
    public final List<INotification> registered = new CopyOnWriteArrayList<>();
    /** The seen state that the manager has set, by registered notification. */
    private final Map<INotification, Boolean> seen = Collections.synchronizedMap(new IdentityHashMap<INotification, Boolean>());
    private final INotificationManager manager = new Manager();

    public void registerNotification(INotification notification)
    {
        registered.add(notification);
    }

    public void deregisterNotification(INotification notification)
    {
        registered.remove(notification);
        seen.remove(notification);
    }

    public INotificationManager getManagerInstance()
    {
        return manager;
    }

    /** The registered notifications, each showing the seen state that the manager keeps; ids are their hash codes. */
    private final class Manager implements INotificationManager
    {
        public INotification[] getNotifications()
        {
            List<INotification> all = new ArrayList<>();
            for (INotification notification : registered)
                all.add(new Held(notification));
            return all.toArray(new INotification[0]);
        }

        public void setSeen(INotification notification, boolean isSeen)
        {
            seen.put(notification instanceof Held ? ((Held) notification).held : notification, isSeen);
        }

        public INotification findByHashCode(int hashCode)
        {
            for (INotification notification : registered)
                if (notification.hashCode() == hashCode)
                    return new Held(notification);
            return null;
        }

        public void deleteByHashCode(int hashCode)
        {
            for (INotification notification : registered)
                if (notification.hashCode() == hashCode)
                    deregisterNotification(notification);
        }
    }

    /** A registered notification as the manager shows it. */
    private final class Held implements INotification
    {
        final INotification held;

        Held(INotification held)
        {
            this.held = held;
        }

        public boolean isSeen()
        {
            Boolean isSeen = seen.get(held);
            return isSeen == null ? held.isSeen() : isSeen;
        }

        public String getTitle()
        {
            return held.getTitle();
        }

        public String getMessage()
        {
            return held.getMessage();
        }

        public INotificationSource getSource()
        {
            return held.getSource();
        }

        public long getCreated()
        {
            return held.getCreated();
        }

        public short getSeverity()
        {
            return held.getSeverity();
        }

        public boolean allowRawHTML()
        {
            return held.allowRawHTML();
        }

        public boolean isDismissable()
        {
            return held.isDismissable();
        }

        public boolean isPermanent()
        {
            return held.isPermanent();
        }

        public boolean isCanBeMarkedAsRead()
        {
            return held.isCanBeMarkedAsRead();
        }

        public boolean isCanBeMarkedAsUnread()
        {
            return held.isCanBeMarkedAsUnread();
        }

        public String getLicensingId()
        {
            return held.getLicensingId();
        }

        @Override
        public int hashCode()
        {
            return held.hashCode();
        }

        @Override
        public boolean equals(Object other)
        {
            return other instanceof Held && ((Held) other).held == held;
        }
    }
}
