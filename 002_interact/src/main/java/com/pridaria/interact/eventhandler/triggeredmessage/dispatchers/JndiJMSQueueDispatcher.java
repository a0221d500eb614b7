/*
 * Gives the JMS queue dispatcher a JndiJMSUtils initialized from the dispatcher parameters.
 * getUtils returns null until initInternal has run.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.util.jms.JMSUtils;
import com.pridaria.interact.util.jms.JndiJMSUtils;

import java.util.Map;

public class JndiJMSQueueDispatcher extends JMSQueueDispatcher {
	private JndiJMSUtils utils;
	
	@Override
	protected void initInternal(Map<String, String> parameters) throws InteractException {
		utils = new JndiJMSUtils();
		utils.init(parameters);
	}

	@Override
	protected JMSUtils getUtils() {
		return utils;
	}
}
