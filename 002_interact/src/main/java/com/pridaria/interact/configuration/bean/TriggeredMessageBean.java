/*
 * Loads the triggered message settings from a configuration tree rooted at "triggeredMessage".
 * These are scalar options for backend processing, offer selection and dispatching, then named
 * dispatcher, gateway and channel entries, with each channel holding its handlers. initialize is
 * the only writer. When the root element is absent it returns at once, leaving the scalars at Java
 * defaults (0, false, null) and the three maps empty. Name lookups in the maps ignore case. The
 * bean reports no dependencies and no subkey enumeration path, and says it is not kept per
 * partition.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.validation.GreaterThanZeroIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.eventhandler.eventactions.ProcessingMode;
import com.pridaria.interact.eventhandler.triggeredmessage.WaitForFlowchartAction;
import com.pridaria.interact.util.jms.JMSTypes;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * class to hold triggered message configuration
 *
 */
public class TriggeredMessageBean extends BaseConfigBean {
	
	/**
	 * Path segments are joined with "|" to form PropertyPath strings, for example
	 * "triggeredMessage|dispatchers".
	 */
	private static final String TRIGGERED_MESSAGE_PATH = "triggeredMessage";
	private static final String OFFER_SELECTION = "offerSelection";
	private static final String DISPATCHERS = "dispatchers";
	private static final String GATEWAYS = "gateways";
	private static final String CHANNELS = "channels";

	private int backendProcessInterval;
	private String processingMode;
	private boolean autoLogContact;
	private WaitForFlowchartAction flowchartAction;

	private int maxCandidateOffers;
	private String defaultCellCode;

	private int numberOfDispatchingThreads;
	private int maxWaitForDispatchInSecs;
	private int dispatcherCleanupInSecs;
	private ChannelSelectorConfig channelSelector;

	private Map<String, String> dispatchingConfig;

	/**
	 * With CASE_INSENSITIVE_ORDER, "Email" and "email" are one key. A later put replaces the value
	 * but keeps the key spelling first stored.
	 */
	private final Map<String, DispatcherConfig> dispatchers = new TreeMap<String, DispatcherConfig>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, GatewayConfig> gateways = new TreeMap<String, GatewayConfig>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, OutboundChannelConfig> channels = new TreeMap<String, OutboundChannelConfig>(String.CASE_INSENSITIVE_ORDER);


	/**
	 * Returns an empty list under the raw List type.
	 */
	public List getDependencies() {
		return Collections.<ConfigBeanSource>emptyList();
	}

	public String getSubkeyEnumerationPath() {
		return null;
	}

	@Override
	public boolean isUnderPartition() {
		return false;
	}

	
	public void initialize(String subKey,
			String partitionName, ConfigReader reader,
			ConfigBeanSource otherBeanSource, ConfigErrors errors) throws ConfigurationException, EnvironmentException {
		
		// Guard for configurations that have no triggered message section. Every read below
		// assumes the root exists.
		boolean hasTriggeredMessageConfig = reader.hasElement(new PropertyPath(TRIGGERED_MESSAGE_PATH), partitionName);
		if (!hasTriggeredMessageConfig) {
			return;
		}

		// Default 0 with no validator, and getValue unwraps the IntValue to an int.
		backendProcessInterval = reader.getIntValue(new PropertyPath(TRIGGERED_MESSAGE_PATH + "|backendProcessIntervalMin"), partitionName, 0, null, errors).getValue();
		autoLogContact = reader.getBooleanValue(new PropertyPath(TRIGGERED_MESSAGE_PATH + "|autoLogContactAfterDelivery"), partitionName, false, errors).getValue();
		// Read with a null partition and defaulting to the OptionalWait constant name. valueOf
		// throws IllegalArgumentException when the stored text matches no WaitForFlowchartAction
		// constant.
		flowchartAction = WaitForFlowchartAction.valueOf(reader.getDropdownValue(new PropertyPath(TRIGGERED_MESSAGE_PATH + "|waitForFlowchart"), null, WaitForFlowchartAction.OptionalWait.name(), errors).getValue());

		String offerSelectionNode = TRIGGERED_MESSAGE_PATH + "|" + OFFER_SELECTION;
		
		// Defaults to 3 and must be greater than zero. processingMode stays a plain string rather
		// than a ProcessingMode.
		maxCandidateOffers = reader.getIntValue(new PropertyPath(offerSelectionNode + "|maxCandidateOffers"), partitionName, 3, new GreaterThanZeroIntValidator(), errors).getValue();
		processingMode = reader.getDropdownValue(new PropertyPath(offerSelectionNode + "|processingMode"), partitionName, ProcessingMode.Default.name(), errors).getValue();
		defaultCellCode = reader.getStringValue(new PropertyPath(offerSelectionNode + "|defaultCellCode"), partitionName, "", null, errors).getValue();

		String dispatcherNode = TRIGGERED_MESSAGE_PATH + "|" + DISPATCHERS;

		// The three defaults are 0 threads, 0 seconds cleanup and 30 seconds maximum wait, none of
		// them validated.
		numberOfDispatchingThreads = reader.getIntValue(new PropertyPath(dispatcherNode + "|dispatchingThreads"), partitionName, 0, null, errors).getValue();
		dispatcherCleanupInSecs = reader.getIntValue(new PropertyPath(dispatcherNode + "|dispatcherCleanupInSecs"), partitionName, 0, null, errors).getValue();
		maxWaitForDispatchInSecs = reader.getIntValue(new PropertyPath(dispatcherNode + "|maxWaitForDispatchInSecs"), partitionName, 30, null, errors).getValue();

		// "Parameter Data" is a reserved child name. It is read as a parameter map and skipped
		// wherever dispatcher, gateway or channel names are enumerated.
		final String DISPATCHER_PARAMETERS = "Parameter Data";					
		// Read with a null partition, unlike the settings around it.
		dispatchingConfig = getParameters(reader, null, dispatcherNode + "|" + DISPATCHER_PARAMETERS, errors);
		
		List<String> dispatcherNames = reader.getBeanKeys(partitionName, new PropertyPath(dispatcherNode));
		// Each remaining child becomes a DispatcherConfig. populateExternalCalloutConfig fills its
		// shared callout fields from "triggeredMessage|dispatchers|<name>|", then its type text is
		// mapped through JMSTypes.
		for (String d : dispatcherNames) {
			if (d.equals(DISPATCHER_PARAMETERS)) {
				continue;
			}
			String dPath = dispatcherNode + "|" + d + "|";
			DispatcherConfig dispatcherCfg = new DispatcherConfig(d);
			populateExternalCalloutConfig(dispatcherCfg, reader, partitionName, dPath, errors);
			// This dropdown read passes no default value.
			String dispatchtyType = reader.getDropdownValue(new PropertyPath(dPath + "type"), partitionName, errors).getValue();
			dispatcherCfg.setType(JMSTypes.getJMSType(dispatchtyType));
			dispatchers.put(dispatcherCfg.getName(), dispatcherCfg);
		}
		
		String gatewayNode = TRIGGERED_MESSAGE_PATH + "|" + GATEWAYS;
		List<String> gatewayNames = reader.getBeanKeys(partitionName, new PropertyPath(gatewayNode));
		// Gateways follow the dispatcher pattern but read no type.
		for (String g : gatewayNames) {
			if (g.equals(DISPATCHER_PARAMETERS)) {
				continue;
			}
			String gPath = gatewayNode + "|" + g + "|";
			GatewayConfig gatewayCfg = new GatewayConfig(g);
			populateExternalCalloutConfig(gatewayCfg, reader, partitionName, gPath, errors);
			gateways.put(gatewayCfg.getName(), gatewayCfg);
		}
		

		String channelNode = TRIGGERED_MESSAGE_PATH + "|" + CHANNELS;
		// The selector comes from "triggeredMessage|channels|type", defaulting to null. It is
		// built and filled even when no channel entries exist.
		String channelSelectorName = reader.getDropdownValue(new PropertyPath(channelNode + "|type"), partitionName, null, errors).getValue();
		channelSelector = new ChannelSelectorConfig(channelSelectorName);
		populateExternalCalloutConfig(channelSelector, reader, partitionName, channelNode + "|", errors);
		List<String> channelNames = reader.getBeanKeys(partitionName, new PropertyPath(channelNode));

		// Each channel's own children are handler names. A channel with no children is still
		// stored, with no handlers.
		for (String c : channelNames) {
			//parameter data is also considered as a channel, it stores common parameters of any channels
			if (c.equals(DISPATCHER_PARAMETERS)) {
				continue;
			}
			String cPath = channelNode + "|" + c;
			OutboundChannelConfig channelCfg = new OutboundChannelConfig(c);
			List<String> handlers = reader.getBeanKeys(partitionName, new PropertyPath(cPath));
			for (String h : handlers) {
				// For example, handler "h1" in channel "sms" is read from
				// "triggeredMessage|channels|sms|h1|dispatcher", "...|gateway", "...|mode" and
				// "...|priority".
				String hPath = cPath + "|" + h + "|";
				String dispatcher = reader.getStringValue(new PropertyPath(hPath + "dispatcher"), partitionName, null, errors).getValue();
				String gateway = reader.getStringValue(new PropertyPath(hPath + "gateway"), partitionName, null, errors).getValue();
				String mode = reader.getDropdownValue(new PropertyPath(hPath + "mode"), partitionName, null, errors).getValue();
				int priority = reader.getIntValue(new PropertyPath(hPath + "priority"), partitionName, null, errors).getValue();
				// The map is read from the shared "triggeredMessage|channels|Parameter Data" node,
				// not from the handler's path. It is read again for every handler.
				Map<String, String> handlerParameterMap = getParameters(reader, partitionName, channelNode + "|" + DISPATCHER_PARAMETERS, errors);
				OutboundHandlerConfig hCfg = new OutboundHandlerConfig(h, dispatcher, gateway, mode, priority, handlerParameterMap);

				// Handlers are added in the order getBeanKeys returns them, and the channel is
				// stored once all its handlers are added.
				channelCfg.addHandler(hCfg);
			}	
			channels.put(channelCfg.getName(), channelCfg);
		}

	}
	
	
	public int getBackendProcessInterval() {
		return backendProcessInterval;
	}

	public boolean isAutoLogContact() {
		return autoLogContact;
	}
	
	
	
	public String getProcessingMode() {
		return processingMode;
	}

	public WaitForFlowchartAction getFlowchartAction() {
		return flowchartAction;
	}

	public int getMaxCandidateOffers() {
		return maxCandidateOffers;
	}

	public String getDefaultCellCode() {
		return defaultCellCode;
	}

	public int getNumberOfDispatchingThreads() {
		return numberOfDispatchingThreads;
	}

	public int getMaxWaitForDispatchInSecs() {
		return maxWaitForDispatchInSecs;
	}

	public int getDispatcherCleanupInSecs() {
		return dispatcherCleanupInSecs;
	}

	public Map<String, String> getDispatchingConfiguration() {
		return dispatchingConfig;
	}

	/**
	 * Returns the map's key view, sorted case-insensitively and reflecting later changes to the
	 * map.
	 */
	public Set<String> getDispatchers() {
		return dispatchers.keySet();
	}

	/**
	 * Matching ignores case, and the result is null when no dispatcher has that name.
	 */
	public DispatcherConfig getDispatcherConfig(String dispatcherName) {
		return dispatchers.get(dispatcherName);
	}
	
	public Set<String> getGateways() {
		return gateways.keySet();
	}

	/**
	 * Case-insensitive lookup that returns null for an unknown gateway.
	 */
	public GatewayConfig getGatewayConfig(String gatewayName) {
		return gateways.get(gatewayName);
	}

	public ChannelSelectorConfig getChannelSelector() {
		return channelSelector;
	}

	public Set<String> getChannels() {
		return channels.keySet();
	}

	/**
	 * Case-insensitive lookup that returns null for an unknown channel, including "Parameter
	 * Data".
	 */
	public OutboundChannelConfig getChannelConfig(String channelName) {
		return channels.get(channelName);
	}
	


}
