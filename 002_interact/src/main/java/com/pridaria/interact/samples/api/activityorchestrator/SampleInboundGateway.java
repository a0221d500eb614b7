package com.pridaria.interact.samples.api.activityorchestrator;

import com.ibm.interact.offerorchestration.exception.RequiredAttributeMissingException;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.activityorchestrator.IEventMapping;
import com.pridaria.interact.api.activityorchestrator.IGateway;
import com.pridaria.interact.api.activityorchestrator.InteractAPIUtil;
import com.pridaria.interact.api.activityorchestrator.JMSMessage;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONException;

/**
 * This class is a sample of how to implement an inbound messaging
 * gateway to Unica Interact.  This sample does the following actions:
 * <ol>
 *   <li>It reads the raw message data from the inbound gateway as a
 *       JSON string.
 *   <li>Parses the JSON string and builds an array of API commands
 *       for the Interact API.  See the processData method for details.
 *   <li>Performs the commands using the Interact Runtime API.
 * </ol>
 * This object is designed to perform all the functions of an inbound
 * gateway described above, but leaves out the mechanisms for reading
 * the messages from the inbound channels for the purpose of 
 * simplicity.  Therefore, this class can theoretically be used to
 * bridge between any inbound gateways (e.g. Tealeaf, Omniture, etc.). 
 * Of course, the JSON messages passed to this object must be of
 * the format described in the processData method.
 */
public class SampleInboundGateway implements IGateway {
	/** Event mapping from external event names to Interact event names. */
	private IEventMapping eventMapping;
	/** Name of this inbound gateway. */
	private String name;
	
	/**
	 * Normalize the channel name of the inbound gateway.
	 * Application may assign whatever internal channel name
	 * to the inbound gateway.  Inbound gateway may also normalize
	 * the effective channel name in some manner.  For example:
	 * <ul>
	 *   <li>Channel implemented as an HTTP channel may normalize the
	 *       HTTP URL by removing the query string.
	 *   <li>Channel implemented as JMS queues can have a number of 
	 *       physical queues serve a single logical channel.
	 * </ul>
	 * This method provides an out-of-the-box way of transforming
	 * the inbound gateway channel name assigned by the external
	 * application into something else.  For example, replacing
	 * the original channel name with the physical queue name that
	 * the messages are read from.
	 * <p>
	 * By default, this method simply returns the original
	 * channel name unchanged.
	 */
	protected String normalizeChannelName(String channel) {
		return channel;
	}
	
	@Override
	public void setEventMapping(IEventMapping eventMapping) {
		this.eventMapping = eventMapping;
	}

	/**
	 * Process the message received from the inbound channel.
	 * Each raw message is a JSON string.  Messages should 
	 * conform to the following content structure.  The values 
	 * enclosed by angle brackets in the example (i.e. < and >) 
	 * below indicate actual values.
	 * <code><pre>
	 * {
	 *   "IC_NAME" : &lt;interactive channel name&gt;,
	 *   "AUDIENCE_ID" : &lt;audience ID&gt;,
	 *   "END_SESSION" : &lt;true/false&gt;,
     *   "DEBUG" : &lt;true/false&gt;,
     *   "RELY_ON_EXISTING_SESSION" : &lt;true/false&gt;,
     *   "SESSION_ID" : &lt;Interact session ID&gt;,
     *   "PARAMETERS" : [
     *     {
     *       "name" : &lt;global parameter name&gt;,
     *       "datatype" : &lt;global parameter data type&gt;,
     *       "value" : &lt;global parameter value&gt;
     *     }, ...
     *   ],
     *   "EVENTS" : [
     *     {
     *       "eventName" : &lt;Interact event name&gt;,
     *       "EVENT_PARAMETERS" : [
     *         {
     *           "name" : &lt;event parameter name&gt;,
     *           "datatype" : &lt;event parameter data type&gt;,
     *           "value" : &lt;event parameter value&gt;
     *         }, ...
     *       ]
     *     }, ...
     *   ]
     * }
	 * </pre></code>
	 * 
	 * @param inboundChannel defines the identifier or name of the
	 *                       message channel that was used to transport 
	 *                       the given message. 
	 * @param rawMessage the message that was received based on the
	 *                   message channel name. 
	 */
	@Override
	public void processData(String inboundChannel, String rawMessage) {
		System.out.println("Starting processing message from channel " + inboundChannel + ": " + rawMessage);
		
		// The normalized name is what the commands are built from, while the log lines keep the
		// raw inboundChannel so failures can be traced to the physical source.
		String channelName = normalizeChannelName(inboundChannel);
		// Any parse or API failure is logged and swallowed here, so one bad message never
		// propagates to the caller that reads the channel.
		try {
			List<Command> commands = new ArrayList<Command>();
			// parseMessage fills commands in order: startSession first, one postEvent per event,
			// then an optional endSession; callInteractAPI receives them in that order.
			String sessionId = parseMessage(rawMessage, channelName, commands);
			InteractAPIUtil.callInteractAPI(sessionId, commands.toArray(new Command[]{}));
		} catch (Exception e) {
			System.out.println("Error processing message from channel " + inboundChannel + ": " + rawMessage);
			e.printStackTrace();
		}
	}

	/**
	 * Parses the JSON message to create the list of Interact API commands
	 * to be passed to Interact runtime server for processing.
	 * The expected format of the JSON message is described in 
	 * the processData method of this class.
	 * 
	 * @param msgJSON is the JSON message read from the inbound channel.
	 * @param gateway defines the inbound gateway handling the message.
	 * @param commands is the list of commands to be executed by
	 *        the Interact runtime server.  It will contain the startSession
	 *        command in it's first element, all the postEvent commands in the 
	 *        middle, and the endSession command (if there is one) as the 
	 *        last element.
	 * @return the session ID for the array of commands to be executed.  It
	 *         is the session ID given in the message, or, when the message
	 *         has none, a new one generated from the gateway name, the
	 *         current thread and the current time.
	 * 
	 * @throws JSONException if there is an error parsing the JSON message.
	 * @throws RequiredAttributeMissingException if part of the information
	 *         in the JSON message is missing and needed to create the
	 *         Interact API commands.
	 */
	private String parseMessage(String msgJSON, String gateway, 
			                    List<Command> commands) 
			throws JSONException, RequiredAttributeMissingException {
		/*
		 * Parse the JSON message and retrieve basic information such as
		 * interactive channel name, audience ID, session ID where 
		 * applicable, and number of events that are part of the 
		 * message.
		 */
		JMSMessage jmsMsg = new JMSMessage(msgJSON);
		// A message with no audience ID makes getAudienceId's result null, and the dereference
		// below then fails inside the surrounding try of processData.
		String icName = jmsMsg.getIcName();
		IAudienceID audienceId = jmsMsg.getAudienceId();
		JMSMessage.Event[] eventsData = jmsMsg.getEvents();
		
		/*
		 * Create the necessary commands: a startSession command,
		 * one postEvent command for each event, and an optional
		 * endSession command.
		 */
		
		// Prepare a startSession command for the interactive channel.
		Command cmdStartSession = new CommandImpl();
		cmdStartSession.setMethodIdentifier("startSession");
		cmdStartSession.setInteractiveChannel(icName);
		cmdStartSession.setAudienceLevel(audienceId.getAudienceLevel());
		Set<String> audienceComponentNames = audienceId.getComponentNames(); 
		Map<String, Object> audienceComponents = new HashMap<String, Object>();
		// Every component of the audience ID is copied so a multi-part key reaches startSession
		// whole, not just its first part.
		for (String comp : audienceComponentNames)
			audienceComponents.put(comp, audienceId.getComponentValue(comp));
		cmdStartSession.setAudienceID(
				Arrays.asList(NVPUtil.convertMapToNVP(audienceComponents)).toArray(new NameValuePairImpl[]{}));

		NameValuePair[] parameters = jmsMsg.getParameters();
		List<NameValuePair> globalParameters = new ArrayList<NameValuePair>(); 
		// Null and empty parameter lists both yield an empty array, so setEventParameters never
		// receives null.
		if (parameters != null && parameters.length > 0) {
			for (NameValuePair nvp : parameters) {
				globalParameters.add(nvp);
			}
		}
		cmdStartSession.setEventParameters(
				globalParameters.toArray(new NameValuePairImpl[]{}));
 
		boolean debug = jmsMsg.isDebug(); 
		cmdStartSession.setDebug(debug);
		boolean rely = jmsMsg.getRelyOnExistingSession();
		String sessionId = jmsMsg.getSessionId();

		// Without a session ID in the message a fresh one is built, for example "gw1:42-123456789"
		// from name gw1, thread 42 and nanoTime 123456789; the thread ID and nanoTime keep
		// concurrent messages apart.
		if (sessionId == null) {
			sessionId = getName() + ":" + Thread.currentThread().getId() + "-" + System.nanoTime();
			// A freshly generated ID cannot name an existing session, so relying on one is
			// switched off regardless of what the message asked for.
			rely = false;
		}
		cmdStartSession.setRelyOnExistingSession(rely);
		
		commands.add(cmdStartSession);
		
		// Prepare the postEvent command's for each event.
		int numberOfEvents = eventsData.length;
		for (int idx = 0; idx < numberOfEvents; idx++) {
			JMSMessage.Event event = eventsData[idx];
			String evtName = event.getEventName();
			// The trimmed name is only the fallback; the mapping lookup below uses the untrimmed
			// evtName, so keys with surrounding spaces must match exactly.
			String effectiveEvtName = evtName.trim();
			
			// Find whether there is a mapping for this event
			Pair<String, Map<String, IEventMapping.IEventParameterMapping>> evtMapping = eventMapping.getEventMapping(evtName);
			if (evtMapping != null) {
				String interactEvtName = evtMapping.getLeft();
				// A mapping with a null or empty Interact name keeps the trimmed external name but
				// still applies its parameter mappings.
				if (interactEvtName != null && !interactEvtName.isEmpty()) {
					// Only change the event name when there is a mapping
					System.out.println("Replace event ID " + evtName + " with " + interactEvtName);
					effectiveEvtName = interactEvtName;
				}
			}
			CommandImpl cmdPostEvent = new CommandImpl();
			cmdPostEvent.setMethodIdentifier("postEvent");
			cmdPostEvent.setEvent(effectiveEvtName);
			
			NameValuePair[] mappedNVPs = null;
			NameValuePair[] evtParameters = event.getParameters();
			if (evtParameters != null && evtParameters.length > 0) {
				if (evtMapping != null) {
					System.out.println("Starting event parameter mapping");
					// The mapped array has the same length as the input and keeps parameter order;
					// unmapped parameters pass through unchanged.
					mappedNVPs = new NameValuePair[evtParameters.length];
					Map<String, IEventMapping.IEventParameterMapping> evtParamMapping = evtMapping.getRight();
					int paramIdx = 0;
					for (NameValuePair nvp : evtParameters) {
						String paramName = nvp.getName();
						IEventMapping.IEventParameterMapping paramMapping = evtParamMapping.get(paramName);
						if (paramMapping != null) {
							NameValuePair internalNVP;
							// Expression parameters keep their raw string as a rule expression,
							// flagged true, instead of being converted to a typed value.
							if (paramMapping.isExpression()) {
								String ruleExpr = nvp.getValueAsString();
								internalNVP = new NameValuePairImpl(
										paramMapping.getInteractField(),
										nvp.getValueDataType(),
										ruleExpr,
										true);
							} else {
								Object value = NVPUtil.getValue(nvp);
								internalNVP = new NameValuePairImpl(
										paramMapping.getInteractField(),
										nvp.getValueDataType(),
										value);
							}
							mappedNVPs[paramIdx++] = internalNVP;
						} else {
							mappedNVPs[paramIdx++] = nvp;
						}
					}
				} else {
					System.out.println("No mapping present");
					mappedNVPs = evtParameters;
				}
			} else {
				// Events without parameters get an empty array rather than null.
				mappedNVPs = new NameValuePair[]{};
			}
			// Copying into a NameValuePairImpl array requires every element to be a
			// NameValuePairImpl, otherwise toArray throws ArrayStoreException.
			cmdPostEvent.setEventParameters(Arrays.asList(mappedNVPs).toArray(new NameValuePairImpl[]{}));
	
			commands.add(cmdPostEvent);
		} // end of for loop going through each event
		
		// Prepare an endSession command if there is one.
		boolean endSession = jmsMsg.isEndSession();
		// The endSession command is appended last so it runs after every postEvent for the
		// session.
		if (endSession) {
			CommandImpl cmdEndSession = new CommandImpl();
			cmdEndSession.setMethodIdentifier("endSession");
			commands.add(cmdEndSession);
		}
		
		return sessionId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * No configuration is needed; the name and event mapping arrive through their setters.
	 */
	@Override
	public void initialize(Map<String, String> configurationData)
			throws CalloutException {
	}

	@Override
	public void shutdown(Map<String, String> configurationData)
			throws CalloutException {
	}
}
