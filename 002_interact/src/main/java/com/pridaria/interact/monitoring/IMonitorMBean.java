package com.pridaria.interact.monitoring;

/**
 * Marker interface for MBeans exposed as attributed JMX data.<br/>
 * It exposes a {@link #toString()} method which can be used as a generic/simple way to access the MBean properties.
 *
 */
public interface IMonitorMBean  {
	
	/**
	 * @return a {@link String} representation of this MBean's properties.
	 */
	public abstract String toString();

}
