package com.pridaria.interact.monitoring;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;

/**
 * The Log4jConfig is a JMX MBean used for configuring the level of the Interact logging.
 * 
 */
public class Log4jConfig extends AbstractMonitorObject implements Log4jConfigMBean {


	/**
	 * Reported through getCategory and changed through setCategory, but setLevel always targets
	 * the fixed "com.pridaria.interact" logger.
	 */
	private String category = "com.pridaria.interact";

	/**
	 * Constructor
	 */
	public Log4jConfig() {
		super();
		this.setGroupName("Logger Configuration");
	}

	@Override
	public void reset() {
		// Resetting puts the logger back to the ERROR level.
		this.activateError();
	}

	@Override
	public boolean sendJMXNotification() {
		// This bean never raises JMX notifications.
		return false;
	}

	@Override
	public void activateDebug() {
		setLevel(LogLevel.DEBUG);
	}

	@Override
	public void activateError() {
		setLevel(LogLevel.ERROR);
	}

	@Override
	public void activateFatal() {
		setLevel(LogLevel.FATAL);
	}

	@Override
	public void activateInfo() {
		setLevel(LogLevel.INFO);
	}

	@Override
	public void activateWarn() {
		setLevel(LogLevel.WARN);
	}

	@Override
	public void activateTrace() {
		setLevel(LogLevel.TRACE);
	}

	private void setLevel(LogLevel level){
		// Changes the level of the whole com.pridaria.interact logger hierarchy, not of the
		// stored category.
		InteractLogger.getLogger("com.pridaria.interact").setLevel(level);
	}

	@Override
	public String getCategory() {
		return this.category;
	}

	@Override
	public void setCategory(String newCategory) {
		this.category = newCategory;

	}


}
