/*
 * Event mapping for inbound gateways: pairs the Interact event name with parameter mappings keyed
 * by incoming parameter name.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.util.Pair;

import java.util.Map;

public interface IEventMapping {

	public interface IEventParameterMapping {
		String getMessageField();
		String getInteractField();
		String getFieldType();
		String getDtFormat();
		boolean isExpression();
	}

	Pair<String, Map<String, IEventParameterMapping>> getEventMapping(String eventName);
}
