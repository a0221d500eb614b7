/*
 * Loads the Activity Orchestrator settings into two maps keyed by name, one for receivers and one
 * for gateways, when the configuration framework calls initialize. Each enabled receiver gets its
 * shared outbound settings and a JMS type. Each gateway gets its outbound settings plus a table of
 * event mappings, and every event's parameter mappings are merged with the gateway-wide ones. The
 * getters look up names in these maps, which are empty until initialize runs and stay empty when
 * the configuration node is absent.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.api.activityorchestrator.IEventMapping.IEventParameterMapping;
import com.pridaria.interact.util.CaseInsensitiveString;
import com.pridaria.interact.util.jms.JMSTypes;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityOrchestratorBean extends BaseConfigBean {

	private static final String ACTIVITY_ORCHESTRATOR_PATH = "activityOrchestrator";
	private static final String GATEWAYS = "gateways";

	/**
	 * LinkedHashMap keeps gateways in the order the reader returned their keys, and
	 * getGatewayNames exposes that order.
	 */
	private final Map<CaseInsensitiveString, ActivityOrchestratorGatewayConfig> gateways = new LinkedHashMap<CaseInsensitiveString, ActivityOrchestratorGatewayConfig>();
	/**
	 * Holds only enabled receivers; disabled ones are skipped during initialize.
	 */
	private final Map<CaseInsensitiveString, ActivityOrchestratorReceiverConfig> receivers = new LinkedHashMap<CaseInsensitiveString, ActivityOrchestratorReceiverConfig>();

	@Override
	public List getDependencies() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public String getSubkeyEnumerationPath() {
		return null;
	}

	@Override
	public boolean isUnderPartition() {
		return false;
	}

	@Override
	public void initialize(String subKey, String partitionName, ConfigReader reader, ConfigBeanSource otherBeanSource, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException {

		// Nothing to read unless the node exists
		boolean hasActivityOrchestratorConfig = reader.hasElement(getPropertyPath(ACTIVITY_ORCHESTRATOR_PATH), partitionName);
		if (!hasActivityOrchestratorConfig) {
			return;
		}
		
		String receiverNode = ACTIVITY_ORCHESTRATOR_PATH + "|receivers";
		// Node paths join segments with "|" before passing through getPropertyPath; for example, a
		// receiver named r1 reads its flag from activityOrchestrator|receivers|r1|enabled.
		List<String> receiverNames = reader.getBeanKeys(partitionName, getPropertyPath(receiverNode));
		for (String r : receiverNames) {
			String rPath = receiverNode + "|" + r + "|";

			boolean enabled = reader.getBooleanValue(getPropertyPath(rPath + "enabled"), partitionName, errors).getValue();
			if (!enabled) {
				continue;
			}

			ActivityOrchestratorReceiverConfig receiverCfg = new ActivityOrchestratorReceiverConfig(r);
			populateExternalCalloutConfig(receiverCfg, reader, partitionName, rPath, errors);
			
			String receiverType = reader.getDropdownValue(getPropertyPath(rPath + "type"), partitionName, errors).getValue();
			receiverCfg.setType(JMSTypes.getJMSType(receiverType));
			
			// The key wraps the receiver's name in CaseInsensitiveString; a later receiver whose
			// key equals an earlier one replaces it.
			receivers.put(CaseInsensitiveString.create(receiverCfg.getName()), receiverCfg);

		}
		
		String gatewayNode = ACTIVITY_ORCHESTRATOR_PATH + "|" + GATEWAYS;
		List<String> gatewayNames = reader.getBeanKeys(partitionName, getPropertyPath(gatewayNode));
		for (String g : gatewayNames) {
			String gPath = gatewayNode + "|" + g + "|";

			ActivityOrchestratorGatewayConfig gatewayCfg = new ActivityOrchestratorGatewayConfig(g);
			populateExternalCalloutConfig(gatewayCfg, reader, partitionName, gPath, errors);
			
			// Gateway-wide parameter mappings, read once per gateway and merged into each of its
			// events below.
			Set<IEventParameterMapping> globalMapping = parseEventParameterMapping(partitionName, reader, gPath + "eventParameterMappings", errors);
			
			String evtParentPath = gPath + "eventMappings";
			List<String> evtNames = reader.getBeanKeys(partitionName, getPropertyPath(evtParentPath));
			for (int x = 0; x < evtNames.size(); x++) {
				
				String evtName = evtNames.get(x);
				
				StringValue messageEvtName = reader.getStringValue(getPropertyPath(evtParentPath + "|" + evtName + "|" + "messageEventID"), partitionName, null, errors);
				StringValue interactEvtName = reader.getStringValue(getPropertyPath(evtParentPath + "|" + evtName + "|" + "interactEventName"), partitionName, null, errors);
										
				Set<IEventParameterMapping> eventMapping = parseEventParameterMapping(partitionName, reader, evtParentPath + "|" + evtName + "|parameterMappings", errors);
				
				// Add global parameters not overridden
				for (IEventParameterMapping m : globalMapping) {
					// Membership uses EventParameterMapping equality, which compares only the
					// message field, so an event-level mapping for the same field wins over the
					// global one. Example: global {amount, currency} plus event {amount} gives the
					// event's amount plus the global currency.
					if (!eventMapping.contains(m)) {
						eventMapping.add(m);
					}
				}
				
				// addEventMapping ignores this entry when the message or Interact event name is
				// blank, including null; it also skips null parameter entries in the set.
				gatewayCfg.addEventMapping(messageEvtName.getValue(), interactEvtName.getValue(), eventMapping);
				
			}
			
			gateways.put(CaseInsensitiveString.create(gatewayCfg.getName()), gatewayCfg);

		}

	}
	
	/**
	 * Reads each child of nodeName as one parameter mapping and collects the results in a set. A
	 * child missing its message field, Interact field or type becomes null through
	 * createEventParameterMapping and is added as a null element. Two children with equal message
	 * fields collapse into the first one added, because HashSet.add keeps the existing element.
	 */
	private Set<IEventParameterMapping> parseEventParameterMapping(String partitionName, ConfigReader reader, String nodeName, ConfigErrors errors) throws ConfigurationException, EnvironmentException {
		
		List<String> parameterNames = reader.getBeanKeys(partitionName, getPropertyPath(nodeName));
		Set<IEventParameterMapping> mapping = new HashSet<IEventParameterMapping>(parameterNames.size());
		for (int x = 0; x < parameterNames.size(); x++) {

			String parmName = parameterNames.get(x);
			
			StringValue messageField = reader.getStringValue(getPropertyPath(nodeName + "|" + parmName + "|messageField"), partitionName, null, errors);
			StringValue interactField = reader.getStringValue(getPropertyPath(nodeName + "|" + parmName + "|interactField"), partitionName, null, errors);
			StringValue fieldType = reader.getDropdownValue(getPropertyPath(nodeName + "|" + parmName + "|type"), partitionName, null, errors);
			StringValue dtFormat = reader.getStringValue(getPropertyPath(nodeName + "|" + parmName + "|datetimeFormat"), partitionName, null, errors);
			BooleanValue isExpression = reader.getBooleanValue(getPropertyPath(nodeName + "|" + parmName + "|isExpression"), partitionName, false, errors);
			
			IEventParameterMapping m = ActivityOrchestratorGatewayConfig.createEventParameterMapping(messageField.getValue(), interactField.getValue(), fieldType.getValue(), dtFormat.getValue(), isExpression.getValue());
			
			mapping.add(m);
						
		}
		
		return mapping;
		
	}
	
	/**
	 * Returns the map's live key view rather than a copy.
	 */
	public Set<CaseInsensitiveString> getGatewayNames() {
		return gateways.keySet();
	}
	
	public ActivityOrchestratorGatewayConfig getGatewayConfig(CaseInsensitiveString gatewayName) {
		return gateways.get(gatewayName);
	}
	
	/**
	 * Wraps the plain name in CaseInsensitiveString before the lookup; returns null for an unknown
	 * name.
	 */
	public ActivityOrchestratorGatewayConfig getGatewayConfig(String gatewayName) {
		return gateways.get(CaseInsensitiveString.create(gatewayName));
	}
	
	public Set<CaseInsensitiveString> getReceiverNames() {
		return receivers.keySet();
	}
	
	public ActivityOrchestratorReceiverConfig getReceiverConfig(CaseInsensitiveString receiverName) {
		return receivers.get(receiverName);
	}
	
	/**
	 * Returns null for a receiver that is unknown or was disabled in configuration.
	 */
	public ActivityOrchestratorReceiverConfig getReceiverConfig(String receiverName) {
		return receivers.get(CaseInsensitiveString.create(receiverName));
	}

}
