package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.deployment.model.DepEventAction;
import com.pridaria.interact.cache.InteractCacheManager;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.eventactions.IEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an event action which specified which Event Patterns
 * should be reset when a given event occurs.  See the parseDetails() 
 * method javadoc for an example of the details string.  Note that 
 * {@code EventPatternResetAction} does not actually do the pattern resets 
 * itself, it figures out what to reset and delegates back to 
 * {@link EventPatternStateManager}
 */
public class EventPatternResetAction implements IEventAction {

	private static final InteractLogger LOGGER = InteractLogger.getLogger(EventPatternResetAction.class);
	
	private long eventId;
	private List<Long> patternIds;
	private LockManager<IAudienceID> lockManager;
	
	/**
	 * Parse the details JSON for the action.  Extract the list of event pattern
	 * Ids to be reset.
	 * 
	 * Details JSON consists of a list of event patterns to be reset upon invocation of this action:
	 * {
	 *     "ep": [{"pid": 1}, {"pid": 2}, ...]
	 * }
	 */
	@SuppressWarnings("unchecked")
	private static List<Long> parseDetails(String details) {
		// Returns null when details is null, has no "ep" array, or fails to parse. invoke() then
		// treats the action as a no-op.
		ArrayList<Long> patternIds = null;
		if (details != null) {
			try {
				JSONObject detailsJsonObj = JSONObject.parse(details);
				JSONArray epJsonArr = (JSONArray)detailsJsonObj.get("ep");
				if (epJsonArr != null) {
					patternIds = new ArrayList<Long>();
					for (Object epObj: epJsonArr) {
						JSONObject epJsonObj = (JSONObject)epObj;
						// Any JSON number is accepted, so {"pid": 2.0} also yields pattern ID 2.
						patternIds.add(((Number)epJsonObj.get("pid")).longValue());
					}
				}
			} catch (IOException e) {
				LOGGER.error("Unable to parse event action details: " + details);
			}
		}
		return patternIds;
	}
	
	/**
	 * Constructor
	 * 
	 * @param depAction deserialized DepEventAction object
	 */
	public EventPatternResetAction(DepEventAction depAction) {
		eventId = depAction.getEventId();
		patternIds = parseDetails(depAction.getDetails());
		// This is the same lock manager that EventPatternResetManager uses. Event resets and
		// start-session resets for one audience therefore never overlap.
		lockManager = (LockManager<IAudienceID>)InteractCacheManager.getCacheLockManager("PatternStateCache");
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object invoke(EventHandlingContext context) throws SystemException {
		if (patternIds != null && patternIds.size() > 0) {
			InteractSession session = (InteractSession)context.getSession();
			DeploymentCache depCache = DeploymentCacheManager.getInstance()
					.getDeploymentCache(session.getInteractiveChannelId());
			IAudienceID audienceId = session.getAudienceId();
			
			LockHolder lock = null;
			try {
				// The audience lock is held across every pattern reset and the single cache
				// write-back, so the batch looks atomic to other users of the pattern state cache.
				lock = lockManager.lock(audienceId);
				PatternStatesForAudience audEps = EventPatternStateManager.getInstance().getPatternStates(audienceId);
				if (audEps == null) {
					return null;
				}
				boolean hasAtleastOneReset = false;
				for (Long patternId: patternIds) {
					// A pattern whose conditions are all met is left alone, because resetting it
					// would discard a true result before it changes back.
					if (audEps.getPatternState(patternId) != null &&
							audEps.getPatternState(patternId).getCurrentStatus() == EventPatternStatus.CONDITION_MET) {
						LOGGER.info("Event pattern with ID " + patternId + " will not be reset because all its conditions are met and it is in \"true\" state"
								+ "\n\tUser defined reset criteria will become effective once its state changes back to \"CONDITION_NOT_MET\"");
						continue;
					}
					
					IStatefulEventPattern ep = DeploymentCacheManager.getInstance().getEventPattern(patternId);
					// Patterns that are no longer deployed or are disabled are skipped silently.
					if (ep == null || !ep.isEnabled()) {
						continue;
					}
					List<EventPatternReset> eprs = ((InteractEventPattern)ep).getEventPatternResets();
					if (eprs != null) {
						for (EventPatternReset epr: eprs) {
							// Only EVENT-type definitions listing this action's event ID count.
							// One match is enough for the pattern, so the break stops a second
							// reset of the same pattern.
							if (epr.getResetType() == EventPatternResetType.EVENT.val() &&
									epr.getCriteria().getEvents().contains(eventId)) {
								EventPatternStateManager.getInstance().resetEventPatternState(
										audienceId, patternId, depCache, context);
								hasAtleastOneReset = true;
								break;
							}
						}
					}
				}
				// The cache is written once after all patterns, and only if something actually
				// changed.
				if (hasAtleastOneReset) {
					EventPatternStateManager.getInstance().updatePatternStateCache(audienceId);
				}
			} finally {
				if (lock != null) {
					lockManager.unlock(audienceId, lock);
				}
			}
		}
		return null;
	}

}
