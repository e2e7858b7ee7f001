/* Stand-in for the host's notification API: the service that holds the notifications. */
package com.valbevan.fusionreactor.notifications;

public interface INotificationService
{
    void registerNotification(INotification notification);

    void deregisterNotification(INotification notification);

    INotificationManager getManagerInstance();
}
