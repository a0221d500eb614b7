/*
 * Supplies the ActiveMQ flavour of JMS utilities to the JMS queue dispatcher: initInternal creates
 * and configures them from the parameters, and getUtils returns that instance.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.util.jms.ActiveMQUtils;
import com.pridaria.interact.util.jms.JMSUtils;

import java.util.Map;

/**
 * Active MQ offer dispatcher
 */
public class ActiveMQDispatcher extends JMSQueueDispatcher {

	private ActiveMQUtils utils;

	@Override
	protected void initInternal(Map<String, String> parameters) throws InteractException {
		utils = new ActiveMQUtils();
		utils.init(parameters);
	}

	@Override
	protected JMSUtils getUtils() {
		// Stays null until initInternal has run.
		return utils;
	}
}
