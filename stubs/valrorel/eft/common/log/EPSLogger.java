/*
 * Stand-in for the EPS host framework's logger (valrorel.eft.common.log.EPSLogger), over java.util.logging.
 * Levels: trace = FINEST, debug = FINE, info = INFO, warn = WARNING, error = SEVERE.
 */
package valrorel.eft.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EPSLogger {

    private final Logger logger;

    private EPSLogger(Logger logger) {
        this.logger = logger;
    }

    public static EPSLogger getEPSLogger(Class<?> owner) {
        return new EPSLogger(Logger.getLogger(owner.getName()));
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void trace(Object message) { log(Level.FINEST, message, null); }
    public void trace(Object message, Throwable t) { log(Level.FINEST, message, t); }
    public void debug(Object message) { log(Level.FINE, message, null); }
    public void debug(Object message, Throwable t) { log(Level.FINE, message, t); }
    public void info(Object message) { log(Level.INFO, message, null); }
    public void info(Object message, Throwable t) { log(Level.INFO, message, t); }
    public void warn(Object message) { log(Level.WARNING, message, null); }
    public void warn(Object message, Throwable t) { log(Level.WARNING, message, t); }
    public void error(Object message) { log(Level.SEVERE, message, null); }
    public void error(Object message, Throwable t) { log(Level.SEVERE, message, t); }

    private void log(Level level, Object message, Throwable t) {
        if (logger.isLoggable(level)) {
            logger.logp(level, logger.getName(), null, String.valueOf(message), t);
        }
    }
}
