/* Stand-in for the host's notification API: a plain notification. */
package com.valbevan.fusionreactor.notifications;

public class DefaultNotification implements INotification
{
    private final String title;
    private final String message;
    private final short severity;
    private final boolean dismissable;
    private final INotificationSource source;
    private boolean banner;

    public DefaultNotification(String title, String message, short severity, boolean dismissable, INotificationSource source)
    {
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.dismissable = dismissable;
        this.source = source;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public void setBanner(boolean banner)
    {
        this.banner = banner;
    }
}
