/*
 * Counts errors and warnings in two atomic counters held by a single lazily created instance.
 * Callers bump them through the increase methods and read them through the getters, and reset sets
 * both back to zero. The object sits in the "Exceptions" group and asks for no JMX notifications.
 */
package com.pridaria.interact.monitoring;

import java.util.concurrent.atomic.AtomicInteger;

public class InteractExceptionMonitorObject extends AbstractMonitorObject implements InteractExceptionMonitorObjectMBean {
	
	/**
	 * Count of errors since last reset 
	 */
	private AtomicInteger  errorCount = new AtomicInteger();
	/**
	 * Count of warnings since last reset
	 */
	private AtomicInteger  warningCount = new AtomicInteger();
	
	private static InteractExceptionMonitorObject instance;	
	
	private InteractExceptionMonitorObject() {
		super();
		this.setGroupName("Exceptions");
		// Calling reset from the constructor makes both counts start at zero.
		reset();	
	}

	/**
	 * The first call creates the instance, and every later call returns that same object, so all
	 * counts accumulate in one place.
	 */
	public static InteractExceptionMonitorObject getInstance() {
		if(instance == null) {
			instance = new InteractExceptionMonitorObject();
		}
		return instance;
	}

	/**
	 * Reset this monitor; the error and warning counts are cleared.
	 */
	@Override
	public void reset() {
		this.errorCount.set(0);
		this.warningCount.set(0);
	}
	
	@Override
	public boolean sendJMXNotification() {
		return false;
	}

	@Override
	public int getErrorCount() {
		return this.errorCount.get();
	}
	
	public void increaseErrorCount() {
		this.errorCount.incrementAndGet();
	}

	@Override
	public int getWarningCount() {
		return this.warningCount.get();
	}
	
	public void increaseWarningCount() {
		this.warningCount.incrementAndGet();
	}

}
