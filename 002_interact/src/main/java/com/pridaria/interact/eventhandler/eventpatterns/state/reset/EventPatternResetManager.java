package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

import com.pridaria.interact.cache.InteractCacheManager;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.DateUtil;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handles reset of the event pattern states, where a reset can be:
 * 
 * 		- An inactivity reset
 *		- A periodic reset
 *
 */
public class EventPatternResetManager {
	private static final InteractLogger LOGGER = InteractLogger.getLogger(EventPatternResetManager.class);

	private EventHandlingContext context;
	private InteractSession session;
	private DeploymentCache depCache;
	private IAudienceID audienceId;
	private LockManager<IAudienceID> lockManager;
	
	public EventPatternResetManager() {}

	/**
	 * The context is copied so that evaluations and resets run here do not alter the caller's
	 * context.
	 */
	public EventPatternResetManager(EventHandlingContext context) {
		this.context = context.createCopyForFurtherProcessing();
		this.session = (InteractSession)context.getSession();
		this.depCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId());
		this.audienceId = session.getAudienceId();
		lockManager = (LockManager<IAudienceID>)InteractCacheManager.getCacheLockManager("PatternStateCache");
	}

	public void executeReset() {
		
		LockHolder lock = null;
		try {
			// This is the lock shared with EventPatternResetAction. It is held for the whole pass
			// over this audience's patterns.
			lock = lockManager.lock(audienceId);
			
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace("Executing event pattern reset for audience level '" + audienceId.getAudienceLevel() + 
							 "' and audience ID '" + audienceId + "'");
			}
	
			PatternStatesForAudience audEps = EventPatternStateManager.getInstance().getPatternStates(this.audienceId);
			if (audEps == null) {
				return;
			}
			boolean hasAtleastOneReset = false;
			// The loop goes over patterns the audience already has state for, not every deployed
			// pattern.
			for (Long patternId : audEps.getAllPatternStates().keySet()) {
				// In order to run resets for a given pattern, an instance of the EventPattern
				// should be present in the deployment cache. If an EventPattern instance is not
				// found in the deployment cache, than no resets can be executed for it.
				IStatefulEventPattern ep = DeploymentCacheManager.getInstance().getEventPattern(patternId);
				if (ep == null) {
					continue;
				}
	
				// The pattern is re-evaluated before any reset, so the status checked below is
				// current and not the stored one.
				PatternState eps = executeEventPatternDefinitionReset(audEps, ep);
				// Inactive patterns and patterns whose conditions are met are not reset.
				if (eps != null && eps.getCurrentStatus().isActive()) {
					if(eps.getCurrentStatus() == EventPatternStatus.CONDITION_MET) {
						if(LOGGER.isTraceEnabled()) {
							LOGGER.trace("Event pattern with ID " + patternId + " will not be reset because all its conditions are met and it is in \"true\" state"
								+ "\n\tUser defined reset criteria will become effective once its state changes back to \"CONDITION_NOT_MET\"");
						}
						continue;
					}
					
					// Once one pattern has been reset, reset definitions of later patterns are not
					// examined in this pass. They get another chance on the next call.
					if (!hasAtleastOneReset) {
						if(LOGGER.isDebugEnabled()) {
							LOGGER.debug("Looking up reset definitions for pattern ID " + patternId);
						}
						List<EventPatternReset> eprs = ((InteractEventPattern)ep).getEventPatternResets();
						if (eprs != null) {
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug(eprs.size() + " reset definitions found for pattern ID " + patternId);
							}
							for (EventPatternReset epr : eprs) {
								if (epr == null) {
								    continue;
								}
								if (epr.getResetType() == EventPatternResetType.INACTIVITY.val()) {
								    // All definitions of a pattern are applied. The OR keeps the
								    // flag true once any of them has reset.
								    hasAtleastOneReset = executeInactivityReset(patternId, eps, epr) || hasAtleastOneReset;
								} else if (epr.getResetType() == EventPatternResetType.PERIODIC.val()) {
								    hasAtleastOneReset = executePeriodicReset(audEps, patternId, eps, epr) || hasAtleastOneReset;
								}
							}
						}
						else {
							if(LOGGER.isDebugEnabled()) {
								LOGGER.debug("No reset definitions found for pattern ID " + patternId);
							}
						}
					}
				}
			}
			if (hasAtleastOneReset) {
				EventPatternStateManager.getInstance().updatePatternStateCache(this.audienceId);
			}
		} finally {
			if (lock != null) {
				lockManager.unlock(this.audienceId, lock);
			}
		}
	}
	
	/**
	 * Executes the dynamic status calculation of a Pattern and updates the Pattern state with the resultant
	 * values
	 */
	public PatternState executeEventPatternDefinitionReset(PatternStatesForAudience audEps, IStatefulEventPattern ep) {
		
		// Creates state if it is missing, so the caller always gets a non-null result here.
		PatternState eps = audEps.getOrCreatePatternState(ep);
		((InteractEventPattern)ep).evaluate(this.context, eps);
	
		// Update state cache
		EventPatternStateManager.getInstance().updatePatternStateCache(audienceId);
		
		return eps;
	}
	
	/**
	 * Executes an inactivity reset on a Pattern.
	 * The reset interval for the Pattern is converted into minutes depending on its reset interval type
	 * (Minute|Hour|Day|Week). Both the reset interval and the time elapsed since the last update are then
	 * compared in seconds. If the elapsed time is greater than or equal to the reset interval, the reset
	 * is executed.
	 */
	public boolean executeInactivityReset(long patternId, PatternState eps, EventPatternReset epr) {
		
		boolean hasReset = false;
		long lastUpdateInterval = -1;
		long resetInterval = Long.valueOf(epr.getCriteria().getResetInterval());
		try {
			lastUpdateInterval = DateUtil.getDifferenceBetweenFormattedTimestamps(eps.getLastUpdateTime(), 
					DateUtil.getFormattedCurrentTimstamp());
			// An unknown interval key makes fromKey return null, and switching on null throws
			// NullPointerException; the default branch is not reached that way.
			switch (EventPatternResetIntervalType.fromKey(epr.getCriteria().getResetIntervalType())) {
				case MINUTE:
					break;
				case HOUR:
					// The interval is kept in minutes. For example, 2 hours becomes 120, 3 days
					// becomes 4320, and 1 week becomes 10080.
					resetInterval = resetInterval * 60;
					break;
				case DAY:
					resetInterval = resetInterval * 60 * 24;
					break;
				case WEEK:
					resetInterval = resetInterval * 60 * 24 * 7;
					break;
				default:
					LOGGER.error("Incorrect reset interval type \"" + epr.getCriteria().getResetInterval() + "\"");
					return hasReset;
			}
		} catch (ParseException e) {
			LOGGER.error("Unable to parse timestamps while calculating last reset interval for audience level '" +
							audienceId.getAudienceLevel() + "' and audience ID '" + audienceId + "' and pattern ID '" +
							patternId + "'");
			return hasReset;
		}
		
		// Convert both the reset interval and last update interval to seconds
		resetInterval = TimeUnit.SECONDS.convert(resetInterval, TimeUnit.MINUTES);
		lastUpdateInterval = TimeUnit.SECONDS.convert(lastUpdateInterval, TimeUnit.MILLISECONDS);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("\n\tReset interval      : " + resetInterval + " seconds(s)" +
						"\n\tLast update interval: " + lastUpdateInterval + " seconds(s)");
		}
		
		// Reset once the pattern has been inactive for at least the reset interval
		if (resetInterval <= lastUpdateInterval) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Executing inactivity reset for pattern ID " + patternId);
			}
			
			EventPatternStateManager.getInstance().resetEventPatternState(audienceId, patternId, depCache, context);
			hasReset = true;
			
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Executed inactivity reset");
			}
		}
		else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Reset interval is greater than last update interval\n\tAnother attempt will be made during the next start session call");
			}
		}
		return hasReset;
	}
	
	/**
	 * Executes a periodic reset on a Pattern.
	 * 
	 * The next reset is due at the start time of the reset criteria if the pattern state has no valid
	 * last reset time, otherwise at the last reset time plus the reset interval in days.
	 */
	public boolean executePeriodicReset(PatternStatesForAudience audEps, long patternId, PatternState eps, EventPatternReset epr) {
			 
		boolean hasReset = false;
		
		long currentTime = DateUtil.getFormattedCurrentTimstamp();
		long lastResetTime = -1;
		int resetInterval = epr.getCriteria().getResetInterval();
		// With no prior reset (-1) or a stale one, the schedule restarts from the configured start
		// time.
		if (eps.getLastResetTime() == -1 || EventPatternResetUtil.isLastResetTimeStale(eps, epr)) {
			lastResetTime = epr.getCriteria().getStartTime(); 
		}
		else {
			// The interval is always counted in days here, whatever the interval type is. For
			// example, a last reset at day 10 with an interval of 7 makes the next reset due at
			// day 17.
			lastResetTime = DateUtil.add(eps.getLastResetTime(), Calendar.DATE, resetInterval);
		}

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("\n\tPattern ID          : " + patternId + 
						"\n\tCurrent timestamp   : " + currentTime + 
						"\n\tLast reset timestamp: " + lastResetTime + 
						"\n\tReset interval      : " + resetInterval + " day(s)");
		}

		// Here lastResetTime means the due time. The reset fires when the due time is reached or
		// has passed.
		if (currentTime >= lastResetTime) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Executing periodic reset for pattern ID " + patternId);
			}
			
			// Assign the last reset time to the pattern state
			lastResetTime = EventPatternResetUtil.calcLastResetTime(epr);
			eps.setLastResetTime(lastResetTime);
			// The new last reset time is recorded before the state reset is called.
			audEps.updatePatternState(patternId, eps);
			
			EventPatternStateManager.getInstance().resetEventPatternState(audienceId, patternId, depCache, context);
			hasReset = true;

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("Executed periodic reset with last reset time updated to " + lastResetTime);
			}
		}
		else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("\n\tReset interval has not passed since the last periodic reset\n\tAnother attempt will be made during the next start session call");
			}
		}
		return hasReset;
	}
}
