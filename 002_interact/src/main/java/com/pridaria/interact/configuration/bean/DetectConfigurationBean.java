package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigurationUtils;
import com.pridaria.interact.detectintegration.DetectConfigData;
import com.pridaria.interact.logging.InteractLogger;

/**
 * This class is used to read the config properties related to connecting to Detect.
 *
 */
public class DetectConfigurationBean extends RefreshableConfigBean  {

	/**
	 * Null until the first refresh; volatile so a replaced object is seen whole by other threads
	 * reading getData.
	 */
	private volatile DetectConfigData  _detectConfig= null;
	
	private static String ENABLE_ADVANCEDPATTERN_PATH="Affinium|Interact|services|eventPattern|advancedPatterns|enableAdvancedPatterns";
	private static String CON_TIMEOUT_VALUE_PATH="Affinium|Interact|services|eventPattern|advancedPatterns|connectionTimeoutInMilliseconds";
	private static String READ_TIMEOUT_VALUE_PATH="Affinium|Interact|services|eventPattern|advancedPatterns|readTimeoutInMilliseconds";
	private static String CONNECTION_POOL_SIZE="Affinium|Interact|services|eventPattern|advancedPatterns|connectionPoolSize";
	
	private final InteractLogger logger = InteractLogger.getLogger(DetectConfigurationBean.class);

	public DetectConfigurationBean() {
			
	}

	public DetectConfigData getData() {
		return _detectConfig;
	}

	@Override
	public void initialize() {
		if(logger.isDebugEnabled()){
			logger.debug("Entering DetectConfigurationBean initilize");
		}
		if(_detectConfig == null){
			refresh(false);
		}
	}

	@Override
	public boolean refresh(boolean refreshNow) {
		
		int advPatconnectionTimeout;
		int advPatReadconnectionTimeout;
		int connectionPoolSize;
		if(logger.isDebugEnabled()){
			logger.debug("Entering DetectConfigurationBean::refresh");
		}
		// After the first read, current values serve as fallbacks, so missing or zero settings
		// keep their last value rather than the class defaults.
		DetectConfigData defaultData = (_detectConfig != null ? _detectConfig : DetectConfigData.defaults);
		
		boolean enablePattern = ConfigurationUtils.getElementBooleanValue(ENABLE_ADVANCEDPATTERN_PATH, defaultData.enableAdvanecdPattern, refreshNow);

		// Truncated through Double.intValue, so a fractional timeout loses its fraction, for
		// example 1500.7 becomes 1500.
		advPatconnectionTimeout = ((Double)ConfigurationUtils.getNonZeroElementIntValue(CON_TIMEOUT_VALUE_PATH, defaultData.connectionTimeout,
				refreshNow)).intValue();

		advPatReadconnectionTimeout = ((Double)ConfigurationUtils.getNonZeroElementIntValue(READ_TIMEOUT_VALUE_PATH, defaultData.readTimeout,
				refreshNow)).intValue();
		
		connectionPoolSize=((Double)ConfigurationUtils.getNonZeroElementIntValue(CONNECTION_POOL_SIZE, defaultData.connectionPoolSize,
				refreshNow)).intValue();

		
		
		// The first read only stores the data and sends no change notification.
		if (_detectConfig == null){
			// First time update the data and return 
			_detectConfig = new DetectConfigData(enablePattern,advPatconnectionTimeout, advPatReadconnectionTimeout,connectionPoolSize);
		}else{
			// Not the first read. Check whether anything changed since the last read.
			// If it has changed then update our cached value and send out a change 
			// notification.  In either case, return true.
			DetectConfigData refData = _detectConfig;  //Read once
			
			DetectConfigData newconfigData = new DetectConfigData(enablePattern,advPatconnectionTimeout, advPatReadconnectionTimeout,connectionPoolSize);
			// A notification goes out only when the newly read values differ from the snapshot
			// taken just above.
			if(!newconfigData.equals(refData)){
				_detectConfig=newconfigData;
				sendBeanChangeNotification();
			}
		}
		return true;
	}

	@Override
	public void log() {
		//Don't need to log anything
	}

}
