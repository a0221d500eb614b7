package com.pridaria.interact.monitoring;

import java.util.UUID;

/**
 * Named, resettable unit of monitored data; the type and group names are used to classify it.
 */
public interface IMonitorObject {

	public abstract String getTypeName();

	public abstract String getGroupName();

	/**
	 * @return the unique identifier for this monitor
	 */
	public abstract UUID getId();

	/**
	 * Sets the name given to <u>this</u> {@link IMonitorObject} instance.
	 */
	public abstract void setName(final String name);

	/**
	 * @return the name given to <u>this</u> {@link IMonitorObject} instance by setName(String)
	 */
	public abstract String getName();

	/**
	 * Reset data back to their post-initialization state.
	 */
	public abstract void reset();

	/**
	 * @return true if JMX notification should be sent for this monitor object, false otherwise.
	 */
	public boolean sendJMXNotification();
}
