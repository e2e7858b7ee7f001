/* Stand-in for the host's notification API: one notification. */
package com.valbevan.fusionreactor.notifications;

public interface INotification
{
    String getTitle();

    String getMessage();

    INotificationSource getSource();

    /** When it was raised, epoch ms. */
    long getCreated();

    /** 0 information, 1 warning, 2 error. */
    short getSeverity();

    /** True when the title and message are HTML to show as such. */
    boolean allowRawHTML();

    boolean isSeen();

    boolean isDismissable();

    /** A permanent notification cannot be marked read or unread. */
    boolean isPermanent();

    boolean isCanBeMarkedAsRead();

    boolean isCanBeMarkedAsUnread();

    /** The licence server's id of a licence notification, else null. */
    String getLicensingId();
}
