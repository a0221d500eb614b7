// Stand-in for the upgrade framework's logger (not in this tree): a log4j 1.x logger with message-key logging.
package com.pridaria.migration.common;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.DefaultConfiguration;

/**
 * Upgrade tasks log through this class; l7dlog and setResourceBundle come from log4j (its 1.x API on log4j 2). Run
 * without a log4j 2 configuration (a task started from its main), the messages go to the console.
 */
public class MigLogger extends Logger {

    private static final LoggerFactory FACTORY = new LoggerFactory() {
        @Override
        public Logger makeNewLoggerInstance(String name) {
            return new MigLogger(name);
        }
    };

    protected MigLogger(String name) {
        super(name);
    }

    public static MigLogger getLogger(Class<?> clazz) {
        MigLogger logger = (MigLogger) Logger.getLogger(clazz.getName(), FACTORY);
        // log4j 2's default configuration shows errors only
        if (LoggerContext.getContext(false).getConfiguration() instanceof DefaultConfiguration) {
            logger.setLevel(Level.DEBUG);
        }
        return logger;
    }
}
