package com.pridaria.interact.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Registered as the log4j2 appender element "InteractDB"; it only forwards events to the shared
 * database logging manager.
 */
@Plugin(name = "InteractDB", category = "Core", elementType = "appender", printObject = true)
public class DatabaseAppender extends AbstractAppender {
    /**
     * Taking the instance here re-reads the runtime logging config and starts or stops the
     * persister thread as a side effect.
     */
    private DatabaseLoggingManager mgr = DatabaseLoggingManager.getInstance();

	@PluginFactory
    public static DatabaseAppender createAppender(
			@PluginAttribute("name") String name) {
		return new DatabaseAppender(name, null, null);
	}

	protected DatabaseAppender(String name, Filter filter, Layout<? extends Serializable> layout){
		super(name, filter, layout, false);
	}

	@Override
	public void append(LogEvent evt) {
		// Entries are dropped silently when centralized logging is disabled, because the manager
		// ignores writes without a worker (and then builds no entry, whose runtime fields a
		// command-line program lacks).
		mgr.write(evt);
	}
}
