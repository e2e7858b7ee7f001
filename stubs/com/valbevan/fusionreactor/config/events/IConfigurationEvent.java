/* Stand-in for the host's configuration API: a service naming the reactor.conf keys it watches and the topic posted when one changes. */
package com.valbevan.fusionreactor.config.events;

import java.util.List;

public interface IConfigurationEvent
{
    List<String> buildWatcherKeys();

    String getEventTopic();
}
