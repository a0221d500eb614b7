// Stand-in for the upgrade framework's logger (not in this tree): a log4j 1.x logger with message-key logging.
package com.pridaria.migration.common;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Upgrade tasks log through this class; l7dlog and setResourceBundle come from log4j. Run outside a
 * configured log4j 1.x setup (a task started from its main), the messages go to the console.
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

    public static MigLogger getLogger(Class clazz) {
        synchronized (MigLogger.class) {
            if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
                BasicConfigurator.configure();
            }
        }
        return (MigLogger) Logger.getLogger(clazz.getName(), FACTORY);
    }
}
