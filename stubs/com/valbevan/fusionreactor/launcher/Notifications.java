/* Stand-in for the host's notification service: holds the registered notifications. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notifications implements INotificationService
{
    public final List<INotification> registered = new CopyOnWriteArrayList<>();

    public void registerNotification(INotification notification)
    {
        registered.add(notification);
    }

    public void deregisterNotification(INotification notification)
    {
        registered.remove(notification);
    }
}
