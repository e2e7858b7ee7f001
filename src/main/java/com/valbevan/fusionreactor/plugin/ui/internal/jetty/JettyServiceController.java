package com.valbevan.fusionreactor.plugin.ui.internal.jetty;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.startlevel.StartLevel;

/**
 * Drives the Felix HTTP (Jetty) service from reactor.conf by pushing property sets to its
 * ManagedService. Startup failures walk a fallback chain: last good settings, then defaults, then
 * notify only. ConfigurationPolicy.IGNORE lets it activate without a Configuration Admin entry of
 * its own.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JettyServiceController implements EventHandler, FrameworkListener {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration reactorConf;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IFusionLoggerService logger;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin cmConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private INotificationService notificationService;

    private ComponentContext component;
    private ManagedService jetty;
    private ServiceRegistration<?> eventListener;
    /**
     * Settings captured on the last jetty-startup-complete event. Null until Jetty has started
     * once.
     */
    private Dictionary lastGood;
    /**
     * The settings of the last start, which become lastGood when Jetty reports it started.
     */
    private Dictionary started;
    /**
     * Startup failures since the last success. This selects the fallback step in handleEvent.
     */
    private int errorCount = 0;
    /**
     * Kept so the next notification replaces it instead of adding another.
     */
    private INotification lastNotification;

    /**
     * Activate OSGi component. This registers for events and looks up the jetty server.
     *
     * @param component the context for this component
     */
    @Activate
    protected void activate(ComponentContext component) {
        // Must be set first, because migrate, the registrations and findJetty all go through the
        // component context.
        this.component = component;
        // Runs before anything can start Jetty, so loadProperties already sees the migrated
        // values.
        migrate();
        String[] topics = new String[]{ConfigEvent.CONFIG_EVENT_TOPIC, "jetty-startup-error", "jetty-startup-complete"};
        Dictionary<String, Object> props = new Hashtable<>();
        props.put(EventConstants.EVENT_TOPIC, topics);

        eventListener = this.component.getBundleContext().registerService(EventHandler.class.getName(), this, props);
        this.component.getBundleContext().addFrameworkListener(this);

        // May leave jetty null if the HTTP service is not registered yet. start and stop look it
        // up again.
        findJetty();
    }

    /**
     * Moves web-server keys from the legacy osgi/fr-osgi.conf into reactor.conf. Each key is
     * removed from the loaded table, and updateOsgiConf writes back only what is left. Password
     * keys go through Des.enc and are read back with getEncodedValue.
     */
    private void migrate() {
        Hashtable<Object, Object> fromOSGI = loadFromOSGI();
        if (fromOSGI == null) {
            log("No fr-osgi.conf to migrate.");
            return;
        }
        log("Migrating fr-osgi.conf to reactor.conf.");
        // try and save the settings to the reactor conf
        Object felixHost = fromOSGI.remove("org.apache.felix.http.host");
        saveIfNotNull("org.apache.felix.http.host", felixHost);
        Object httpPort = fromOSGI.remove("org.osgi.service.http.port");
        saveIfNotNull("org.osgi.service.http.port", httpPort);
        Object httpsPort = fromOSGI.remove("org.osgi.service.http.port.secure");
        saveIfNotNull("org.osgi.service.http.port.secure", httpsPort);
        Object felixKeystore = fromOSGI.remove("org.apache.felix.https.keystore");
        saveIfNotNull("org.apache.felix.https.keystore", felixKeystore);
        Object felixKeystorePassword = fromOSGI.remove("org.apache.felix.https.keystore.password");
        saveEncodedIfNotNull("org.apache.felix.https.keystore.password", felixKeystorePassword);
        Object felixKeystoreKeyPassword = fromOSGI.remove("org.apache.felix.https.keystore.key.password");
        saveEncodedIfNotNull("org.apache.felix.https.keystore.key.password", felixKeystoreKeyPassword);
        Object felixHttpsEnable = fromOSGI.remove("org.apache.felix.https.enable");
        saveIfNotNull("org.apache.felix.https.enable", felixHttpsEnable);
        Object felixHttpEnable = fromOSGI.remove("org.apache.felix.http.enable");
        saveIfNotNull("org.apache.felix.http.enable", felixHttpEnable);
        Object felixTruststore = fromOSGI.remove("org.apache.felix.https.truststore");
        saveIfNotNull("org.apache.felix.https.truststore", felixTruststore);
        Object felixTruststorePassword = fromOSGI.remove("org.apache.felix.https.truststore.password");
        saveEncodedIfNotNull("org.apache.felix.https.truststore.password", felixTruststorePassword);
        updateOsgiConf(fromOSGI);
    }

    private void saveEncodedIfNotNull(String key, Object password) {
        if (password == null) {
            return;
        }
        saveIfNotNull(key, Des.enc(String.valueOf(password)));
    }

    private void saveIfNotNull(String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            // A rejected value is only logged. Its key has already been removed from the table
            // that gets written back.
            reactorConf.setValue(key, String.valueOf(value));
        } catch (ConfigurationInvalidException e) {
            log("Could not save value: " + e.toString());
        }
    }

    private void updateOsgiConf(Hashtable<Object, Object> fromOSGI) {
        String instanceRoot = reactorConf.getStringValue("instance_location");
        File file = new File(instanceRoot, "osgi/fr-osgi.conf");
        if (file.exists()) {
            // An empty table means every key was moved, so the legacy file is deleted instead of
            // being rewritten.
            if (fromOSGI.size() == 0) {
                file.delete();
            } else {
                Properties properties = new Properties();
                properties.putAll(fromOSGI);
                try (FileWriter writer = new FileWriter(file)) {
                    properties.store(writer, "Moved JETTY settings to reactor.conf");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null only when the file does not exist. After a read error, whatever was loaded is
     * still returned.
     */
    private Hashtable<Object, Object> loadFromOSGI() {
        String instanceRoot = reactorConf.getStringValue("instance_location");
        File file = new File(instanceRoot, "osgi/fr-osgi.conf");
        if (file.exists()) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return properties;
        }
        return null;
    }

    /**
     * Try and find the Jetty server instance
     */
    private void findJetty() {
        // Once found, the service is cached and is not looked up again.
        if (jetty == null) {
            try {
                ServiceReference<?>[] serviceReferences = component.getBundleContext()
                    .getServiceReferences(ManagedService.class.getName(), "(" + Constants.SERVICE_PID + "=" + "org.apache.felix.http" + ")");
                // With zero or several matches jetty stays null, and callers then skip starting or
                // stopping.
                if (serviceReferences == null || serviceReferences.length == 0        /* not found      */) {
                    return;
                }
                if (serviceReferences.length > 1         /* should be once */) {
                    return;
                }
                ServiceReference<?> serviceReference = serviceReferences[0];
                jetty = (ManagedService) component.getBundleContext().getService(serviceReference);
            } catch (InvalidSyntaxException e) {
                // cant happen
                debug("Failed to find Jetty server!", e);
            }
        }
    }

    /**
     * Send this message to the logging impl. If it is available.
     *
     * @param message the message to send to the logger
     */
    private void debug(String message) {
        if (logger != null)
            logger.log(Level.FINEST, message);
    }

    /**
     * Send this message to the logging impl. If it is available.
     *
     * @param message the message to send to the logger
     * @param e       the exception thrown
     */
    private void debug(String message, Exception e) {
        if (logger != null)
            logger.log(Level.FINEST, message, e);
    }

    /**
     * Send this message to the logging impl. If it is available.
     *
     * @param message the message to send to the logger
     */
    private void log(String message) {
        if (logger != null)
            logger.log(Level.INFO, message);
    }

    /**
     * Deactivate the WebServer component. This stops jetty if we can find it.
     *
     * @param component the context for this component.
     */
    @Deactivate
    protected void deactivate(ComponentContext component) {
        // stop runs before component is cleared, because findJetty needs the bundle context.
        stop();
        this.component.getBundleContext().removeFrameworkListener(this);
        this.component = null;
        if (eventListener != null)
            eventListener.unregister();
    }

    /**
     * Stop the jetty service. We do this by finding the Jetty ManagedService and calling it updating it with disabled properties.
     */
    private void stop() {
        findJetty();
        if (jetty != null) {
            try {
                log("Stopping Jetty Service.");
                // Only the two enable flags are sent, both false, which turns off HTTP and HTTPS.
                Dictionary<String, Object> props = new Hashtable<>();
                // Update to the 'disabled' state
                props.put("org.apache.felix.https.enable", false);
                props.put("org.apache.felix.http.enable", false);
                jetty.updated(props);
            } catch (Exception e) {
                debug("Failed to stop Jetty server!", e);
            }
        }
    }

    private void start() {
        try {
            // Failures that reach this catch become a jetty-startup-error event, so they enter the
            // same fallback chain as a failed Jetty start.
            start(loadProperties());
        } catch (Exception e) {
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("message", e.getMessage());
            handleEvent(new Event("jetty-startup-error", properties));
        }
    }

    /**
     * Start the jetty service. We do this by finding the Jetty ManagedService and calling it updating it with enabled properties.
     */
    private void start(Dictionary props) {
        findJetty();
        if (jetty != null) {
            try {
                log("Starting Jetty Service.");
                Dictionary newProps = new Hashtable<>();
                // Keys with a null, "" or "null" value are left out of the update. For example,
                // the empty keystore entries from loadDefaults are not sent at all.
                for (Enumeration keys = props.keys(); keys.hasMoreElements(); ) {
                    Object key = keys.nextElement();
                    Object value = props.get(key);
                    if (value == null || value.equals("") || value.equals("null")) {
                        // no value, skip
                        continue;
                    }
                    newProps.put(key, value);
                }
                started = props;
                jetty.updated(newProps);
            } catch (Exception e) {
                debug("Failed to start Jetty server!", e);
            }
        }
    }

    /**
     * Reads the current web-server settings from reactor.conf. Passwords are read through
     * getEncodedValue with "" as the fallback, so an unset password is later dropped by
     * start(Dictionary).
     */
    private Dictionary loadProperties() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("org.apache.felix.http.host", reactorConf.getStringValue("org.apache.felix.http.host"));
        hashtable.put("org.osgi.service.http.port", reactorConf.getStringValue("org.osgi.service.http.port"));
        hashtable.put("org.osgi.service.http.port.secure", reactorConf.getStringValue("org.osgi.service.http.port.secure"));
        hashtable.put("org.apache.felix.https.keystore", reactorConf.getStringValue("org.apache.felix.https.keystore"));
        hashtable.put("org.apache.felix.https.keystore.password", reactorConf.getEncodedValue("org.apache.felix.https.keystore.password", ""));
        hashtable.put("org.apache.felix.https.keystore.key.password", reactorConf.getEncodedValue("org.apache.felix.https.keystore.key.password", ""));
        hashtable.put("org.apache.felix.https.enable", reactorConf.getStringValue("org.apache.felix.https.enable"));
        hashtable.put("org.apache.felix.http.enable", reactorConf.getStringValue("org.apache.felix.http.enable"));
        hashtable.put("org.apache.felix.https.truststore", reactorConf.getStringValue("org.apache.felix.https.truststore"));
        hashtable.put("org.apache.felix.https.truststore.password", reactorConf.getEncodedValue("org.apache.felix.https.truststore.password", ""));
        hashtable.put("org.apache.felix.https.sni.certrequired", reactorConf.getStringValue("org.apache.felix.https.sni.certrequired"));
        hashtable.put("org.apache.felix.https.sni.hostcheck", reactorConf.getStringValue("org.apache.felix.https.sni.hostcheck"));
        hashtable.put("org.apache.felix.https.sts.maxage", reactorConf.getStringValue("org.apache.felix.https.sts.maxage"));
        hashtable.put("org.apache.felix.https.sts.includesubdomains", reactorConf.getStringValue("org.apache.felix.https.sts.includesubdomains"));
        return hashtable;
    }

    /**
     * Handle config change and jetty startup events
     *
     * @param event the event that has come in.
     */
    @Override
    public void handleEvent(Event event) {
        // The config topic is matched ignoring case; the two Jetty topics must match exactly.
        if (event.getTopic().equalsIgnoreCase(ConfigEvent.CONFIG_EVENT_TOPIC)) {
            // check whether the web server should be enabled
            boolean active = reactorConf.getBooleanValue("org.apache.felix.http.enable") || reactorConf.getBooleanValue("org.apache.felix.https.enable");
            if (active) {
                // start it
                start();
            } else {
                stop();
            }
        } else if (event.getTopic().equals("jetty-startup-error")) {
            // Fallback chain: a first failure with a known good config retries that config. A
            // second failure, or a first failure with none known, uses the defaults. Any other
            // count only notifies. Every path increments errorCount before it starts, so that the
            // jetty-startup-complete of that start resets it, and only that event resets it.
            errorCount++;
            if (errorCount == 1 && lastGood != null) {
                // failed on connection, on first attempt and we have a previously good config
                Object message = event.getProperty("message");
                debug("Attempting to start FusionReactor web server using the last good configuration.");
                start(lastGood);
                postNotification("There has been an error starting the web server: " + message + " , please check the configuration. FusionReactor has reverted to the previous configuration.");
            } else if ((errorCount == 2 && lastGood != null) || (lastGood == null && errorCount == 1)) {
                // failed on second attempt, or we dont have a config that was previously good
                // start with defaults
                start(loadDefaults());
                postNotification("The web server was not able to start with the current settings, FusionReactor is defaulting to the settings in the agent string.");
            } else {
                String message = "The web server was not able to start with current settings, or defaults. FusionReactor will not be available on the internal web server. ";
                // failed on last attempt
                postNotification(message);
                // Printed to both streams so the message is visible even with no logger service
                // bound.
                System.out.println("ERROR FusionReactor WS:" + message);
                System.err.println("ERROR FusionReactor WS:" + message);
            }
        } else if (event.getTopic().equals("jetty-startup-complete")) {
            // The snapshot is the properties Jetty was actually started with, which after a
            // fallback are the last good settings or the defaults, not reactor.conf.
            lastGood = started;
            errorCount = 0;
        }
    }

    /**
     * Load the default settings for the web server.
     *
     * @return the default settings to start with
     */
    private Dictionary loadDefaults() {
        // The port comes from the launch registry's instance_info, or "-1" when instance.port is
        // absent. 8088 is used only when the registry filter is rejected.
        String port;
        try {
            ServiceReference<?>[] launchRegistries = component.getBundleContext().getServiceReferences(Map.class.getName(), "(LaunchRegistry=true)");
            ServiceReference<?> serviceReference = launchRegistries[0];
            // noinspection unchecked
            Map launchMap = (Map) component.getBundleContext().getService(serviceReference);
            // noinspection unchecked
            Map instanceInfo = (Map) launchMap.get("instance_info");
            Object portObj = instanceInfo.get("instance.port");
            port = portObj == null ? "-1" : String.valueOf(portObj);
        } catch (InvalidSyntaxException e) {
            if (logger != null) {
                logger.log(Level.INFO, "Unable to retrieve LaunchRegistry, defaulting to port 8088.");
            }
            // backup port
            port = "8088";
        }

        // HTTPS is off and plain HTTP is on, on all interfaces. The empty store entries are
        // filtered out by start(Dictionary).
        Hashtable hashtable = new Hashtable();
        hashtable.put("org.apache.felix.https.enable", "false");
        hashtable.put("org.apache.felix.http.enable", "true");
        hashtable.put("org.apache.felix.http.enable", "true");
        hashtable.put("org.apache.felix.http.host", "0.0.0.0");
        hashtable.put("org.osgi.service.http.port", port);
        hashtable.put("org.apache.felix.https.keystore", "");
        hashtable.put("org.apache.felix.https.keystore.password", "");
        hashtable.put("org.apache.felix.https.keystore.key.password", "");
        hashtable.put("org.apache.felix.https.truststore", "");
        hashtable.put("org.apache.felix.https.truststore.password", "");
        hashtable.put("org.apache.felix.https.sni.certrequired", "false");
        hashtable.put("org.apache.felix.https.sni.hostcheck", "true");
        hashtable.put("org.apache.felix.https.sts.maxage", "-1");
        hashtable.put("org.apache.felix.https.sts.includesubdomains", "false");
        return hashtable;
    }

    /**
     * Post a notification about the status of this service.
     *
     * @param message the message to post.
     */
    private void postNotification(String message) {
        // At most one notification from this service stays registered.
        if (lastNotification != null) {
            notificationService.deregisterNotification(lastNotification);
        }

        DefaultNotification notification = new DefaultNotification("Jetty has failed to start", message, (short) 2, true,
            new INotificationSource() {
                @Override
                public String getID() {
                    return "Jettyservice";
                }

                @Override
                public String getName() {
                    return "JettyService";
                }
            });
        notificationService.registerNotification(notification);
        lastNotification = notification;
    }

    @Override
    public void frameworkEvent(FrameworkEvent event) {
        if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED /*event fired after ALL bundles in this start level are started      */) {
            ServiceReference startLevelSR = component.getBundleContext().getServiceReference(StartLevel.class.getName());
            StartLevel startLevel = (StartLevel) component.getBundleContext()
                .getService(startLevelSR);
            int currentLevel = startLevel.getStartLevel();
            // Jetty is started from here only when the framework reports start level 10; other
            // levels are ignored.
            if (currentLevel == 10) {
                start();
            }
        }
    }

    /**
     * Bind the configuration service to this controller.
     *
     * @param reactorConf the configuration service
     */
    protected void bindReactorConf(IConfiguration reactorConf) {
        this.reactorConf = reactorConf;
    }

    /**
     * Unbind the configuration service from this controller.
     *
     * @param configuration the configuration service
     */
    protected void unbindReactorConf(IConfiguration configuration) {
        // Clears the field only if the departing service is the one held, so a replacement bound
        // first is kept.
        if (this.reactorConf == configuration) {
            this.reactorConf = null;
        }
    }

    /**
     * Bind the logger service to this service controller.
     *
     * @param logger the logger service to bind
     */
    protected void bindLogger(IFusionLoggerService logger) {
        this.logger = logger;
    }

    /**
     * Unbind the logger service from this controller.
     *
     * @param service the logger service to unbind
     */
    protected void unbindLogger(IFusionLoggerService service) {
        if (this.logger == service) {
            this.logger = null;
        }
    }

    /**
     * Bind to the Felix configuration admin service.
     *
     * @param cmConfig the config service
     */
    protected void bindCmConfig(ConfigurationAdmin cmConfig) {
        this.cmConfig = cmConfig;
    }

    /**
     * Unbind the configuration service from this controller
     *
     * @param admin the config service
     */
    protected void unbindCmConfig(ConfigurationAdmin admin) {
        if (this.cmConfig == admin) {
            this.cmConfig = null;
        }
    }

    /**
     * Bind to the notification service
     *
     * @param notificationService the notification service
     */
    protected void bindNotificationService(INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Unbind to the notification service
     *
     * @param service the notification service
     */
    protected void unbindNotificationService(INotificationService service) {
        if (this.notificationService == service) {
            this.notificationService = null;
        }
    }

}
