/* Stand-in for the host's licence API: the licence service's recent notifications. */
package com.valbevan.fusionreactor.plugin.api;

import com.valbevan.fusionreactor.notifications.DefaultNotification;

import java.util.List;

public interface IODLNotifications
{
    List<DefaultNotification> getLastNotifications();

    /** Mark a licence notification read; returns an error message, or null when it was marked. */
    String markAsRead(String licensingId);
}
