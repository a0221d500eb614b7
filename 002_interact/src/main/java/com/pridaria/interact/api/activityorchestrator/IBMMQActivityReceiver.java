/*
 * Activity receiver backed by IBMMQUtils. initInternal creates and initializes the helper from the
 * configured parameters, and getUtils returns it to the JMSActivityReceiver base.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.util.jms.IBMMQUtils;
import com.pridaria.interact.util.jms.JMSUtils;

import java.util.Map;

/**
 * JMS Message Queue with IBM MQ Series
 */
public class IBMMQActivityReceiver extends JMSActivityReceiver {

	private IBMMQUtils utils;
	
	@Override
	protected void initInternal(Map<String, String> parameters) throws InteractException {
		utils = new IBMMQUtils();
		utils.init(parameters);
	}
	
	@Override
	protected JMSUtils getUtils() {
		return utils;
	}
}
