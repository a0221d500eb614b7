/*
 * Holds one gateway's outbound settings plus a table that turns an incoming message event ID into
 * an Interact event name and its parameter mappings. ActivityOrchestratorBean fills the table
 * through addEventMapping, building each entry with createEventParameterMapping, and callers read
 * it back with getEventMapping. Event IDs and message field names match without regard to case,
 * and each parameter map is stored read-only.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.api.activityorchestrator.IEventMapping;
import com.pridaria.interact.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class ActivityOrchestratorGatewayConfig extends BaseTriggeredMessageOutboundConfig implements IEventMapping {

	/**
	 * Maps a message event ID to a pair: the Interact event name, and a map from message field
	 * name to its parameter mapping. The first accepted addEventMapping call creates it.
	 */
	private Map<String,Pair<String, Map<String, IEventParameterMapping>>> eventMapping; // Will remain null if no event mappings defined

	public ActivityOrchestratorGatewayConfig(String name) {
		super(name);
	}

	@Override
	public Pair<String, Map<String, IEventParameterMapping>> getEventMapping(String eventID) {
		// The lookup ignores case, so "OrderPlaced" finds an entry added as "orderplaced"; it
		// returns null when nothing has been added or the ID is unknown.
		return (eventMapping == null) ? null : eventMapping.get(eventID);
	}
	
	public void addEventMapping(String messageEventName, String interactEventName, Set<IEventParameterMapping> parameterMapping) {
		
		if (StringUtils.isBlank(messageEventName) || StringUtils.isBlank(interactEventName)) {
			return;
		}
		
		if (eventMapping == null) {
			eventMapping = new TreeMap<String,Pair<String, Map<String, IEventParameterMapping>>>(String.CASE_INSENSITIVE_ORDER);
		}
		
		Map<String, IEventParameterMapping> paramMap;
		// An empty or null input still yields an entry with an empty parameter map, so the event
		// is mapped even without parameters.
		if ((parameterMapping == null) || parameterMapping.isEmpty()) {
			paramMap = new HashMap<String, IEventParameterMapping>(0);
		} else {
			paramMap = new TreeMap<String, IEventParameterMapping>(String.CASE_INSENSITIVE_ORDER);
			
			for (IEventParameterMapping evtMap : parameterMapping) {
				if (evtMap == null) {
					continue;
				}
				// Keys are the trimmed message field, compared without case, so " Amount" and
				// "amount" share one key; whichever comes later in the set's iteration replaces
				// the earlier one.
				paramMap.put(evtMap.getMessageField().trim(), evtMap);
			}
		}
		
		// Adding the same event ID again, in any case, replaces the previous pair.
		eventMapping.put(messageEventName, new Pair<String, Map<String,IEventParameterMapping>>(interactEventName, Collections.unmodifiableMap(paramMap)));

	}
	
	
	
	/**
	 * Returns null when the message field, Interact field or type is blank; addEventMapping skips
	 * such nulls.
	 */
	public static IEventParameterMapping createEventParameterMapping(String messageField, String interactField, String fieldType, String dtFormat, boolean isExpression) {

		if (StringUtils.isBlank(messageField) || StringUtils.isBlank(interactField) || StringUtils.isBlank(fieldType)) {
			return null;
		}
		
		// The type check is case-sensitive: only "datetime" with a blank format gets the default
		// pattern, while "DateTime" keeps its blank format.
		if ("datetime".equals(fieldType) && StringUtils.isBlank(dtFormat)) {
			dtFormat = "MM/dd/yyyy HH:mm:ss";
		}

		return new EventParameterMapping(messageField, interactField, fieldType, dtFormat, isExpression);

	}

	public static class EventParameterMapping implements IEventParameterMapping {

		private final String messageField;
		private final String interactField;
		private final String fieldType;
		private final String dtFormat;
		private final boolean isExpression;

		private EventParameterMapping(String messageField, String interactField, String fieldType, String dtFormat, boolean isExpression) {
			this.messageField = messageField;
			this.interactField = interactField;
			this.fieldType = fieldType;
			this.dtFormat = dtFormat;
			this.isExpression = isExpression;
		}

		@Override
		public String getMessageField() {
			return messageField;
		}

		@Override
		public String getInteractField() {
			return interactField;
		}

		@Override
		public String getFieldType() {
			return fieldType;
		}

		@Override
		public String getDtFormat() {
			return dtFormat;
		}

		@Override
		public boolean isExpression() {
			return isExpression;
		}

		/**
		 * Hash and equality use only messageField, compared exactly with case. This lets an
		 * event-level mapping replace a global one with the same field in
		 * ActivityOrchestratorBean.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;			
			int result = 1;
			result = prime * result + ((messageField == null) ? 0 : messageField.hashCode());
			return result;
		}

		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EventParameterMapping other = (EventParameterMapping) obj;
			if (messageField == null) {
				if (other.messageField != null)
					return false;
			} else if (!messageField.equals(other.messageField))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "EventParameterMapping [messageField=" + messageField + ", interactField=" + interactField + ", fieldType=" + fieldType + ", dtFormat=" + dtFormat + ", isExpression="
					+ isExpression + "]";
		}

	}

}
