/*
 * Activity receiver whose JMS work is done by ActiveMQUtils: initInternal creates and initializes
 * that helper from the receiver parameters, and getUtils hands it to the JMSActivityReceiver base.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.util.jms.ActiveMQUtils;
import com.pridaria.interact.util.jms.JMSUtils;

import java.util.Map;

/**
 * JMS Message Queue with ActiveMQ
 */
public class ActiveMQActivityReceiver extends JMSActivityReceiver {

	private ActiveMQUtils utils;
	
	@Override
	protected void initInternal(Map<String, String> parameters) throws InteractException {
		utils = new ActiveMQUtils();
		utils.init(parameters);
	}
	
	@Override
	protected JMSUtils getUtils() {
		return utils;
	}
}
