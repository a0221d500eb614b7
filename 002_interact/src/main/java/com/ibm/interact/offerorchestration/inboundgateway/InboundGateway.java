package com.ibm.interact.offerorchestration.inboundgateway;

/**
 * An inbound gateway taking a message in the first (delimited text) form: the schema version,
 * the sending client, the field delimiter and the data.
 */
public interface InboundGateway {

	/**
	 * Processes one message received on the channel. A field missing from the message is null.
	 */
	void processData(String channel, String schemaVersion, String clientID, String fieldDelimiter, String data);
}
