/* Stand-in for the host's notification API: who raised a notification. */
package com.valbevan.fusionreactor.notifications;

public interface INotificationSource
{
    String getID();

    String getName();
}
