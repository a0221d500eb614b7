package com.ibm.interact.offerorchestration.inboundgateway;

import java.util.Map;

/**
 * An inbound gateway taking a message in the second form: all of its fields by name.
 */
public interface InboundGateway2 {

	/**
	 * Processes one message received on the channel.
	 */
	void processData(String channel, Map<String, Object> messageContents);
}
