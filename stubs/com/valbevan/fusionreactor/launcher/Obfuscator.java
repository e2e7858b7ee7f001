/*
 * Stand-in for the host's obfuscator: loads the names of the variables to hide from reactor.conf
 * (request.obfuscate.variable, separated by "," or ";") and the file that request.obfuscate.file
 * names (one a line), and logs how many it has. It loads them again on the event obfuscationEvent.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Obfuscator implements IObfuscator, EventHandler
{
    private final ReactorConf conf;

    Obfuscator(ReactorConf conf, BundleContext context)
    {
        this.conf = conf;
        reload();
        Dictionary<String, Object> topics = new Hashtable<>();
        topics.put(EventConstants.EVENT_TOPIC, "obfuscationEvent");
        context.registerService(EventHandler.class.getName(), this, topics);
    }

    public void handleEvent(Event event)
    {
        reload();
    }

    private void reload()
    {
        Set<String> read = new TreeSet<>();
        String variables = conf.getStringValue("request.obfuscate.variable", "");
        for (String name : variables.split("[,;]"))
            if (!name.trim().isEmpty())
                read.add(name.trim());
        String file = conf.getStringValue("request.obfuscate.file", "");
        if (!file.trim().isEmpty())
            try
            {
                for (String line : Files.readAllLines(new File(file.trim()).toPath(), StandardCharsets.UTF_8))
                    if (!line.trim().isEmpty())
                        read.add(line.trim());
            }
            catch (IOException e)
            {
                java.util.logging.Logger.getLogger(Obfuscator.class.getPackage().getName()).log(Level.WARNING, "Obfuscator: cannot read " + file, e);
            }
        java.util.logging.Logger.getLogger(Obfuscator.class.getPackage().getName()).info("Obfuscator: " + read.size() + " variable names loaded");
    }
}
