/*
 * Reads the Detect auto-reconnect settings from configuration and caches them as one
 * DetectAutoReconnectData. initialize loads them only when nothing is cached yet. refresh reads
 * all six values, using the cached object's fields as fallbacks, or
 * DetectAutoReconnectData.defaults before the first load. The first load stores the result without
 * notifying anyone. Later loads replace the cache and call sendBeanChangeNotification only when
 * the new object is not equal to the old one, and getData returns null until the first load.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigurationUtils;
import com.pridaria.interact.detectintegration.DetectAutoReconnectData;
import com.pridaria.interact.logging.InteractLogger;

/**
 * This class is used to read the config properties related to connecting to Detect.
 *
 */
public class DetectAutoReconnectBean extends RefreshableConfigBean {

	/**
	 * Volatile so that a snapshot swapped in by refresh is seen by threads calling getData; the
	 * object is always replaced whole, never changed field by field.
	 */
	private volatile DetectAutoReconnectData _detectAutoReconnectData = null;
	
	/**
	 * Pipe-separated configuration paths, one per setting, all under the same autoReconnect node.
	 */
	private static String ENABLE_AUTO_RECONNECT="Affinium|Interact|services|eventPattern|advancedPatterns|autoReconnect|enable";
	private static String AUTO_RECONNECT_DURATION="Affinium|Interact|services|eventPattern|advancedPatterns|autoReconnect|durationInMinutes";
	private static String AUTO_RECONNECT_RESET_DURATION="Affinium|Interact|services|eventPattern|advancedPatterns|autoReconnect|sleepBeforeReconnectDurationInMinutes";
	private static String AUTO_RECONNECT_NUMBEROF_FAIL_BEFORE_DISCONNECT="Affinium|Interact|services|eventPattern|advancedPatterns|autoReconnect|numberOfFailuresBeforeDisconnect";
	private static String AUTO_RECONNECT_CONSECUTIVE_FAIL_BEFORE_DISCONNECT="Affinium|Interact|services|eventPattern|advancedPatterns|autoReconnect|consecutiveFailuresBeforeDisconnect";
	private static String AUTO_RECONNECT_SEND_NOTIFICATION_AFTER_DISCONNECT="Affinium|Interact|services|eventPattern|advancedPatterns|autoReconnect|sendNotificationAfterDisconnect";

	
	private final InteractLogger logger = InteractLogger.getLogger(DetectAutoReconnectBean.class);

	public DetectAutoReconnectBean() {

	}

	public DetectAutoReconnectData getData() {
		return _detectAutoReconnectData;
	}

	@Override
	public void initialize() {
		if (logger.isDebugEnabled()) {
			logger.debug("Entering DetectAutoReconnectBean initilize");
		}
		// Skips the load when data is already cached, so a second initialize neither rereads nor
		// notifies.
		if (_detectAutoReconnectData == null) {
			refresh(false);
		}
	}

	@Override
	public boolean refresh(boolean refreshNow) {
		int numberOfFailures;
		boolean consecutiveFailures;
		boolean notifyOnDisconnect;
		int duration;
		int sleepTimeBeforeReconnectInMinutes;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Entering DetectAutoReconnectBean::refresh");
		}
		// Once data is loaded, the fallback passed to each read is the previous setting rather
		// than the built-in default.
		DetectAutoReconnectData defaultData = (_detectAutoReconnectData != null ?_detectAutoReconnectData : DetectAutoReconnectData.defaults);
		
		boolean enableautoReconnect = ConfigurationUtils.getElementBooleanValue(ENABLE_AUTO_RECONNECT, defaultData.enableAutoReconnect, refreshNow);
		
		// The numeric reads come back as Double and intValue truncates them, so 2.0 becomes 2.
		duration =((Double)ConfigurationUtils.getNonZeroElementIntValue(AUTO_RECONNECT_DURATION, defaultData.durationInMinutes,
				refreshNow)).intValue();
		
		sleepTimeBeforeReconnectInMinutes =((Double)ConfigurationUtils.getNonZeroElementIntValue(AUTO_RECONNECT_RESET_DURATION, defaultData.sleepTimeBeforeReconnectInMinutes,
				refreshNow)).intValue();
		
		numberOfFailures =((Double)ConfigurationUtils.getNonZeroElementIntValue(AUTO_RECONNECT_NUMBEROF_FAIL_BEFORE_DISCONNECT, defaultData.numberOfFailures,
				refreshNow)).intValue();

		consecutiveFailures =ConfigurationUtils.getElementBooleanValue(AUTO_RECONNECT_CONSECUTIVE_FAIL_BEFORE_DISCONNECT, defaultData.consequitiveFailuresBeforeReconnect,
				refreshNow);

		notifyOnDisconnect =ConfigurationUtils.getElementBooleanValue(AUTO_RECONNECT_SEND_NOTIFICATION_AFTER_DISCONNECT, defaultData.sendNotification,
				refreshNow);
		
		

		if (_detectAutoReconnectData == null) {
			// First time update the data and return
			_detectAutoReconnectData = new DetectAutoReconnectData(enableautoReconnect,
					numberOfFailures, consecutiveFailures, notifyOnDisconnect,duration, sleepTimeBeforeReconnectInMinutes);
		} else {
			// Not the first read. Check whether anything changed since the last
			// read.
			// If it has changed then update our cached value and send out a
			// change
			// notification. In either case, return true.
			DetectAutoReconnectData refData = _detectAutoReconnectData; // Read once

			// The constructor takes enable, failures, consecutive, notify, duration, sleep, which
			// is not the read order above; keep both constructor calls in step.
			DetectAutoReconnectData newconfigData = new DetectAutoReconnectData(enableautoReconnect,
					numberOfFailures, consecutiveFailures, notifyOnDisconnect,duration, sleepTimeBeforeReconnectInMinutes);
			// Only a difference under DetectAutoReconnectData.equals replaces the cache and
			// notifies, so a field ignored by equals would be neither stored nor announced when
			// edited.
			if (!newconfigData.equals(refData)) {
				_detectAutoReconnectData = newconfigData;
				sendBeanChangeNotification();
			}
		}
		return true;
	}

	@Override
	public void log() {
		// Don't need to log anything
	}

}
