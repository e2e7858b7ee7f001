/*
 * Stand-in for the host's agent API entry point, as far as the pages call it: writing to one of
 * the agent's named logs. Each named log is the java.util.logging logger of that name.
 */
package com.valbevan.fusionreactor.api;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FRAPI
{
    private static final FRAPI INSTANCE = new FRAPI();

    public static FRAPI getInstance()
    {
        return INSTANCE;
    }

    /** Writes the message (and the error, may be null) to the named log. */
    public void log(String log, Throwable error, String message)
    {
        Logger.getLogger(log).log(Level.INFO, message, error);
    }
}
