/*
 * Registers an OSGi configuration-event service that names the web server settings to watch and
 * the topic to use when any of them changes. JettyServiceController subscribes to this topic and
 * starts or stops the web server when the event arrives.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.jetty;

import com.valbevan.fusionreactor.config.events.IConfigurationEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IConfigurationEvent.class)
public class ConfigEvent implements IConfigurationEvent {

    /**
     * Must match the topic JettyServiceController registers for, or config changes go unnoticed.
     */
    public static final String CONFIG_EVENT_TOPIC = "rest-server-config-change";

    @Override
    public List<String> buildWatcherKeys() {
        // A new list is built on each call. It holds the same fourteen keys that
        // JettyServiceController.loadProperties reads.
        ArrayList<String> strings = new ArrayList<>();
        strings.add("org.apache.felix.http.host");
        strings.add("org.osgi.service.http.port");
        strings.add("org.osgi.service.http.port.secure");
        strings.add("org.apache.felix.https.keystore");
        strings.add("org.apache.felix.https.keystore.password");
        strings.add("org.apache.felix.https.keystore.key.password");
        strings.add("org.apache.felix.https.enable");
        strings.add("org.apache.felix.http.enable");
        strings.add("org.apache.felix.https.truststore");
        strings.add("org.apache.felix.https.truststore.password");
        strings.add("org.apache.felix.https.sni.certrequired");
        strings.add("org.apache.felix.https.sni.hostcheck");
        strings.add("org.apache.felix.https.sts.maxage");
        strings.add("org.apache.felix.https.sts.includesubdomains");
        return strings;
    }

    @Override
    public String getEventTopic() {
        return CONFIG_EVENT_TOPIC;
    }

}
