/* Stand-in for the host's notification API: the registered notifications, as the notifications page handles them. */
package com.valbevan.fusionreactor.notifications;

public interface INotificationManager
{
    /** The registered notifications; a new array. */
    INotification[] getNotifications();

    void setSeen(INotification notification, boolean seen);

    /** The notification whose hashCode() is this, or null. */
    INotification findByHashCode(int hashCode);

    /** Removes the notification whose hashCode() is this, if any. */
    void deleteByHashCode(int hashCode);
}
