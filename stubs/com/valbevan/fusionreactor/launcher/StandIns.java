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
    /** Records the JVM's figures (and the transactions' per-second series) every second. */
    JvmSampler sampler;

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
        register(com.valbevan.fusionreactor.server.discovery.api.IServerLookup.class, new ServerLookup());
        register(com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator.class, new Obfuscator(conf, context));
        register(com.valbevan.fusionreactor.osgi.configuration.ILicenseAccess.class, new LicenceAccess(conf));
        register(com.valbevan.fusionreactor.osgi.configuration.IUsageData.class, new UsageData());
        register(com.valbevan.help.linked.ILinkedHelpProvider.class, new HelpProvider(conf));
        MetroStore metro = new MetroStore();
        TransitRegistry transit = new TransitRegistry(metro, conf);
        register(com.valbevan.apm.metro.api.osgi.IMetroService.class, metro);
        register(com.valbevan.apm.transit.api.ITransit.class, transit);
        register(com.valbevan.fusionreactor.guard.api_extra.IFusionReactorGuard.class, new Guard(metro));
        sampler = new JvmSampler(metro, transit);
        SessionTracker sessions = new SessionTracker(metro, conf);
        register(com.valbevan.fusionreactor.osgi.ISessionTracker.class, sessions);
        sampler.sessions = sessions;
        sampler.jmx = new JmxCollector(metro);
        sampler.start();
        register(com.valbevan.fusionreactor.plugin.probi.IProbiInfomation.class, sampler);
        HttpFetcher http = new HttpFetcher(conf);
        register(com.valbevan.fusionreactor.capi.http.IHttpFetcherService.class, http);
        LicenceServer licenceServer = new LicenceServer(conf, http);
        register(com.valbevan.fusionreactor.plugin.api.IODLicenseService.class, licenceServer);
        register(com.valbevan.fusionreactor.plugin.api.IManualLicensing.class, licenceServer);
        register(com.valbevan.fusionreactor.plugin.api.IODLInfo.class, licenceServer);
        register(com.valbevan.fusionreactor.plugin.api.IODLServerMeta.class, licenceServer);
        register(com.valbevan.fusionreactor.plugin.api.IODLNotifications.class, licenceServer);
        register(com.valbevan.fusionreactor.plugin.api.IAmiImageChecker.class, licenceServer);
        register(com.valbevan.fusionreactor.security.IUserManager.class, new Users(conf));
        register(com.valbevan.fusionreactor.capi.license.ISessionProvider.class, new SessionProvider());
        register(com.valbevan.fusionreactor.docker.IMachineInfo.class, new MachineInfo());
        register(com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler.class, new Decompiler());
        register(com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider.class, new InstrumentationProvider());
        // the chat page reads its endpoint as a system property: the host passes on the setting
        if (System.getProperty("fr.chat.service.endpoint") == null)
            System.setProperty("fr.chat.service.endpoint", conf.getStringValue("fr.chat.service.endpoint"));
        register(com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService.class, new PlatformJmx());
        register(com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue.class, new RequestQueue());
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
        if (sampler != null)
            sampler.stop();
    }
}
