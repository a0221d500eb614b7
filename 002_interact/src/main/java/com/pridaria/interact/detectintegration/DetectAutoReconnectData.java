/*
 * Holds an immutable set of auto-reconnect settings: whether reconnecting is on, how many failures
 * are counted and whether they must be consecutive, whether to notify, and two minute values. A
 * static defaults instance supplies the no-argument constructor's values, and equals compares
 * every field by value.
 */
package com.pridaria.interact.detectintegration;

public class DetectAutoReconnectData {
	public final boolean enableAutoReconnect;
	public final int durationInMinutes;
	public final int sleepTimeBeforeReconnectInMinutes;
	public final int numberOfFailures;
	public final boolean consequitiveFailuresBeforeReconnect;
	public final boolean sendNotification;

	
	/**
	 * The constructor takes its arguments in a different order from the fields. These values set
	 * enableAutoReconnect=true, numberOfFailures=3, consecutive failures=true,
	 * sendNotification=true, durationInMinutes=10 and sleepTimeBeforeReconnectInMinutes=5.
	 */
	public final static DetectAutoReconnectData defaults = new DetectAutoReconnectData(true, 3, true, true, 10, 5);

	public DetectAutoReconnectData(boolean enableAutoReconnect, int numberOfFailures, 
				boolean consecutiveFailures, boolean sendNotification, int durationInMinutes, int sleepTimeBeforeReconnectInMinutes) {
		this.enableAutoReconnect = enableAutoReconnect;
		this.numberOfFailures = numberOfFailures;
		this.consequitiveFailuresBeforeReconnect = consecutiveFailures;
		this.sendNotification = sendNotification;
		this.durationInMinutes = durationInMinutes;
		this.sleepTimeBeforeReconnectInMinutes = sleepTimeBeforeReconnectInMinutes;
	}
	/**
	 * Copies each field from defaults. Because defaults is built when the class loads, an instance
	 * made with no arguments always equals defaults.
	 */
	public DetectAutoReconnectData() {
		enableAutoReconnect = defaults.enableAutoReconnect;
		numberOfFailures = defaults.numberOfFailures;
		consequitiveFailuresBeforeReconnect = defaults.consequitiveFailuresBeforeReconnect;
		sendNotification = defaults.sendNotification;
		durationInMinutes = defaults.durationInMinutes;
		sleepTimeBeforeReconnectInMinutes = defaults.sleepTimeBeforeReconnectInMinutes;
	}

	/**
	 * Compares all six fields by value. obj must not be null, because its fields are read without
	 * a check.
	 */
	public boolean equals(DetectAutoReconnectData obj) {
		if (
			(this.enableAutoReconnect == obj.enableAutoReconnect)
			&& (this.numberOfFailures == obj.numberOfFailures)
			&& (this.consequitiveFailuresBeforeReconnect == obj.consequitiveFailuresBeforeReconnect)
			&& (this.sendNotification == obj.sendNotification)
			&& (this.durationInMinutes == obj.durationInMinutes)
			&& (this.sleepTimeBeforeReconnectInMinutes == obj.sleepTimeBeforeReconnectInMinutes)
			) 
			return true;
		else	
			return false;
			
	}
	
	public String toString()	{
		return "DetectConfigData{\n" +
		" enableAutoReconnect=" + enableAutoReconnect +
		", numberOfFailures=" + numberOfFailures +
		", consequitiveFailuresBeforeReconnect=" + consequitiveFailuresBeforeReconnect +
		", sendNotification=" + sendNotification +
		", durationInMinutes=" + durationInMinutes +
		", sleepTimeBeforeReconnectInMinutes=" + sleepTimeBeforeReconnectInMinutes +
		'}';
	}
}
