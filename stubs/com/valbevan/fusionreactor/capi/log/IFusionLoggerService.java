/* Stand-in for the host's logging service API. */
package com.valbevan.fusionreactor.capi.log;

import java.util.logging.Level;

public interface IFusionLoggerService
{
    /** Logs at INFO. */
    void log(String message);

    void log(Level level, String message);

    void log(Level level, String message, Throwable throwable);
}
