/*
 * Turns deployed event-pattern definitions and offer suppression rules into runtime pattern
 * objects, then judges a caller-supplied PatternState against them. The factory methods pick one
 * of the nested subclasses and give each distinct event item (event ID plus condition) a counter
 * index in sorted order. incrementEventCount bumps those counters, and evaluate or
 * getCurrentStatus judge them. The judging first checks the enabled flag and the start/end window.
 * It then compares the state's last update time with the pattern's update and compatible times,
 * runs the subclass's doEvaluatation and activates, deactivates or resets the state once the reset
 * duration has passed since activation. Remote subclasses can take their status from a
 * DetectEventPatternDelegator instead of the local counters.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItemCondition;
import com.pridaria.Campaign.interact.deployment.model.DepOfferSuppression;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.detectintegration.DetectEventPatternDelegator;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.OfferCondition;
import com.pridaria.interact.eventhandler.SimpleCondition;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventactions.SuppressOfferEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.offersuppression.OfferSuppressionCondition;
import com.pridaria.interact.eventhandler.eventpatterns.offersuppression.OfferSuppressionType;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.reset.EventPatternReset;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.EventType;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Abstract base for every pattern built here; subclasses supply only doEvaluatation, and may
 * override the status lookup and reset test, while counter bookkeeping, time windows and state
 * compatibility live in this class.
 */
public abstract class InteractEventPattern extends BaseEventPattern implements
        IStatefulEventPattern {

	private static final InteractLogger _logger = InteractLogger
			.getLogger(InteractEventPattern.class);
	public static final int OFFER_SUPPRESSION_PATTERN_ID = 0;

	/**
	 * Deployment pattern type number used to pick the subclass; suppression rules carry 101.
	 */
	private int patternType;
	/**
	 * Oldest state update time whose counters can still be re-evaluated rather than discarded; see
	 * getStateCompatibilityStatus.
	 */
	private long lastCompatibleTime;
	/**
	 * States updated at or after this time are fully compatible with this pattern.
	 */
	private long lastUpdateTime;
	/**
	 * Effective window in epoch milliseconds; a missing deployment date becomes 0 or
	 * Long.MAX_VALUE, so that side of the window is open.
	 */
	private long startDate;
	private long endDate;
	/**
	 * Milliseconds after activation before the state is reset; Long.MAX_VALUE means never.
	 */
	private long resetDuration;
	/**
	 * Maps each distinct event item to its index in the state's counter array; the TreeMap order
	 * and the indices agree, which doEvaluatation relies on.
	 */
	private Map<EventItem, Integer> composingEvents;
	/**
	 * Attribute filters of an offer suppression rule; stays null until setAttribute is first
	 * called.
	 */
	protected Map<String, Object> attributes;
	private List<EventPatternReset> eventPatternResets;

	/**
	 * Private, so instances come only from the factory methods through the nested subclasses.
	 */
	private InteractEventPattern(boolean enabled,
			List<ConditionalEventAction> actions, long id, String name,
			boolean synchronous) {
		super(enabled, actions, id, name, synchronous);
	}

	/**
	 * Construct a event pattern object based on the deployment entity, taking the
	 * resets, lastUpdateTime and lastCompatibleTime from the last deployed pattern info.
	 * @param depPattern
	 * @param actions
	 * @return
	 */
	public static InteractEventPattern createPattern(DepEventPattern depPattern,List<ConditionalEventAction> actions){
		// Looks up what the manager holds for this pattern and reuses its resets and times, so
		// states saved against an earlier deployment can still be judged compatible.
		EventPattern lastDeployedPattern = EventPatternManager.getInstance().getEventPatternInfo(depPattern);
		return createPattern(depPattern,actions, lastDeployedPattern.getEprs(), lastDeployedPattern.getLastUpdateTime(),lastDeployedPattern.getLastCompatibleTime());	}
	/**
	 * Construct a event pattern object based on the deployment entity
	 * @param depPattern
	 * @param actions
	 * @return
	 */
	public static InteractEventPattern createPattern(
			DepEventPattern depPattern, List<ConditionalEventAction> actions,
			List<EventPatternReset> eprs, long lastUpdateTime,long lastCompatibleTime) {
		// Next counter index to hand out.
		int i = 0;
		int patternType = depPattern.getPatternType();
		InteractEventPattern pattern = null;
		if (actions == null) {
			actions = new ArrayList<ConditionalEventAction>(0);
		}
		// A TreeMap orders items by event ID, then condition ID, so indices are stable for the
		// same definition; items with equal event and condition collapse into one key, and the
		// first item's expected count is kept.
		Map<EventItem, Integer> eventItemMap = new TreeMap<EventItem, Integer>();
		for (DepEventPatternItem depItm : depPattern.getPatternItems()) {
			// Index is left null here and filled in once all items are in sorted order.
			eventItemMap.put(new EventItem(depItm), null);
		}

		// assign each distinct event item its counter index
		for (Map.Entry<EventItem, Integer> e : eventItemMap.entrySet()) {
			e.setValue(i);
			i++;
		}

		// Types 1 to 3 are local and types 4 to 9 are remote. Types 2/3, 5/6 and 8/9 use a
		// weighted score against getMatchTotal. Types 4 to 6 pass rolling window false and types 7
		// to 9 pass true. Synchronous is the inverse of the async flag.
		switch (patternType) {
		case 1:
			pattern = new BasicAndEventPattern(depPattern.isEnabled(),
					actions, depPattern.getId(), depPattern.getName(),
					!depPattern.isAsync());
			break;
		case 2:
		case 3:
			pattern = new BasicWeightedCounterEventPattern(depPattern
					.isEnabled(), actions, depPattern.getMatchTotal(),
					depPattern.getId(), depPattern.getName(),
					!depPattern.isAsync());
			break;
		case 4:
			pattern = new RemoteBasicAndEventPattern(depPattern.isEnabled(),
					actions, depPattern.getId(), depPattern.getName(),
					!depPattern.isAsync(), depPattern.getTimeDuration(),
					false, depPattern.getRemoteID());
			break;
		case 5:
		case 6:
			pattern = new RemoteBasicWeightedCounterEventPattern(depPattern
					.isEnabled(), actions, depPattern.getMatchTotal(),
					depPattern.getId(), depPattern.getName(),
					!depPattern.isAsync(), depPattern.getTimeDuration(),
					false, depPattern.getRemoteID());
			break;

		case 7:
			pattern = new RemoteBasicAndEventPattern(depPattern.isEnabled(),
					actions, depPattern.getId(), depPattern.getName(),
					!depPattern.isAsync(), depPattern.getTimeDuration(),
					true, depPattern.getRemoteID());
			break;
		case 8:
		case 9:
			pattern = new RemoteBasicWeightedCounterEventPattern(depPattern
					.isEnabled(), actions, depPattern.getMatchTotal(),
					depPattern.getId(), depPattern.getName(),
					!depPattern.isAsync(), depPattern.getTimeDuration(),
					true, depPattern.getRemoteID());
			break;
		// An unknown type leaves pattern null, and the method returns null without setting any
		// other field.
		default:
			break;
		}

		if (pattern == null) {
			return null;
		}

		// Dates are stored as epoch milliseconds.
		pattern.startDate = (depPattern.getStartDate() == null) ? 0l
				: depPattern.getStartDate().getTime();
		pattern.endDate = (depPattern.getEndDate() == null) ? Long.MAX_VALUE
				: depPattern.getEndDate().getTime();
		// get reset duration override information
		Long resetOverride = DeploymentCacheManager
				.getPatternStateResetDuration(depPattern.getId());
		if (resetOverride != null) {
			_logger.info("Loaded override state reset duration "
					+ resetOverride + " seconds"
					+ " for event pattern " + pattern.getId());
		}
		// The deployment value and the override are in seconds. A negative value means never
		// reset, otherwise it is scaled to milliseconds; for example, 90 becomes 90000 ms, and 0
		// becomes 0 ms, which resets as soon as the state is active. A negative previous update
		// time means none is known, so the current timestamp is used.
		long actualResetDuration =
		// use default deployment value if no override is found
		(resetOverride == null) ? depPattern.getResetDuration()
				// use override value if found
				: resetOverride;
		// set infinity if a negative reset duration is used
		pattern.resetDuration = (actualResetDuration < 0) ? Long.MAX_VALUE
				: (actualResetDuration * 1000l);
		// use the current time if no previous time is known
		pattern.lastUpdateTime = (lastUpdateTime < 0) ? DateUtil
				.getFormattedCurrentTimstamp() : lastUpdateTime;
		// If both times fall back to now, states last updated before this moment count as
		// incompatible.
		pattern.lastCompatibleTime = (lastCompatibleTime < 0) ? DateUtil
				.getFormattedCurrentTimstamp() : lastCompatibleTime;
		// Set after the subclass is built, so the counter layout only exists once construction is
		// complete.
		pattern.composingEvents = eventItemMap;
		pattern.patternType = patternType;
		pattern.eventPatternResets = eprs;
		return pattern;
	}

	/**
	 * Construct an offer suppression rule based on the input data
	 *
	 * @param event
	 * @param attrMap
	 * @param depRule
	 * @return
	 */
	public static InteractEventPattern createOfferSuppressionRule(
			EventDefinition event, Map<Long, DepAttributeDef> attrMap,
			DepOfferSuppression depRule) {
		// A single unconditional action that suppresses the offer whenever the rule's condition is
		// met.
		List<ConditionalEventAction> actions = new ArrayList<ConditionalEventAction>(
				1);
		actions.add(new ConditionalEventAction(new SimpleCondition(null),
				new SuppressOfferEventAction(), true));

		// An unknown suppression type yields a null action for the condition.
		int suppressionType = depRule.getSuppressionType();
		OfferSuppressionType ruleType = OfferSuppressionType
				.getById(suppressionType);
		EventActionEnum actionToInvoke = (ruleType == null) ? null : ruleType
				.getAction();

		String responseType = depRule.getResponseTypeCode();
		ICondition ruleCondition = new OfferSuppressionCondition(responseType,
				actionToInvoke);

		// The event count of the rule becomes the expected count that the AND-style check in
		// OfferSuppressionRule compares against.
		EventItem evtItm = new EventItem(event.getId(), ruleCondition, depRule
				.getEventCount());

		Map<EventItem, Integer> eventItemMap = new TreeMap<EventItem, Integer>();
		eventItemMap.put(evtItm, 0);

		/*
		 * The ID for the pattern is derived from the Event ID of the event
		 * being suppressed and the type of the suppression.
		 * The suppression type is appended to the event name to form the
		 * pattern name, so that rules generated for the same event are easy to
		 * distinguish.
		 */
		long patternId = event.getId() * 100 - suppressionType;
		// For example, event ID 42 with suppression type 3 gives ID 4197 and name "<event
		// name>.3".
		InteractEventPattern rulePattern = new OfferSuppressionRule(true,
				actions, patternId, event.getName() + "." + suppressionType,
				true);
		/*
		 * Copy the filter based criteria specified in the Offer Suppression
		 * entity (if any). The filtering criteria are defined on the
		 * attributeID and attribute value set in the entity.
		 */
		long attributeId = depRule.getAttributeID();
		// Only a positive attribute ID adds a filter, and that ID must be present in attrMap.
		if (attributeId > 0) {
			DepAttributeDef depAttrDef = attrMap.get(attributeId);
			int attrType = depAttrDef.getAttributeType();
			Object value = null;
			// Attribute type 1 reads the string value, 2 and 4 the number value, 3 the datetime
			// value; any other type stores a null value.
			switch (attrType) {
			case 1:
				value = depRule.getStringValue();
				break;
			case 2:
			case 4:
				value = depRule.getNumberValue();
				break;
			case 3:
				value = depRule.getDatetimeValue();
				break;
			default:
				break;
			}

			// A null value here makes OfferSuppressionRule use the target offer's own value for
			// this attribute.
			rulePattern.setAttribute(depAttrDef.getName(), value);
		}

		// Registers the rule with the event under its condition, so events matching that condition
		// reach this pattern.
		event.addPattern(ruleCondition, rulePattern);

		// set time constraints
		rulePattern.startDate = 0;
		rulePattern.endDate = Long.MAX_VALUE;

		// Builds a placeholder deployment pattern with the same ID, reset duration, type 101 and
		// event count as the rule, used to look up earlier state times and to register it in the
		// deployment cache.
		DepCategory depCat = new DepCategory(null);
		depCat.setId(0L);
		DepEvent itemEvent = new DepEvent(depCat);
		itemEvent.setId(event.getId());

		DepEventPattern depPattern = new DepEventPattern(null);
		depPattern.setId(patternId);
		depPattern.setEnabled(true);
		// get reset duration override information
		Long resetOverride = DeploymentCacheManager
				.getPatternStateResetDuration(patternId);
		if (resetOverride != null) {
			_logger.info("Loaded override state reset duration "
					+ resetOverride + " seconds"
					+ " for offer suppression rule " + rulePattern.getId());
		}
		// Suppression duration is in days and is converted to seconds; for example, 2 days gives
		// 172800 seconds.
		long actualResetDuration =
		// use the suppression duration in days if no override is found
		(resetOverride == null) ? (depRule.getSuppressionDuration() * 24 * 60 * 60)
				// use override value if found
				: resetOverride;
		depPattern.setResetDuration(actualResetDuration);
		depPattern
				.setPatternType(101);
		depPattern.setMatchTotal(depRule.getEventCount());

		DepEventPatternItem patternItem = new DepEventPatternItem();
		patternItem.setItemEvent(itemEvent);
		patternItem.setItemValue(depRule.getEventCount());
		depPattern.addPatternItem(patternItem);

		EventPattern lastDeployedPatternInfo = EventPatternManager.getInstance()
				.getEventPatternInfo(depPattern);

		long lastUpdateTime = lastDeployedPatternInfo.getLastUpdateTime();
		long lastCompatibleTime = lastDeployedPatternInfo
				.getLastCompatibleTime();

		// set offer suppression reset duration, infinity if non-positive
		long calculatedResetDuration = actualResetDuration <= 0 ? Long.MAX_VALUE
				: (actualResetDuration * 1000l);
		rulePattern.resetDuration = calculatedResetDuration;

		// use the current time if no previous time is known
		rulePattern.lastUpdateTime = (lastUpdateTime < 0) ? DateUtil
				.getFormattedCurrentTimstamp() : lastUpdateTime;
		rulePattern.lastCompatibleTime = (lastCompatibleTime < 0) ? DateUtil
				.getFormattedCurrentTimstamp() : lastCompatibleTime;
		rulePattern.composingEvents = eventItemMap;
		rulePattern.patternType = 101;
		// Registered only after every field of rulePattern has been set.
		DeploymentCacheManager.getInstance().registerEventPattern(depPattern);

		return rulePattern;
	}

	/**
	 * Builds the condition an event must satisfy to count toward a pattern item, or returns null
	 * when the item has no conditions.
	 */
	public static ICondition createPatternItemCondition(DepEventPatternItem depItem){
		ICondition condition = null;
		List<DepEventPatternItemCondition> depConditions = depItem.getConditions();
		if (depConditions != null && depConditions.size() > 0) {
			Map<String, Object> condMap = new HashMap<String, Object>(
					depConditions.size());
			for (DepEventPatternItemCondition depCond : depConditions) {
				// If two conditions name the same attribute, the later expected value replaces the
				// earlier one in the map.
				condMap.put(depCond.getAttributeName(), depCond
						.getExpectedAttributeValue());
			}
			EventType evtType = EventType.getEventType(depItem.getItemEvent()
					.getEventTypeId());
			// Macro event types get an OfferCondition with the Internal_TriggerAction flag set to
			// true; all other types get a SimpleCondition over the same map.
			if (EventType.isEventMacro(evtType)) {
				condMap.put("Internal_TriggerAction", Boolean.TRUE);
				condition = new OfferCondition(condMap);
			} else {
				condition = new SimpleCondition(condMap);
			}
		}
		return condition;
	}
	/*
	 * The event ID and condition are kept together so that tracked event
	 * counts apply only to events matching the condition. The event ID only
	 * is not good enough to ensure this.
	 */
	private static class EventItem implements Comparable<EventItem> {
		/**
		 * Expected count is the required occurrences for AND patterns and the weight per
		 * occurrence for weighted patterns.
		 */
		private final long eventId;
		private final ICondition condition;
		private final int expectedCount;

		public EventItem(long eventId, ICondition condition, int expectedCount) {
			this.eventId = eventId;
			this.condition = condition;
			this.expectedCount = expectedCount;
		}

		/**
		 * Takes the event ID and count from the deployment item and builds the condition with
		 * createPatternItemCondition.
		 */
		private EventItem(DepEventPatternItem depItem) {
			DepEvent depItemEvent = depItem.getItemEvent();
			this.eventId = depItemEvent.getId();
			this.expectedCount = depItem.getItemValue();
			condition = createPatternItemCondition(depItem);
		}

		/**
		 * Like equals, ignores expectedCount, so items differing only in count are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((condition == null) ? 0 : condition.hashCode());
			result = prime * result + (int) (eventId ^ (eventId >>> 32));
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
			EventItem other = (EventItem) obj;
			if (eventId != other.eventId)
				return false;
			if (condition == null) {
				if (other.condition != null)
					return false;
			} else if (!condition.equals(other.condition))
				return false;
			return true;
		}

		/**
		 * Orders by event ID, then by condition ID with null as 0; TreeMap lookups use only this
		 * comparison.
		 */
		public int compareTo(EventItem other) {
			long id1 = this.eventId;
			long id2 = other.eventId;
			if (id1 > id2) {
				return 1;
			} else if (id1 < id2) {
				return -1;
			}

			int h1 = (this.condition == null) ? 0 : this.condition.getId();
			int h2 = (other.condition == null) ? 0 : other.condition.getId();
			if (h1 > h2) {
				return 1;
			} else if (h1 < h2) {
				return -1;
			}

			return 0;
		}
	}

	/**
	 * IDs come out in ascending order, and one event ID appears more than once when it is paired
	 * with several conditions.
	 */
	public long[] getSubscribedEventIds() {
		if (composingEvents == null) {
			return null;
		}

		long[] ids = new long[composingEvents.size()];
		int idx = 0;
		for (EventItem itm : composingEvents.keySet()) {
			ids[idx++] = itm.eventId;
		}
		return ids;
	}

	/**
	 * Does nothing when state or event ID is null, or when the event and condition pair is not
	 * part of this pattern.
	 */
	@Override
	public void incrementEventCount(PatternState state, Long eventId,
			ICondition condition) {
		if (state == null || eventId == null) {
			return;
		}

		// The -1 count does not matter because compareTo ignores expectedCount.
		Integer index = composingEvents
				.get(new EventItem(eventId, condition, -1));
		if (index == null) {
			return;
		}

		int idx = index.intValue();
		if (idx >= 0 && idx < composingEvents.size()) {
			// An expired activation is reset before counting, so the new event starts a fresh
			// cycle instead of adding to stale counts.
			if (isTimeToResetState(state)) {
				state.reset(true, true);
			}
			state.incrementEventCount(idx);
		} else {
			_logger.info("Invalid index " + idx + " for posting event "
					+ eventId + " to pattern " + getId());
		}
	}

	/**
	 * Gets the type of a pattern
	 */
	public int getPatternType() {
		return patternType;
	}

	/**
	 * Gets the start time of a pattern
	 *
	 * @return
	 */
	public final long getStartTime() {
		return startDate;
	}

	/**
	 * Gets the end time of a pattern
	 *
	 * @return
	 */
	public final long getEndTime() {
		return endDate;
	}

	/**
	 * Gets the reset duration in millisecond unit for a pattern
	 *
	 * @return
	 */
	public final long getResetDurationInMilli() {
		// Reports "never reset" as -1.
		return (resetDuration == Long.MAX_VALUE) ? -1 : resetDuration;
	}

	public boolean isRemotePattern() {
		return false;
	}

	public String getRemoteId() {
		return "";
	}

	/**
	 * Subclasses read counts[i] for the i-th item in the iteration order of eventIds, which is the
	 * same order that assigned the counter indices.
	 */
	protected abstract EventPatternStatus doEvaluatation(
			EventHandlingContext context, PatternState state,
			Set<EventItem> eventIds, short[] counts);

	/**
	 * Returns null when the pattern is enabled and now lies within the start/end window inclusive,
	 * otherwise the blocking status.
	 */
	private EventPatternStatus getTimeBasedStatus() {
		if (!super.isEnabled()) {
			return EventPatternStatus.DISABLED;
		}
		long now = System.currentTimeMillis();
		if (now < this.startDate) {
			return EventPatternStatus.FUTURE;
		} else if (now > this.endDate) {
			return EventPatternStatus.EXPIRED;
		}
		return null;
	}

	/**
	 * By default the state's stored status stands; remote subclasses override this to consult the
	 * remote service.
	 */
	protected EventPatternStatus calculatePatternStateStatus(
			PatternState state, IInteractSession session) {
		return state.getCurrentStatus();
	}

	/**
	 * Public entry that may re-evaluate counters of a NEED_UPDATE state.
	 */
	public final EventPatternStatus getCurrentStatus(PatternState state,
			IInteractSession session) {
		return getCurrentStatus(state, session, true);

	}

	/**
	 * Time-based statuses are written into the state and returned as they are. An incompatible
	 * state returns null, and every other outcome collapses to CONDITION_MET or CONDITION_NOT_MET.
	 */
	private EventPatternStatus getCurrentStatus(PatternState state,
			IInteractSession session, boolean evaluate) {
		EventPatternStatus status = getTimeBasedStatus();
		if (status != null) {
			switch (status) {
			case DISABLED:
				state.disable();
				status = EventPatternStatus.DISABLED;
				break;
			case FUTURE:
				state.toBeEffective();
				status = EventPatternStatus.FUTURE;
				break;
			case EXPIRED:
				state.expire();
				status = EventPatternStatus.EXPIRED;
				break;
			default:
				break;
			}
			return status;
		}
		PatternStateCompatibilityStatus compatibility = getStateCompatibilityStatus(state);
		if (compatibility == PatternStateCompatibilityStatus.INCOMPATIBLE) {
			return null;
		}

		// A state updated between lastCompatibleTime and lastUpdateTime is judged again against
		// the current definition, using a context with only the session and no parameters.
		if (evaluate
				&& compatibility == PatternStateCompatibilityStatus.NEED_UPDATE) {
			EventHandlingContext context = new EventHandlingContext(session,
					(NameValuePair[]) null);
			status = evaluateInternal(context, state);
		} else {
			status = calculatePatternStateStatus(state, session);
		}

		// A met condition whose reset time has passed is reset and deactivated; any status other
		// than CONDITION_MET also deactivates the state and reports CONDITION_NOT_MET.
		if (status == EventPatternStatus.CONDITION_MET) {
			if (isTimeToResetState(state)) {
				state.reset(true, true);
			} else {
				return EventPatternStatus.CONDITION_MET;
			}
		}
		state.deactivate();
		return EventPatternStatus.CONDITION_NOT_MET;
	}

	/**
	 * Runs the time and compatibility checks without re-evaluating, and runs doEvaluatation only
	 * if the resulting status is active; null or inactive results are returned as they are.
	 */
	public final EventPatternStatus evaluate(EventHandlingContext context,
			PatternState state) {
		EventPatternStatus status = getCurrentStatus(state, context
				.getSession(), false);
		if (status == null || !status.isActive()) {
			return status;
		}
		status = evaluateInternal(context, state);

		return status;
	}

	/**
	 * The subclass result only moves the state between active and inactive. The status returned is
	 * the one read back from the state.
	 */
	private EventPatternStatus evaluateInternal(EventHandlingContext context,
			PatternState state) {
		EventPatternStatus status = doEvaluatation(context, state,
				composingEvents.keySet(), state.getCurrentEventCounters());
		if (status == EventPatternStatus.CONDITION_MET) {
			state.activate();
		} else if (status == EventPatternStatus.CONDITION_NOT_MET) {
			state.deactivate();
		}
		// Reading back lets subclasses that return the state's own status leave it untouched. The
		// value is taken before any reset below, so a just-reset state still reports CONDITION_MET
		// once.
		status = state.getCurrentStatus();
		if (status == EventPatternStatus.CONDITION_MET
				&& isTimeToResetState(state)) {
			state.reset(true, true);
		}
		return status;
	}

	/**
	 * For example, with a reset duration of 60000 ms and activation 90 seconds ago, 60000 <= 90000
	 * and the state is due for reset. With Long.MAX_VALUE it is never due.
	 */
	public boolean isTimeToResetState(PatternState state) {

		// state has no activation time yet
		if (state.getActivationTime() < 0) {
			return false;
		}

		long now = System.currentTimeMillis();
		long timeSinceActivation = now - state.getActivationTime();
		return (resetDuration <= timeSinceActivation);
	}

	/**
	 * Check whether a state could work with current event pattern.
	 * <p>
	 *
	 * <li>If the state's last update time same or later than the patten's
	 * lastUpdateTime, return COMPATIBLE.
	 *
	 * <li>if the stage's last update time is ealier than pattern's lastUpdateTime
	 * but not earlier than pattern's lastCompatibleTime, return NEED_UPDATE
	 *
	 * <li>if the stage's last update time is ealier than both pattern's
	 * lastUpdateTime and lastCompatibleTime, return INCOMPATIBLE
	 *
	 * <li>As double safe guard, If the subscribed even arrays length are not
	 * matching, return INCOMPATIBLE regardless of the updateTime info
	 */
	public final PatternStateCompatibilityStatus getStateCompatibilityStatus(
			PatternState state) {
		// Only a state that has counters, checked against a pattern that has event items, can show
		// a length mismatch.
		boolean notInitialized = (state == null
				|| state.getCurrentEventCounters() == null || composingEvents == null);

		boolean eventArrayLengthMismatchOccurred = notInitialized ? false
				: (state.getCurrentEventCounters().length != getNumberOfSubscribedEvents());

		// For example, with pattern update time 1000 and compatible time 500: a state at 1200 is
		// COMPATIBLE, at 700 NEED_UPDATE, and at 400 INCOMPATIBLE.
		PatternStateCompatibilityStatus compatibility;
		if (eventArrayLengthMismatchOccurred) {
			compatibility = PatternStateCompatibilityStatus.INCOMPATIBLE;
		} else if (state.getLastUpdateTime() >= lastUpdateTime) {
			compatibility = PatternStateCompatibilityStatus.COMPATIBLE;
		} else if (state.getLastUpdateTime() >= lastCompatibleTime) {
			compatibility = PatternStateCompatibilityStatus.NEED_UPDATE;
		} else {
			compatibility = PatternStateCompatibilityStatus.INCOMPATIBLE;
		}

		// The message is built only when debug logging is on, to avoid the formatting cost
		// otherwise.
		if (_logger.isDebugEnabled()) {
			_logger.debug(String
					.format(
							"Check State Compatibility:  result=%s  |  lengthMismatch=%b "
									+ " |  patternId=%d  patternName=%s  |  patternLength=%d  stateLength=%d "
									+ " |  patternUpdated=%s  stateUpdated=%s "
									+ " |  patternCompatible=%s  stateCompatible=%s\n"
									+ "      state=%s\n" + "    pattern=%s",
					compatibility.name(), eventArrayLengthMismatchOccurred,
					getId(), getName(), getNumberOfSubscribedEvents(),
					(state.getCurrentEventCounters() == null) ? null
							: state.getCurrentEventCounters().length,
					"" + state.getLastUpdateTime(),
					"" + this.getLastUpdateTime(),
					"" + state.getLastUpdateTime(),
					"" + this.getLastCompatibleTime(), "" + state,
					"" + this));
		}

		return compatibility;
	}

	/**
	 * Number of distinct event items, which is also the required length of a state's counter
	 * array.
	 */
	public final int getNumberOfSubscribedEvents() {
		return composingEvents.size();
	}

	public final long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public final long getLastCompatibleTime() {
		return lastCompatibleTime;
	}

	/**
	 * True only when the enabled flag is set and the current time lies within the start/end
	 * window.
	 */
	public boolean isEnabled() {
		return (getTimeBasedStatus() == null);
	}

	public synchronized Map<String, Object> getAttributes() {
		return attributes;
	}

	/**
	 * The map is created on first use; methods are synchronized on the pattern because pattern
	 * objects are shared.
	 */
	public synchronized void setAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new HashMap<String, Object>();
		}

		attributes.put(name, value);
	}

	public synchronized List<EventPatternReset> getEventPatternResets() {
		return eventPatternResets;
	}

	/**
	 * Met only when every item's counter has reached its expected count.
	 */
	private static class BasicAndEventPattern extends InteractEventPattern {
		public BasicAndEventPattern(boolean enabled,
				List<ConditionalEventAction> actions, long id, String name,
				boolean synchronous) {
			super(enabled, actions, id, name, synchronous);
		}
		protected EventPatternStatus doEvaluatation(EventHandlingContext context,
				PatternState state, Set<EventItem> eventItems, short[] counts) {
			EventPatternStatus status = EventPatternStatus.CONDITION_MET;
			int idx = 0;
			for (EventItem itm : eventItems) {
				// For example, expected counts [2, 1] against counters [2, 0] fail on the second
				// item.
				if (itm.expectedCount > counts[idx]) {
					status = EventPatternStatus.CONDITION_NOT_MET;
					break;
				}
				idx++;
			}

			return status;
		}
	}

	/**
	 * Sums the expected count times the counter of each item and compares the total with the
	 * deployment's match total.
	 */
	private static class BasicWeightedCounterEventPattern extends
			InteractEventPattern {
		private int expectedScore;

		public BasicWeightedCounterEventPattern(boolean enabled,
				List<ConditionalEventAction> actions, int expectedScore,
				long id, String name, boolean synchronous) {
			super(enabled, actions, id, name, synchronous);
			this.expectedScore = expectedScore;
		}
		protected EventPatternStatus doEvaluatation(EventHandlingContext context,
				PatternState state, Set<EventItem> eventItems, short[] counts) {
			int score = 0;
			int idx = 0;
			for (EventItem itm : eventItems) {
				// For example, weights 2 and 3 with counters 1 and 4 score 2 + 12 = 14, which
				// meets a match total of 10.
				score += itm.expectedCount * counts[idx];
				idx++;
			}

			EventPatternStatus status = (score >= expectedScore) ? EventPatternStatus.CONDITION_MET
					: EventPatternStatus.CONDITION_NOT_MET;
			return status;
		}
	}

	/**
	 * Keeps the local counters but takes its status from the remote service when enabled, or from
	 * the state itself.
	 */
	private static class RemoteBasicAndEventPattern extends
			BasicAndEventPattern {
		/**
		 * Holds the time duration, rolling window flag and remote ID passed at construction.
		 */
		private final DetectEventPatternDelegator remotePattern;

		public RemoteBasicAndEventPattern(boolean enabled,
				List<ConditionalEventAction> actions, long id, String name,
				boolean synchronous, long timeDuration, boolean rollingwindow,
				String remoteId) {
			super(enabled, actions, id, name, synchronous);
			this.remotePattern = new DetectEventPatternDelegator(timeDuration,
					rollingwindow, remoteId);
		}

		/**
		 * The remote service is queried only when the system property is set; without it, or when
		 * the service returns null, the state's stored status is used.
		 */
		@Override
		protected EventPatternStatus calculatePatternStateStatus(
				PatternState state, IInteractSession session) {
			EventPatternStatus status = null;

			// only fetch the status if flag is set
			if (System.getProperty("com.ibm.interact.getevstatus") != null) {
				// fetch the status
				status = remotePattern.fetchCurrentStatus(this, session);
			}

			// without a remote status, use the event counter status instead
			if (status != null) {
				// Copies the remote status into the state. A remote FUTURE marks the state as not
				// yet effective and is reported as DISABLED.
				switch (status) {
				case DISABLED:
					state.disable();
					break;
				case FUTURE:
					state.toBeEffective();
					status = EventPatternStatus.DISABLED;
					break;
				case EXPIRED:
					state.expire();
					break;
				case CONDITION_MET:
					state.activate();
					break;
				case CONDITION_NOT_MET:
					state.deactivate();
					break;
				default:
					break;
				}
			} else {
				status = state.getCurrentStatus();
			}
			return status;
		}

		/**
		 * Rolling window patterns never reset locally; other remote patterns use the base reset
		 * test.
		 */
		@Override
		public boolean isTimeToResetState(PatternState state) {
			// a rolling window pattern is never reset locally
			if (remotePattern.rollingwindow) {
				return false;
			}
			// base case:
			return super.isTimeToResetState(state);
		}

		/**
		 * Local counters do not decide the outcome; the state's stored status is returned, so
		 * evaluateInternal keeps it.
		 */
		protected EventPatternStatus doEvaluatation(EventHandlingContext context,
				PatternState state, Set<EventItem> eventItems, short[] counts) {
			return state.getCurrentStatus();
		}

		@Override
		public boolean isRemotePattern() {
			return true;
		}

		@Override
		public String getRemoteId() {
			return (remotePattern != null) ? remotePattern.remoteId : super
					.getRemoteId();
		}
	}

	/**
	 * Same remote handling as RemoteBasicAndEventPattern, but built on the weighted score pattern.
	 */
	private static class RemoteBasicWeightedCounterEventPattern extends
			BasicWeightedCounterEventPattern {
		private final DetectEventPatternDelegator remotePattern;

		public RemoteBasicWeightedCounterEventPattern(boolean enabled,
				List<ConditionalEventAction> actions, int expectedScore,
				long id, String name, boolean synchronous, long timeDuration,
				boolean rollingwindow, String remoteId) {
			super(enabled, actions, expectedScore, id, name, synchronous);
			this.remotePattern = new DetectEventPatternDelegator(timeDuration,
					rollingwindow, remoteId);
		}

		/**
		 * Queries the remote service only when the system property is set, and otherwise returns
		 * the state's stored status.
		 */
		@Override
		protected EventPatternStatus calculatePatternStateStatus(
				PatternState state, IInteractSession session) {
			EventPatternStatus status = null;

			// only fetch the status if flag is set
			if (System.getProperty("com.ibm.interact.getevstatus") != null) {
				// fetch the status
				status = remotePattern.fetchCurrentStatus(this, session);
			}

			// without a remote status, use the event counter status instead
			if (status != null) {
				switch (status) {
				case DISABLED:
					state.disable();
					break;
				case FUTURE:
					state.toBeEffective();
					status = EventPatternStatus.DISABLED;
					break;
				case EXPIRED:
					state.expire();
					break;
				case CONDITION_MET:
					state.activate();
					break;
				case CONDITION_NOT_MET:
					state.deactivate();
					break;
				default:
					break;
				}
			} else {
				status = state.getCurrentStatus();
			}
			return status;
		}

		/**
		 * Rolling window patterns are never reset locally.
		 */
		@Override
		public boolean isTimeToResetState(PatternState state) {
			// a rolling window pattern is never reset locally
			if (remotePattern.rollingwindow) {
				return false;
			}
			// base case:
			return super.isTimeToResetState(state);
		}

		/**
		 * Returns the state's stored status instead of scoring the counters.
		 */
		protected EventPatternStatus doEvaluatation(EventHandlingContext context,
				PatternState state, Set<EventItem> eventItems, short[] counts) {
			return state.getCurrentStatus();
		}

		@Override
		public boolean isRemotePattern() {
			return true;
		}

		@Override
		public String getRemoteId() {
			return (remotePattern != null) ? remotePattern.remoteId : super
					.getRemoteId();
		}
	}

	/**
	 * Pattern type 101 built by createOfferSuppressionRule; it uses the AND-style counter check
	 * and, when met, hands the rule's attribute filters and the target offer code to the
	 * suppression action through the context.
	 */
	private static class OfferSuppressionRule extends InteractEventPattern {
		public OfferSuppressionRule(boolean enabled,
				List<ConditionalEventAction> actions, long id, String name,
				boolean synchronous) {
			super(enabled, actions, id, name, synchronous);
		}

		@Override
		protected EventPatternStatus doEvaluatation(
				EventHandlingContext context, PatternState state,
				Set<EventItem> eventItems, short[] counts) {
			// Same all-counters-reached check as BasicAndEventPattern, against the rule's single
			// item.
			EventPatternStatus status = EventPatternStatus.CONDITION_MET;
			int idx = 0;
			for (EventItem itm : eventItems) {
				if (itm.expectedCount > counts[idx]) {
					status = EventPatternStatus.CONDITION_NOT_MET;
					break;
				}
				idx++;
			}

			// Parameters are only touched when the rule is met and the context carries parameters.
			if (EventPatternStatus.CONDITION_MET == status && context != null
					&& context.getParameters() != null) {
				Map<String, Object> eventParameters = context.getParameters();
				// The treatment being offered is expected under Internal_TargetTreatment.
				TreatmentData treatment = (TreatmentData) eventParameters
						.get("Internal_TargetTreatment");
				if (treatment != null) {
					/*
					 * Copy the rule attribute filters into the state rather
					 * than the pattern, since pattern objects are shared
					 * among states.
					 */

					// add offer attributes
					if (attributes != null && attributes.size() > 0) {
						for (Map.Entry<String, Object> e : attributes.entrySet()) {
							String attrName = e.getKey();
							Object expAttrValue = e.getValue();
							// if no expected value is set, take the
							// offer's own value of the attribute
							if (expAttrValue == null) {
								// A null expected value makes the filter match the target offer's
								// own attribute value.
								expAttrValue = treatment.getOffer()
										.getOfferAttributes().getValue(
												attrName);
							}

							state.addAttribute(attrName, expAttrValue);
						}

						// The state's attribute map is passed on, so the action sees only the
						// filters gathered for this state.
						context.addParameter(
								"Internal_TargetOfferAttribute",
								state.getAttributes());
					}

					// The offer code is added whenever a target treatment is present, even if the
					// rule has no attribute filters.
					context.addParameter(
							"Internal_TargetOfferCode", treatment
									.getOffer().getOfferCode());
				}

				// the target treatment is not passed on to the actions
				context.removeParameter("Internal_TargetTreatment");
			}

			// The parameter changes above do not alter the status; it depends only on the
			// counters.
			return status;
		}
	}
}
