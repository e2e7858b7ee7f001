/*
 * Stand-in for the host program: the launcher. It starts Apache Felix with the stand-in host's
 * API on the class path, registers the stand-in services, installs the served bundles and the
 * plug-in bundle, and the web UI stand-in. Tests use its small API.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.startlevel.FrameworkStartLevel;

public class Launcher
{
    /** The API packages that the served bundles import from the class path instead of their own copies. */
    private static final String SHARED_APIS = "org.osgi.service.event;version=1.4.0,org.osgi.service.cm;version=1.6.0,"
        + "org.osgi.service.http;version=1.2.1,javax.servlet;version=3.1.0,javax.servlet.http;version=3.1.0";
    /** The served bundles, in start order; target/bundles holds them after the build. */
    private static final String[] SERVED = {"org.apache.felix.configadmin", "org.apache.felix.eventadmin", "org.apache.felix.log",
        "org.apache.felix.http.servlet-api", "org.apache.felix.http.jetty", "org.apache.felix.scr"};

    private final File instance;
    private final Framework framework;
    private final StandIns standIns;

    private Launcher(File instance, Framework framework, StandIns standIns)
    {
        this.instance = instance;
        this.framework = framework;
        this.standIns = standIns;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: Launcher <instance folder> [key=value ...]");
            System.exit(2);
        }
        Map<String, String> settings = new HashMap<>();
        for (int i = 1; i < args.length; i++)
        {
            String[] kv = args[i].split("=", 2);
            settings.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        Launcher launcher = start(new File(args[0]), settings);
        System.out.println("Started; the web UI is on http://" + launcher.standIns.conf.getStringValue("org.apache.felix.http.host") + ":"
            + launcher.standIns.conf.getStringValue("org.osgi.service.http.port") + "/?p=versionInfo");
        launcher.framework.waitForStop(0);
        launcher.standIns.stop();
    }

    /**
     * Start the host on an instance folder. The settings overwrite reactor.conf's values.
     */
    public static Launcher start(File instance, Map<String, String> settings) throws Exception
    {
        File plugin = new File(System.getProperty("plugin.bundle", "target/com.valbevan.fusionreactor.plugin.ui-1.0.0.jar"));
        File bundles = new File(System.getProperty("served.bundles", "target/bundles"));
        instance.mkdirs();
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", new File(instance, "felix-cache").getAbsolutePath());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("org.osgi.framework.startlevel.beginning", "10");
        config.put("org.osgi.framework.system.packages.extra", SHARED_APIS + hostPackages(plugin));
        // the plug-in's JettyServiceController starts the web server from reactor.conf
        config.put("org.apache.felix.http.enable", "false");
        FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
        Framework framework = factory.newFramework(config);
        framework.init();
        BundleContext context = framework.getBundleContext();
        StandIns standIns = new StandIns(context, instance, settings);
        standIns.register();
        for (String name : SERVED)
            context.installBundle(new File(bundles, name + ".jar").toURI().toString()).start();
        context.installBundle(plugin.toURI().toString()).start();
        context.installBundle("webui", webUiBundle(instance)).start();
        framework.start();
        // Felix fires no STARTLEVEL_CHANGED for the beginning level; setting the level that is
        // already active fires it, as the host does once all of its bundles are started.
        framework.adapt(FrameworkStartLevel.class).setStartLevel(10);
        return new Launcher(instance, framework, standIns);
    }

    /**
     * The packages that the plug-in imports and that the class path holds: the stand-in host's
     * API, json-simple and sigar. The system bundle exports them.
     */
    private static String hostPackages(File plugin) throws Exception
    {
        String imports;
        try (JarFile jar = new JarFile(plugin))
        {
            imports = jar.getManifest().getMainAttributes().getValue("Import-Package");
        }
        TreeSet<String> packages = new TreeSet<>();
        for (String clause : imports.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
        {
            String name = clause.split(";")[0].trim();
            if (!name.startsWith("org.osgi.") && !name.startsWith("org.apache.felix.") && !name.startsWith("javax.")
                && Launcher.class.getClassLoader().getResource(name.replace('.', '/')) != null)
            {
                // export at the lowest version that the plug-in accepts
                java.util.regex.Matcher version = java.util.regex.Pattern.compile("version=\"[\\[(]?([0-9.]+)").matcher(clause);
                packages.add(version.find() ? name + ";version=" + version.group(1) : name);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String name : packages)
            sb.append(',').append(name);
        // the stand-in services' own package, for the web UI bundle
        return sb.append(',').append(Launcher.class.getPackage().getName()).toString();
    }

    /**
     * The web UI stand-in runs as a bundle, so that it sees the same servlet and HTTP service
     * classes as Jetty. It is built from the launcher's webui package.
     */
    private static InputStream webUiBundle(File instance) throws Exception
    {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", "com.valbevan.fusionreactor.launcher.webui");
        main.putValue("Bundle-Activator", "com.valbevan.fusionreactor.launcher.webui.WebUi");
        main.putValue("DynamicImport-Package", "*");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, manifest))
        {
            String dir = "com/valbevan/fusionreactor/launcher/webui/";
            URL url = Launcher.class.getClassLoader().getResource(dir);
            for (String name : new File(url.toURI()).list())
            {
                jar.putNextEntry(new JarEntry(dir + name));
                try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(dir + name))
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        jar.write(buffer, 0, n);
                }
            }
        }
        File file = new File(instance, "webui.jar");
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            fos.write(out.toByteArray());
        }
        return new java.io.ByteArrayInputStream(out.toByteArray());
    }

    /**
     * The page registered for a page id, waiting up to ten seconds for it to activate.
     */
    public IPageContributor page(String pageId) throws Exception
    {
        ServiceReference<?> reference = pageReference(framework.getBundleContext(), pageId, 10000);
        if (reference == null)
            throw new IllegalStateException("No page " + pageId);
        return (IPageContributor) framework.getBundleContext().getService(reference);
    }

    /**
     * Find the page whose {@code __srv_guid} filter matches the page id.
     */
    public static ServiceReference<?> pageReference(BundleContext context, String pageId, long waitMillis) throws Exception
    {
        Hashtable<String, Object> id = new Hashtable<>();
        id.put("__page_guid", pageId);
        long until = System.currentTimeMillis() + waitMillis;
        do
        {
            ServiceReference<?>[] references = context.getServiceReferences(IPageContributor.class.getName(), null);
            if (references != null)
                for (ServiceReference<?> reference : references)
                {
                    Object guid = reference.getProperty("__srv_guid");
                    if (guid instanceof Filter && ((Filter) guid).match(id))
                        return reference;
                }
            Thread.sleep(50);
        }
        while (System.currentTimeMillis() < until);
        return null;
    }

    /**
     * Call a page's doCommand directly, behind the web UI's licence and user gate, as a user
     * with the given parameters ({@code key, value, key, value ...}), and return the body.
     */
    public String call(String pageId, String user, String... parameters) throws Exception
    {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < parameters.length; i += 2)
            map.put(parameters[i], parameters[i + 1]);
        IPageContributor page = page(pageId);
        IPageContributor.IResponse response;
        synchronized (page)
        {
            response = page.doCommand(map, new HashMap<String, String>(), user, null, "/?p=" + pageId, "GET");
        }
        InputStream in = response.getInputStream();
        if (in == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * The stand-in service registered under a host API type, for tests to give input.
     */
    public <T> T service(Class<T> type)
    {
        return type.cast(standIns.services.get(type));
    }

    /**
     * The framework's bundle context, for tests that look at the service registry.
     */
    public BundleContext context()
    {
        return framework.getBundleContext();
    }

    public File instance()
    {
        return instance;
    }

    public void stop() throws Exception
    {
        framework.stop();
        framework.waitForStop(20000);
        standIns.stop();
    }
}
