/* Stand-in host: registers the stand-in services on the system bundle's context, as the host program does. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.notifications.INotificationService;

import java.io.File;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class StandIns
{
    final BundleContext context;
    final ReactorConf conf;
    /** Each stand-in by the host API type it is registered under. */
    final Map<Class<?>, Object> services = new HashMap<>();

    StandIns(BundleContext context, File instance, Map<String, String> settings) throws Exception
    {
        this.context = context;
        this.conf = new ReactorConf(context, instance, settings);
    }

    void register() throws Exception
    {
        register(com.valbevan.fusionreactor.config.osgi.IConfiguration.class, conf);
        register(com.valbevan.fusionreactor.osgi.configuration.IConfiguration.class, conf);
        register(INotificationService.class, new Notifications());
        register(ILicense.class, new Licence());
        register(IVersion.class, new Version());
        register(IFusionLoggerService.class, new Logger());
        // the launch registry: what the agent was started with
        Map<String, Object> instanceInfo = new HashMap<>();
        instanceInfo.put("instance.port", conf.getStringValue("org.osgi.service.http.port"));
        Map<String, Object> launchRegistry = new HashMap<>();
        launchRegistry.put("instance_info", instanceInfo);
        Dictionary<String, Object> props = new Hashtable<>();
        props.put("LaunchRegistry", "true");
        context.registerService(Map.class.getName(), launchRegistry, props);
    }

    <T> void register(Class<T> type, T service)
    {
        services.put(type, service);
        context.registerService(type.getName(), service, null);
    }

    void stop()
    {
    }
}
