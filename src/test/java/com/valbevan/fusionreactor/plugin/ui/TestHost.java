package com.valbevan.fusionreactor.plugin.ui;

import com.valbevan.fusionreactor.launcher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * One launcher for the whole test run, on a new instance folder with a free port. Its instance
 * holds a legacy osgi/fr-osgi.conf, which the plug-in migrates on activation.
 */
public final class TestHost
{
    private static Launcher launcher;

    public static synchronized Launcher launcher() throws Exception
    {
        if (launcher == null)
        {
            File instance = Files.createTempDirectory("instance").toFile();
            new File(instance, "osgi").mkdirs();
            try (FileWriter writer = new FileWriter(new File(instance, "osgi/fr-osgi.conf")))
            {
                writer.write("org.apache.felix.https.keystore.password=secret\nlegacy.key=kept\n");
            }
            Map<String, String> settings = new HashMap<>();
            settings.put("org.osgi.service.http.port", String.valueOf(freePort()));
            launcher = Launcher.start(instance, settings);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try
                {
                    launcher.stop();
                }
                catch (Exception ignored)
                {
                }
            }));
        }
        return launcher;
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * GET a page from the web UI as a user (null for none), waiting up to ten seconds for the web
     * server; returns the status and the body, as "status body".
     */
    public static String get(int port, String query, String user) throws Exception
    {
        long until = System.currentTimeMillis() + 10000;
        while (true)
        {
            try
            {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query).openConnection();
                if (user != null)
                    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null)
                    for (int b; (b = in.read()) >= 0; )
                        out.write(b);
                return status + " " + out.toString("UTF-8");
            }
            catch (java.io.IOException e)
            {
                if (System.currentTimeMillis() > until)
                    throw e;
                Thread.sleep(100);
            }
        }
    }
}
