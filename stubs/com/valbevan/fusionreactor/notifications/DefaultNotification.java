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
    private final long created = System.currentTimeMillis();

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

    public INotificationSource getSource()
    {
        return source;
    }

    public long getCreated()
    {
        return created;
    }

    public short getSeverity()
    {
        return severity;
    }

    /** Plain text: the page escapes it. */
    public boolean allowRawHTML()
    {
        return false;
    }

    /** Unseen when raised; the notification manager keeps what is seen since. */
    public boolean isSeen()
    {
        return false;
    }

    public boolean isDismissable()
    {
        return dismissable;
    }

    public boolean isPermanent()
    {
        return false;
    }

    public boolean isCanBeMarkedAsRead()
    {
        return true;
    }

    public boolean isCanBeMarkedAsUnread()
    {
        return true;
    }

    /** Not a licence notification. */
    public String getLicensingId()
    {
        return null;
    }

    /** The name of a severity: 0 information, 1 warning, 2 error. */
    public static String decodeSeverity(short severity)
    {
        switch (severity)
        {
            case 0:
                return "Info";
            case 1:
                return "Warning";
            case 2:
                return "Error";
            default:
                return String.valueOf(severity);
        }
    }

    public void setBanner(boolean banner)
    {
        this.banner = banner;
    }
}
