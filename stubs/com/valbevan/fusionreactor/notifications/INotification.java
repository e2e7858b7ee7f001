/* Stand-in for the host's notification API: one notification. */
package com.valbevan.fusionreactor.notifications;

public interface INotification
{
    String getTitle();

    String getMessage();
}
