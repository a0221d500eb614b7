/*
 * Base for inbound gateways that turn a JSON message into a sequence of Interact API commands run
 * under one session. processData normalizes the channel name and uses it as the gateway key for
 * the event mapping in configuration. It builds the commands in parseMessage and passes them, with
 * the session ID, to InteractAPIUtil.callInteractAPI. Subclasses supply three validation hooks:
 * one for the session parameters, and one each before and after event parameters are mapped. The
 * commands are always startSession, then one postEvent per message event in order, then endSession
 * when the message asks for it.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.ibm.interact.offerorchestration.exception.RequiredAttributeMissingException;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorBean;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorGatewayConfig;
import com.pridaria.interact.eventhandler.triggeredmessage.BaseTriggeredMessageImpl;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.lang.StringUtils;

public abstract class BaseInboundGateway extends BaseTriggeredMessageImpl implements IGateway {

	private static final InteractLogger _logger = InteractLogger.getLogger(BaseInboundGateway.class);

	/**
	 * Receives the message-level parameters exactly as read, which the copy below allows to be
	 * null. Throwing aborts the whole message.
	 */
	protected abstract void validateStartSessionParameters(NameValuePair[] parameters) throws RequiredAttributeMissingException;
	/**
	 * The pre-mapping hook sees the raw event name and the original parameters. The post-mapping
	 * hook sees the same raw name with the renamed list, which is never null.
	 */
	protected abstract void validateEventPreMappingParameters(String eventName, NameValuePair[] parameters) throws RequiredAttributeMissingException;
	protected abstract void validateEventPostMappingParameters(String eventName, NameValuePair[] parameters) throws RequiredAttributeMissingException;
	
	/**
	 * By default the channel name is kept unchanged. The result is the key used to look up this
	 * gateway's configuration.
	 */
	protected String normalizeChannelName(String channel) {
		return channel;
	}
	
	/**
	 * Ignored here, because parseMessage reads the mapping from ConfigurationManager for each
	 * message.
	 */
	@Override
	public void setEventMapping(IEventMapping eventMapping) {
	}
	
	@Override
	public void processData(String inboundChannelName, String rawMessage) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Starting processing message from channel " + inboundChannelName + ": " + rawMessage);
		}
		
		String channelName = normalizeChannelName(inboundChannelName);
		
		// Parse, validation and API failures are logged with the raw message and not rethrown to
		// the caller.
		try {
			List<Command> commands = new ArrayList<Command>();
			String sessionId = parseMessage(rawMessage, channelName, commands);
			
			InteractAPIUtil.callInteractAPI(sessionId, commands.toArray(new Command[0]));
		}
		catch (Exception e) {
			_logger.error("Error processing message from channel " + inboundChannelName + ": " +  rawMessage, e);
		}

	}
	
	// Internal methods
	//
	private String parseMessage(String msgJSON,  String gateway, List<Command> commands) throws JSONException, RequiredAttributeMissingException {

		final ActivityOrchestratorBean cfgBean = ConfigurationManager.getInstance().getActivityOrchestratorBean();
		final ActivityOrchestratorGatewayConfig gatewayCfg = cfgBean.getGatewayConfig(gateway);
		
		final JMSMessage jmsMsg = new JMSMessage(msgJSON);
		
		final String icName = jmsMsg.getIcName();
		final IAudienceID audienceId = jmsMsg.getAudienceId();
		final JMSMessage.Event[] eventsData = jmsMsg.getEvents();
		
		
		// Construct Command 1: startSession
		//
		
		Command cmdStartSession = new CommandImpl();
		cmdStartSession.setMethodIdentifier("startSession");
		cmdStartSession.setInteractiveChannel(icName);
		cmdStartSession.setAudienceLevel(audienceId.getAudienceLevel());
		cmdStartSession.setAudienceID(AudienceIdV2.getAllComponents(audienceId).toArray(new NameValuePairImpl[0]));
		
		NameValuePair[] parameters = jmsMsg.getParameters();
		validateStartSessionParameters(parameters);
		
		// Copying into a list turns a null or empty parameter array into an empty array on the
		// command.
		List<NameValuePair> globalParameters = new ArrayList<NameValuePair>();
		if (parameters != null && parameters.length > 0) {
			for(NameValuePair nvp : parameters) {
				globalParameters.add(nvp);
			}
		}
		
		cmdStartSession.setEventParameters(globalParameters.toArray(new NameValuePairImpl[0]));
		boolean debug = jmsMsg.isDebug();
		cmdStartSession.setDebug(debug);

		// without a session ID in the message, generate one and start a new session
		boolean rely = jmsMsg.getRelyOnExistingSession();
		String sessionId = jmsMsg.getSessionId();
		// Without a session ID, one is generated from the gateway name, thread id and nanoTime.
		// For example, gateway gw1 on thread 17 at 5000 gives gw1:17-5000. Relying on an existing
		// session is then forced off.
		if (sessionId == null) {
			sessionId = this.getName() + ":" +  Thread.currentThread().getId() + "-" + System.nanoTime();
			rely = false;
		}

		cmdStartSession.setRelyOnExistingSession(rely);
		commands.add(cmdStartSession);

		int numberOfEvents = eventsData.length;
		
		for(int idx = 0; idx < numberOfEvents; ++idx) {
			JMSMessage.Event event = eventsData[idx];

			String evtName = event.getEventName();
			// The trimmed name is used only when no non-blank mapped name applies. The mapping
			// lookup itself uses the untrimmed name.
			String effectiveEvtName = evtName.trim();

			Pair<String, Map<String, IEventMapping.IEventParameterMapping>> evtMapping = gatewayCfg.getEventMapping(evtName);
			
			if (evtMapping != null) {
				String interactEvtName = evtMapping.getLeft();

				// A blank mapped name keeps the trimmed incoming name, but the parameter mappings
				// of that entry still apply.
				if (!StringUtils.isBlank(interactEvtName)) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Replace event ID " + evtName + " with " + interactEvtName);
					}
		
					effectiveEvtName = interactEvtName;
				}
			}
			
			CommandImpl cmdPostEvent = new CommandImpl();
			cmdPostEvent.setMethodIdentifier("postEvent");
			cmdPostEvent.setEvent(effectiveEvtName);
			
			NameValuePair[] evtParameters = event.getParameters();
			
			validateEventPreMappingParameters(evtName, evtParameters);
			
			List<NameValuePair> mappedNVPs;
			
			if (evtParameters != null && evtParameters.length > 0) {
				if (evtMapping != null) {
					_logger.trace("Starting event parameter mapping");
		
					mappedNVPs = new ArrayList<NameValuePair>(evtParameters.length);
	
					Map<String, IEventMapping.IEventParameterMapping> evtParamMapping = evtMapping.getRight();
					
					// Mapped parameters are renamed to their Interact field and keep their data
					// type. Unmapped ones pass through unchanged, and order is preserved.
					for(NameValuePair nvp : evtParameters) {
						NameValuePair internalNVP;
						
						String paramName = nvp.getName();
						IEventMapping.IEventParameterMapping mapping = evtParamMapping.get(paramName);
						
						if (mapping != null) {
							// Expression mappings carry the raw string value with the expression
							// flag set. The others carry the value returned by NVPUtil.getValue.
							if (mapping.isExpression()) {
								String ruleExpr = nvp.getValueAsString();
								
								internalNVP = new NameValuePairImpl(mapping.getInteractField(), nvp.getValueDataType(), ruleExpr, true);
							}
							else {
								Object value = NVPUtil.getValue(nvp);
								
								internalNVP = new NameValuePairImpl(mapping.getInteractField(), nvp.getValueDataType(), value);
							}
				
							mappedNVPs.add(internalNVP);
						}
						else {
							mappedNVPs.add(nvp);
						}
					}
				}
				else {
					_logger.debug("No mapping present");
					
					mappedNVPs = evtParameters == null || evtParameters.length == 0 ?
							Collections.<NameValuePair>emptyList() :
							new ArrayList<NameValuePair>(evtParameters.length);
					// Without an event mapping, parameters are passed on exactly as sent.
					for(NameValuePair nvp : evtParameters) {
						mappedNVPs.add(nvp);
					}
				}
			} else {
				mappedNVPs = Collections.<NameValuePair>emptyList();
			}
			
			validateEventPostMappingParameters(evtName, mappedNVPs.toArray(new NameValuePair[0]));
			
			cmdPostEvent.setEventParameters(mappedNVPs.toArray(new NameValuePairImpl[0]));
			commands.add(cmdPostEvent);
		}
		
		boolean endSession = jmsMsg.isEndSession();
		if (endSession) {
			CommandImpl cmdEndSession = new CommandImpl();
			cmdEndSession.setMethodIdentifier("endSession");
			
			commands.add(cmdEndSession);
		}

		// This is either the message's own ID or the generated one, and the caller runs every
		// command under it.
		return sessionId;
		
	}
}
