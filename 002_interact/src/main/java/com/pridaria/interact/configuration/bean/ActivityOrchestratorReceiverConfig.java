/*
 * Receiver outbound settings plus a JMS type, which stays null until setType is called;
 * ActivityOrchestratorBean calls it right after construction.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.util.jms.JMSTypes;

public class ActivityOrchestratorReceiverConfig extends BaseTriggeredMessageOutboundConfig {

	private JMSTypes type;
	
	public ActivityOrchestratorReceiverConfig(String name) {
		super(name);
	}

	public JMSTypes getType() {
		return type;
	}

	public void setType(JMSTypes type) {
		this.type = type;
	}
	
}
