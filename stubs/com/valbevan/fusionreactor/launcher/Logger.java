/* Stand-in for the host's logging service: writes to java.util.logging. */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;

import java.util.logging.Level;

public class Logger implements IFusionLoggerService
{
    private final java.util.logging.Logger log = java.util.logging.Logger.getLogger(Logger.class.getPackage().getName());

    public void log(String message)
    {
        log.info(message);
    }

    public void log(Level level, String message)
    {
        log.log(level, message);
    }

    public void log(Level level, String message, Throwable throwable)
    {
        log.log(level, message, throwable);
    }
}
