package com.pridaria.interact.eventhandler.eventpatterns.offersuppression;

import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.SimpleCondition;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventactions.IEventAction;
import com.pridaria.interact.eventhandler.eventactions.SuppressOfferEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.runtime.types.EventActionEnum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * Offer suppression builds on the event pattern infrastructure.
 *
 */
public class OfferSuppressionRule {

	/**
	 * Valid suppression (sub-)types.
	 * The action property identifies the EventActionEnum that is used to match the rule.
	 * The id property identifies the numeric value of this type.
	 *
	 */
	public enum SuppressionType {
		/**
		 * These ids are repeated in getById and must stay unique; changing one here without
		 * changing the switch breaks the lookup.
		 */
		SUPPRESS_ON_ACCEPT(1, EventActionEnum.LogAccept, "Suppress On Accept"),  //NLS-IGNORE
		SUPPRESS_ON_REJECT(2, EventActionEnum.LogReject, "Suppress On Reject"),  //NLS-IGNORE
		SUPPRESS_ON_CONTACT(3, EventActionEnum.LogCH, "Suppress On Contact"); //NLS-IGNORE

		private final EventActionEnum action;
		private final int id;
		private final String displayName;

		SuppressionType(final int id, final EventActionEnum action, final String displayName) {
			this.id = id;
			this.action = action;
			this.displayName = displayName;
		}

		/**
		 * Return the ID for this suppression type
		 *
		 * @return the ID
		 */
		public int getId() {
			return id;
		}

		public EventActionEnum getAction() {
			return action;
		}

		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Returns null for any id other than 1, 2 or 3, so callers must check the result. The
		 * lookup does not read the id field, so each new constant needs its own case here.
		 */
		public static SuppressionType getById(int id) {
			SuppressionType type = null;
			switch (id) {
				case 1:
					type = SUPPRESS_ON_ACCEPT;
					break;
				case 2:
					type = SUPPRESS_ON_REJECT;
					break;
				case 3:
					type = SUPPRESS_ON_CONTACT;
					break;
			}
			return type;
		}
	}
	/**
	 *
	 * <p>
	 * Creates a rule for Offer Suppression by...
	 * </p>
	 * <ul>
	 * <li>Building a DepEventPattern</li>
	 * <li>Creating a condition on the response type code</li>
	 * <li>Setting the given attributes on the pattern</li>
	 * <li>Converting the DepEventPattern to an IStatefulEventPattern</li>
	 * </ul>
	 *
	 * @param id                ID for this pattern
	 * @param event             Event the pattern is built on
	 * @param responseType      Response type code to match, or null for any
	 * @param countToSatisfy    Count
	 * @param attributeCondition Any custom attibutes to add
	 * @param resetDuration        Reset duration of the pattern
	 * @param lastUpdateTime    Last Update time for the pattern
	 * @return IStatefulEventPattern
	 */
	public static IStatefulEventPattern createRule(final long id, final BuiltinEvent event, final String responseType, final int countToSatisfy, final Map<String, Object> attributeCondition,
			final long resetDuration, final long lastUpdateTime) {

		// Create the main part of the pattern.
		DepEventPattern depPattern = new DepEventPattern(null);
		depPattern.setAsync(false);
		depPattern.setEnabled(true);
		depPattern.setId(id);
		depPattern.setMatchTotal(countToSatisfy);
		depPattern.setPatternType(0);
		depPattern.setResetDuration(resetDuration);

		// Define what counts as one event.
		Set<DepEventPatternItem> patternItems = new HashSet<DepEventPatternItem>();
		DepEventPatternItem item = new DepEventPatternItem();
		// Only the id of the given event is copied into the item's event.
		DepEvent itemEvent = new DepEvent(null);
		itemEvent.setId(event.getId());
		item.setItemEvent(itemEvent);
		// The single item carries the same count as the pattern's match total, so keep the two in
		// step if either changes.
		item.setItemValue(countToSatisfy);
		patternItems.add(item);
		depPattern.setPatternItems(patternItems);

		// Define the conditions to match this pattern.
		Map<String, Object> conditions = new HashMap<String, Object>();

		// Only specify the response type if it's not a wild card (i.e. null).
		if (responseType != null) {
			conditions.put("UACIResponseTypeCode", responseType);
		}

		// The response type is the only key this condition can ever hold, so with a null
		// responseType the map stays empty.
		ICondition condition = new SimpleCondition(conditions);
		IEventAction rawAction = new SuppressOfferEventAction();
		ConditionalEventAction action = new  ConditionalEventAction(condition, rawAction, true);

		// The action list has exactly one element, and lastUpdateTime is passed for both time
		// arguments.
		InteractEventPattern rulePattern = InteractEventPattern.createPattern(depPattern, Arrays.asList(action), null, lastUpdateTime, lastUpdateTime);

		// Set the attribute conditions on the pattern.
		if (attributeCondition != null) {
			// Attributes are set one by one on the finished pattern rather than added to the
			// condition map above. A null or empty map adds none.
			for (Map.Entry<String, Object> e : attributeCondition.entrySet()) {
				rulePattern.setAttribute(e.getKey(), e.getValue());
			}
		}

		return rulePattern;
	}
}
