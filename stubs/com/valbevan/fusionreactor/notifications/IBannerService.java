/* Stand-in for the host's notification API: the banner service, of which the pages use the priorities. */
package com.valbevan.fusionreactor.notifications;

public interface IBannerService
{
    enum BannerPriority
    {
        INFO, WARN, ERROR
    }
}
