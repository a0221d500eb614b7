package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.ibm.unica.detect.interact.client.StateData;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.cache.InteractCache;
import com.pridaria.interact.cache.InteractCacheManager;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.EventPatternActionExecutor;
import com.pridaria.interact.eventhandler.ICondition;
import com.pridaria.interact.eventhandler.SimpleCondition;
import com.pridaria.interact.eventhandler.eventpatterns.ConditionalEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.PatternEvaluator;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the event pattern states of audiences, kept in the pattern state cache.
 * 
 */
public class EventPatternStateManager
{
    /**
     * Shared by all instances; the class keeps a single instance in _instance and reaches it
     * through static methods.
     */
    protected static InteractLogger logger = InteractLogger.getLogger(EventPatternStateManager.class);

    /**
     * Stays null until initialize() or initializeJUnitMode() runs, so getInstance(), shutDown()
     * and notifyUnlock() must not be called before that.
     */
    private static EventPatternStateManager _instance;

    // audience ID -> pattern states of the audience
    protected InteractCache<IAudienceID, PatternStatesForAudience> cache = InteractCacheManager
            .getPatternStateCache();
    /**
     * Per-audience locks for the pattern state cache. Every read-modify-put that must not
     * interleave with another loader or updater takes this lock first.
     */
    final LockManager<IAudienceID> lockManager =
            (LockManager<IAudienceID>) InteractCacheManager.getCacheLockManager("PatternStateCache");

    /**
     * Read once from a JVM system property at class load; false unless the property is set to
     * "true". When true, dirty states are written back to the cache as soon as they are read.
     */
    private static final boolean eagerPersist = Boolean.getBoolean("com.hcl.interact.eventpatterns.eagerPersist");

    public static EventPatternStateManager getInstance()
    {
        return _instance;
    }

    /**
     * Initialize the manager
     * @throws SystemException
     */
    public static synchronized void initialize() throws SystemException
    {
        // Replaces any earlier instance; callers holding the old one keep using its cache
        // reference.
        _instance = new EventPatternStateManager();
    }
    
    /**
     * Initialize the event pattern state manager in JUnit mode, i.e., use a mock instance of the event pattern state cache
     * @param instance
     * @throws SystemException
     */
    public static synchronized void initializeJUnitMode(EventPatternStateManager instance) throws SystemException
    {
        _instance = instance;
    }

    /**
     * Shut down the manager
     */
    public static void shutDown() throws SystemException
    {
        // Taken as a snapshot of the keys before the loop, so audiences added during shutdown are
        // not persisted.
        final List<IAudienceID> allAudienceIds = _instance.cache.getAllKeys();
        int errorCount = 0;
        
        for (IAudienceID audienceId: allAudienceIds)
        {
            try
            {
                _instance.persistPatternStates(audienceId);
            }
            catch (SystemException e)
            {
                // The first nine failures are logged and skipped. The tenth failure is rethrown,
                // which stops persisting the remaining audiences.
                if (++errorCount < 10)
                {
                    // ignore the exception and continue
                    logger.warn(e.getLocalizedMessage());
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    /**
     * Merge the given pattern states into the pattern states of the audience.
     * @param audienceId
     * @param patterns
     * @param patternStates
     */
    public void refreshPatternStates(final IAudienceID audienceId, final ConditionalEventPattern[] patterns, final PatternState[] patternStates)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_refreshPatternStates_Begin);
            // Patterns and states are paired by index, and extra entries in the longer array are
            // ignored. For example, 3 patterns and 2 states merge only the first two pairs.
            final int size = Math.min(
                    (patterns == null ? 0 : patterns.length),
                    (patternStates == null ? 0 : patternStates.length));

            // A null or empty array on either side means nothing is merged, and no lock is taken.
            if (size < 1)
                return;

            final Map<IEventPattern, PatternState> deltaStatesMap = new HashMap<IEventPattern, PatternState>(size);
            // A pattern that appears twice keeps only its last state, because the map key is the
            // pattern.
            for (int idx = 0; idx < size; ++idx)
                deltaStatesMap.put(patterns[idx].getPattern(), patternStates[idx]);

            mergePatternStates(audienceId, deltaStatesMap, false);
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_refreshPatternStates_End);
        }
    }

    /**
     * Get the status of the specified event pattern for the audience
     * @param patternDef event pattern
     * @param session Current interact session
     * @return EventPatternStatus, 'null' if the status cannot be obtained
     */
    public EventPatternStatus getEventPatternStatus(final IStatefulEventPattern patternDef, final 
            InteractSession session)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_getEventPatternStatus_Begin);
            if (session == null || patternDef == null) 
                return null;
                
            final IAudienceID audienceId = session.getAudienceId();
            if (audienceId == null) 
                return null;
    
            // This can return null when the load lock cannot be obtained; no status is returned
            // then.
            final PatternStatesForAudience states = getPatternStates(session.getAudienceId());
            if (states == null)
                return null;
            final PatternState state = states.getOrCreatePatternState(patternDef);
            EventPatternStatus status = null;
    
            if (patternDef instanceof InteractEventPattern)
            {
                status = ((InteractEventPattern)patternDef).getCurrentStatus(state, session);
                
                // Getting the current status may have changed the state. Without eager
                // persistence, the change stays only in the in-memory object until some later put.
                if (states.hasChanges() == true)
                {
                    if (logger.isTraceEnabled())
                    {
                        logger.trace("Reading unsaved pattern state for audience " + session.getAudienceId()
                            + ": " + patternDef.getId() + " in " + states);
                    }
                    if (eagerPersist)
                        cache.put(session.getAudienceId(), states);
                }

            }
            else
            {
                // Evaluate the pattern with an always-true condition to obtain its current status
                final EventHandlingContext context = new EventHandlingContext(
                        session, (NameValuePair[])null);

                // The SimpleCondition built with null acts as the always-true condition, so only
                // the pattern's own state decides the status.
                final PatternEvaluator evaluator = new PatternEvaluator(context, new ConditionalEventPattern(
                    new SimpleCondition(null), patternDef), state);
    
                status = evaluator.evaluate(null, false);
            }
    
            return status;
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_getEventPatternStatus_End);
        }
    }

    /**
     * Reset the pattern state 
     * @param states Pattern states of an audience
     * @param stateId Pattern (or offer to be suppressed) ID 
     * @param depCache Deployment cache
     * @param context Event handling context
     * @return the PatternState object, or null if the pattern is not found
     */
    private PatternState resetPatternState(
        final PatternStatesForAudience states, final Long stateId, final DeploymentCache depCache, 
        final EventHandlingContext context)
    {
        // Returns null when the audience has no state under this ID; nothing is evaluated or
        // created in that case.
        final PatternState state = states.getPatternState(stateId);
        if (state != null)
        {
            // The two flags passed to reset() are not shown here.
            state.reset(true, true);

            final IStatefulEventPattern eventPattern = depCache.getEventPattern(stateId);
            // If the pattern is no longer deployed, the state is still reset, but it is not
            // re-evaluated.
            if (eventPattern != null)
            {
                // re-evaluate the pattern against the reset state
                eventPattern.evaluate(context, state);
            }
        }

        return state;
    }

    /**
     * Clear all event pattern state for the specified audience
     * @param audienceId
     * @param depCache
     * @param context
     */
    public void resetEventPatternState(final IAudienceID audienceId, final DeploymentCache depCache, 
        final EventHandlingContext context)
    {
        final PatternStatesForAudience states = getPatternStates(audienceId);
        if (states == null)
            return;

        // Non-negative IDs are event patterns and negative IDs are offer-suppression states, so
        // this overload resets only the patterns.
        final Set<Long> patternStateIDs = states.getAllPatternStateIDs();
        for (Long stateId: patternStateIDs)
        {
            if (stateId >= 0L)
                resetPatternState(states, stateId, depCache, context);
        }

        // Put back even when nothing was reset, so the stored copy always matches the object that
        // was mutated.
        cache.put(audienceId, states);
    }

    /**
     * Reset the offer suppression conditions for the specified audience
     * @param audienceId
     * @param depCache
     * @param context
     * @return List of the reset pattern states
     */
    public List<PatternState> resetOfferSuppression(final IAudienceID audienceId, final DeploymentCache depCache, 
        final EventHandlingContext context)
    {
        final PatternStatesForAudience states = getPatternStates(audienceId);
        if (states == null)
            return new ArrayList<PatternState>();

        final Set<Long> patternStateIDs = states.getAllPatternStateIDs();
        final ArrayList<PatternState> resultStateList = new ArrayList<PatternState>();
        for (Long stateId: patternStateIDs)
        {
            // Only negative IDs, which are the suppression states, are reset here.
            if (stateId < 0L)
            {
                final PatternState state = resetPatternState(states, stateId, depCache, context);
                if (state != null)
                    resultStateList.add(state);
            }
        }

        cache.put(audienceId, states);
        return resultStateList;
    }

    /**
     * Clear the state for the specified event pattern
     * @param audienceId Audience ID
     * @param patternStateId Pattern state ID
     * @param depCache Deployment Cache
     * @param context Event context
     */
    public void resetEventPatternState(final IAudienceID audienceId, final long patternStateId, 
        final DeploymentCache depCache, final EventHandlingContext context)
    {
        final PatternStatesForAudience states = getPatternStates(audienceId);
        if (states == null)
            return;

        resetPatternState(states, patternStateId, depCache, context);

        cache.put(audienceId, states);
    }

    /**
     * Number of consecutive suppression state IDs reserved for each offer.
     */
    private static final int suppressionIdsPerOffer = 3;

    /**
     * Reset the offer suppression conditions for one offer
     * @param audienceId Audience ID
     * @param offerId Offer ID
     * @param depCache Deployment Cache
     * @param context Event context
     * @return List of the status of the reset pattern states
     */
    public List<PatternState> resetOfferSuppression(final IAudienceID audienceId, final long offerId, final DeploymentCache depCache, 
        final EventHandlingContext context)
    {
        final PatternStatesForAudience states = getPatternStates(audienceId);
        final ArrayList<PatternState> resultStateList = new ArrayList<PatternState>();
        if (states == null)
            return resultStateList;

        // suppression state IDs of an offer are the negative IDs just below offerId * -100
        long suppressionId = offerId * -100;
        for (int i = 0; i < suppressionIdsPerOffer; ++i)
        {
            // The pre-decrement means the loop visits -100*offerId-1 first and never offerId*-100
            // itself.
            final PatternState state = resetPatternState(states, --suppressionId, depCache, context);
            if (state != null)
                resultStateList.add(state);
        }

        cache.put(audienceId, states);
        return resultStateList;
    }

    /**
     * Copy the remote states into the in memory state.
     * @param remoteIdToPatterns event patterns by remote ID
     * @param remoteStates remote states
     * @param session
     */
    public void refreshRemoteEventPatternStatus(Map<String, IStatefulEventPattern> remoteIdToPatterns,
            StateData[] remoteStates, InteractSession session)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_refreshRemoteEventPatternStatus_Begin);
            // remoteIdToPatterns must not be null; an empty map or a missing state array returns
            // without touching the cache.
            if (remoteIdToPatterns.isEmpty() || remoteStates == null || remoteStates.length == 0)
                return;
            boolean didAnyPatternStateChanged = false;
            // If the lock cannot be obtained, the states are null and nothing is refreshed.
            PatternStatesForAudience states = getPatternStates(session.getAudienceId());
            if (states == null)
                return;
    
            for (StateData remoteState : remoteStates)
            {
                if (remoteState != null)
                {
                    String remoteId = remoteState.getId();
                    IStatefulEventPattern patternDef = remoteIdToPatterns.get(remoteId);
                    if (patternDef == null)
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("Could not find event pattern for remote id: " + remoteId
                                    + " AudienceId: " + session.getAudienceId());
                    }
                    else
                    {
                        // Update state
                        PatternState state = states.getOrCreatePatternState(patternDef);

                        final EventPatternStatus curStatus = state.getCurrentStatus();

                        // The remote state value is narrowed to a byte before it is looked up.
                        EventPatternStatus status = EventPatternStatus.getStatus((byte) remoteState.getState());
                        // If getStatus returns null for an unknown byte, this switch throws a
                        // NullPointerException. Enum values not listed fall to default and leave
                        // the state unchanged.
                        switch (status)
                        {
                            case DISABLED:
                                state.disable();
                                break;
                            case CONDITION_MET:
                                state.activate();
                                break;
                            case CONDITION_NOT_MET:
                                state.deactivate();
                                break;
                            case EXPIRED:
                            case FUTURE:
                                // EventPatternStatus is in future or expired,
                                // ask the EventPatternNode to check the status next time an event is evaluated
                                state.toBeEffective();
                                break;
                            default:
                                break;
                        }

                        // Only the status comparison marks a change. Updates that leave the status
                        // the same are not put back, even if the state object was touched.
                        if (curStatus != status)
                            didAnyPatternStateChanged = true;
                    }
                }
            }
    
            Performance.record(Performance.EventPatternStateManager_refreshRemoteEventPatternStatus_ProcessRemoteStates);
            if (didAnyPatternStateChanged == true)
                cache.put(session.getAudienceId(), states);
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_refreshRemoteEventPatternStatus_End);
        }
    }

    /**
     * Returns the pattern state of a specified audience ID; if the state does not exist, return an empty state.
     * @param audienceId
     * @return pattern states of the audience, or null if the lock cannot be obtained
     */
    public PatternStatesForAudience getPatternStates(final IAudienceID audienceId)
    {
        // Check if the state is already in the cache
        PatternStatesForAudience state = cache.get(audienceId);
        // The first cache read is done without the lock. The lock is taken only on a miss, and the
        // loader checks the cache again under the lock.
        if (state == null)
        {
            // Lock the pattern states, preventing simultaneous load of pattern states
            final LockHolder lockFlag = lockPatternStates(audienceId);
            if (lockFlag == null)
            {
                final String errorMsg = "Unable to get the lock to load the pattern states from the underlying data store for audience ID "
                                        + audienceId;

                logger.error(errorMsg);
                return null;
            }

            try
            {
                // Get the pattern state, creating an empty one when missing
                state = getPatternStatesWithLoader(audienceId);
            }
            finally
            {
                // Unlock the pattern states
                unlockPatternStates(audienceId, lockFlag);
            }
        }

        // This section also runs when the state was found on the first lock-free read, so the
        // evaluation below happens without holding the audience lock.
        if (state != null && state.hasChanges()==true)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Reading unsaved pattern states for audience " + audienceId
                        + ": " + state);
            }
            // When eager persistence is enabled, evaluate the changed pattern states
            // and put them back to the cache so that the changes are not lost.
            if (eagerPersist)
            {
                // Only patterns that are still deployed are re-evaluated. Dirty states for removed
                // patterns are logged and left unchanged.
                for (Map.Entry<Long, PatternState> pe : state.getAllPatternStates().entrySet())
                {
                    final Long patternId = pe.getKey();
                    final PatternState patState = pe.getValue();
                    if (patState.hasChanges())
                    {
                        if (logger.isDebugEnabled())
                            logger.debug(patternId + ": " + patState.toString());
                        DeploymentCacheManager deploymentCacheMgr = DeploymentCacheManager.getInstance();
                        IStatefulEventPattern pattern = deploymentCacheMgr.getEventPattern(patternId);
                        if (pattern == null)
                        {
                            logger.info("Event pattern " + patternId + " unavailable in the current deployment");
                            if (logger.isDebugEnabled())
                            {
                                Set<Long> icIds = deploymentCacheMgr.getICIds();
                                StringBuilder msg = new StringBuilder();
                                msg.append("Available event patterns:");
                                for (Long icId : icIds)
                                {
                                    DeploymentCache depCache = deploymentCacheMgr.getDeploymentCache(icId);
                                    Set<String> patternNames = depCache.getAllEventPatternNames();
                                    msg.append("\n\t").append(depCache.getIC().getName()).append(": ").append(String.valueOf(patternNames));
                                }
                                logger.debug(msg.toString());
                            }
                        }
                        else
                        {
                            // Evaluate the event pattern to check if the event pattern needs to change state
                            // No events to be passed in this case
                            final EventHandlingContext ctx = new EventHandlingContext(null, (NameValuePair[])null);

                            pattern.evaluate(ctx, patState);
                            state.updatePatternState(patternId, patState);
                        }
                    }
                    // put back to cache after dirty read
                    cache.put(audienceId, state);
                }
            }
        }

        return state;
    }


    /**
     * Get the state of an audience from the cache, creating and caching an empty state
     * when missing. 
     * @param audienceId Audience ID
     * @return Pattern states
     */
    private PatternStatesForAudience getPatternStatesWithLoader(final IAudienceID audienceId)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_getPatternStatesWithLoader_Begin);
            // The timing covers only the cache lookup, not the creation of an empty state.
            final long ts = System.currentTimeMillis();
            
            // Check cache
            PatternStatesForAudience state = cache.get(audienceId);
    
            APIDetailStatsBean.getInstance().logMetrics("getPatternStatesInCache",
                    MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);

            Performance.record(Performance.EventPatternStateManager_getPatternStatesWithLoader_CacheGet);
            // On a miss, an empty state is created and cached at once, so later readers share this
            // same object instead of each creating their own.
            if (state == null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Unable to load event pattern state for audience ID: " + audienceId + " - use an empty state instead");

                state = new PatternStatesForAudience();
                cache.put(audienceId, state);
                Performance.record(Performance.EventPatternStateManager_getPatternStatesWithLoader_CachePut);
            }

            return state;
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_getPatternStatesWithLoader_End);
        }
    }

    /**
     * Request for the states of audience in the cache
     * @param audienceId Audience ID
     * @return cached states of the audience, or null if the data is not available in the cache
     */
    public PatternStatesForAudience getPatternStatesInCache(final IAudienceID audienceId)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_getPatternStatesInCache_Begin);
            // getSilently is used so the lookup does not go through the loading path of get(); a
            // miss stays null and nothing is created.
            return cache.getSilently(audienceId);
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_getPatternStatesInCache_End);
        }
    }

    /**
     * Retrieve the states of a list of event patterns for the specified audience
     * @param audienceId Audience ID
     * @param patterns List of event patterns
     * @return array of PatternState objects, one for each event pattern in the list
     */
    PatternState[] getStatesForPatterns(final IAudienceID audienceId, final List<? extends IEventPattern> patterns)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_getStatesForPatterns_Begin);
            // A null list or null audience returns null, not an empty array.
            if (patterns == null || audienceId == null)
                return null;

            final PatternStatesForAudience allStates = getPatternStatesInCache(audienceId);
            final PatternState[] states = new PatternState[patterns.size()];
            for (int idx = 0; idx < patterns.size(); ++idx)
            {
                final IEventPattern patternDef = patterns.get(idx);
                // The result array matches the pattern list by index. Non-stateful patterns, or
                // audiences with no cached state, get null entries.
                if (allStates != null && patternDef instanceof IStatefulEventPattern)
                    states[idx] = allStates.getOrCreatePatternState((IStatefulEventPattern)patternDef);
                else
                    states[idx] = null;
            }

            return states;
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_getStatesForPatterns_End);
        }
    }


    /**
     * Update the cached state of the audience 
     * @param audienceId Audience ID
     */
    public void updatePatternStateCache(final IAudienceID audienceId)
    {
        // Creates and caches an empty state if none exists, then stamps and stores it. Unlike the
        // update paths, this does not take the audience lock.
        final PatternStatesForAudience allStates = getPatternStatesWithLoader(audienceId);
        updatePatternStatesInCacheWithTiming(audienceId, allStates);
    }

    /**
     * This enum defines three mutually-exclusive options of how pattern state is loaded from the data store.
     *
     */
    enum LoadMethod
    {
        // Never performs database load, meaning pattern state must exist in cache 
        NEVER_DATABASE_LOAD,
        
        // Attempts cache load first, and then performs database load if cache load fails
        DATABASE_LOAD_WHEN_NONEXIST,
        
        // Always attempts database load, and then cache load if database load fails
        ALWAYS_DATABASE_LOAD
    };
    
    /**
     * Validate event pattern conditions, update the event pattern states of an audience based on the evaluation result,
     * evaluate the patterns and put the states into the cache
     * @param eventHandler
     * @param audienceId
     * @param patterns
     * @param eventId
     */
    public void updateAndEvaluatePattern(
        final EventHandler eventHandler,
        final IAudienceID audienceId, final Collection<ConditionalEventPattern> patterns,
        final long eventId
        )
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_updateAndEvaluatePattern_Begin);
            // The lock is held across counting and synchronous evaluation, so concurrent events
            // for one audience update their counters one after another.
            final LockHolder lockFlag = lockPatternStates(audienceId);
            if (lockFlag == null)
            {
                final String errorMsg = "Unable to get the lock to update the pattern states for audience ID " 
                                        + audienceId;
    
                logger.error(errorMsg);
                return;
            }
    
            try
            {
                long ts = System.currentTimeMillis();
                boolean countUpdated = false;
                final PatternStatesForAudience allStates = getPatternStatesWithLoader(audienceId);
    
                // The loader always returns a non-null value, so this branch cannot run with the
                // code shown.
                if (allStates == null)
                {
                    final String errorMsg = "Cannot get the event pattern states from cache for audience ID " 
                                            + String.valueOf(audienceId);
    
                    logger.error(errorMsg);
                    return;
                }

                APIDetailStatsBean.getInstance().logMetrics("getPatternStatesWithLoader",
                        MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);

                final EventHandlingContext context = eventHandler.getContext();
                
                // Increment the event counter of the matched patterns, and defer the cache update until all patterns are processed
                for (ConditionalEventPattern conditionalPattern : patterns)
                {
                    if (conditionalPattern == null) continue;
                    final IEventPattern pattern = conditionalPattern.getPattern();
                    if (pattern == null) continue;
                    
                    PatternState state = null;
                    if (pattern instanceof IStatefulEventPattern)
                    {
                        final IStatefulEventPattern statePattern = (IStatefulEventPattern)pattern;
                        
                        // If the pattern is inactive,  skip.
                        if (pattern.isEnabled() == false) continue;
                        
                        if (conditionalPattern.isConditionMet(context) == false) continue;
    
                        state = allStates.getOrCreatePatternState(statePattern);
                        
                        ts = System.currentTimeMillis();
                        final ICondition cond = conditionalPattern.getCondition();
                        statePattern.incrementEventCount(state, eventId, cond);
                        countUpdated = true;

                        APIDetailStatsBean.getInstance().logMetrics("incrementEventCount",
                                MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);
                    }
                    ts = System.currentTimeMillis();
                    final PatternEvaluator patternEvaluator = new PatternEvaluator(context, 
                        conditionalPattern, state);
                    
                    // Evaluate the event pattern in the event handler thread
                    if (pattern.isEvaluateSynchronously())
                        patternEvaluator.evaluate(eventHandler, true);
                    // Asynchronously submit the event pattern to be evaluated later, so that the event handler in this session can finish processing this event
                    else
                        EventPatternActionExecutor.getInstance().submitPattern(patternEvaluator);
    
                    APIDetailStatsBean.getInstance().logMetrics("evaluatePattern",
                            MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);
                }

                Performance.record(Performance.EventPatternStateManager_updateAndEvaluatePattern_EvaluatePatterns);
                // Last step: Update the event pattern states in cache
                if (countUpdated)
                    updatePatternStatesInCacheWithTiming(audienceId, allStates);
            }
            finally
            {
                unlockPatternStates(audienceId, lockFlag);
            }
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_updateAndEvaluatePattern_End);
        }

    }

    /**
     * @param audienceId Audience ID
     * @param allStates All event pattern states of the audience
     */
    private void updatePatternStatesInCacheWithTiming(final IAudienceID audienceId,
        final PatternStatesForAudience allStates)
    {
        final long ts = System.currentTimeMillis();
        // Called with nulls before every full put; what that call does to the states is decided in
        // PatternStatesForAudience.
        allStates.updatePatternState(null, null);
        cache.put(audienceId, allStates);
        APIDetailStatsBean.getInstance().logMetrics("updatePatternStateInCache",
                MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);
    }

    /**
     * Merge the given pattern states into the event pattern states of the specified audience.
     * @param baseAudienceId
     * @param deltaStatesMap
     * @param mergePersisted
     */
    void mergePatternStates(final IAudienceID baseAudienceId, 
        final Map<IEventPattern, PatternState> deltaStatesMap, final boolean mergePersisted)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_mergePatternStates1_Begin);
            // An empty delta map returns without taking the lock.
            if (deltaStatesMap == null || deltaStatesMap.size() <= 0)
                return;
            
            final LockHolder lockFlag = lockPatternStates(baseAudienceId);
            if (lockFlag == null)
            {
                final String errorMsg = "Unable to get the lock to merge the pattern states into audience ID "
                                        + baseAudienceId;

                logger.error(errorMsg);
                return;
            }
    
            Performance.record(Performance.EventPatternStateManager_mergePatternStates1_AcquireLock);
            try
            {
                final PatternStatesForAudience basePatternStates = getPatternStatesWithLoader(baseAudienceId);
    
                Performance.record(Performance.EventPatternStateManager_mergePatternStates1_getPatternStatesWithLoader);
                // Merge the delta states into the base states
                basePatternStates.merge(deltaStatesMap, mergePersisted);
    
                Performance.record(Performance.EventPatternStateManager_mergePatternStates1_mergeBasePatternStates);
                final Map<Long, PatternState> mergedStates = basePatternStates.getAllPatternStates();
    
                Performance.record(Performance.EventPatternStateManager_mergePatternStates1_getAllPatternStates);
                // After the merge, every changed state of a deployed pattern is re-evaluated with
                // no event. Undeployed IDs are skipped but still merged.
                for (Long patternId : mergedStates.keySet())
                {
                    final IStatefulEventPattern pattern = DeploymentCacheManager.getInstance().getEventPattern(patternId);
                    if (pattern == null) continue;
    
                    final PatternState state = basePatternStates.getOrCreatePatternState(pattern);
                    if (state != null && state.hasChanges()) 
                    {
                        // Evaluate the event pattern to check if the event pattern needs to change state
                        // No events to be passed in this case
                        final EventHandlingContext ctx = new EventHandlingContext(null, (NameValuePair[])null);
                        
                        pattern.evaluate(ctx, state);
                    }
                }
    
                Performance.record(Performance.EventPatternStateManager_mergePatternStates1_evaluatePatternStates);
                // The put is skipped when the merge and evaluation left nothing dirty.
                if (basePatternStates.hasChanges())
                {
                    cache.put(baseAudienceId, basePatternStates);
                    Performance.record(Performance.EventPatternStateManager_mergePatternStates1_cachePatternStates);
                }
            }
            finally
            {
                unlockPatternStates(baseAudienceId, lockFlag);
            }
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_mergePatternStates1_End);
        }
    }

    /**
     * Merges the pattern state of one audience into the base audience of the session
     *  
     * @param deltaAudienceId Audience ID of the audience whose state to be merged into the base audience
     * @param baseAudienceId Base audience ID of the session
     * @param mergePersisted Flag indicating whether the merging of states should consider persisted pattern state
     * @param resetAfterMerge Flag indicating whether the state of the delta audience should be reset after the merge
     */
    public void mergePatterStates(final IAudienceID deltaAudienceId, final IAudienceID baseAudienceId, 
            final boolean mergePersisted, final boolean resetAfterMerge)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_mergePatternStates2_Begin);
            // Only the delta audience is locked here. mergePatternStates then locks the base
            // audience while this lock is still held, so two opposite merges at the same time
            // could each wait on the other.
            final LockHolder lockFlag = lockPatternStates(deltaAudienceId);
            if (lockFlag == null)
            {
                final String errorMsg = "Unable to get the lock to merge the pattern states from audience ID " 
                                        + deltaAudienceId + " into audience ID " + baseAudienceId;
    
                logger.error(errorMsg);
                return;
            }

            Performance.record(Performance.EventPatternStateManager_mergePatternStates2_AcquireLock);
            try
            {
                // The cache-only read does not create a state for an audience that has already
                // been evicted.
                final PatternStatesForAudience deltaPatternStates = getPatternStatesInCache(deltaAudienceId);

                if (deltaPatternStates == null)
                {
                    if (logger.isDebugEnabled())
                        logger.debug("Event pattern states does not exist in cache any more for audience " 
                                + deltaAudienceId);
                    return;
                }

                final Map<Long, PatternState> deltaStates = deltaPatternStates.getAllPatternStates();
                final Map<IEventPattern, PatternState> statesMap = new HashMap<IEventPattern, PatternState>(deltaStates.size());
                Performance.record(Performance.EventPatternStateManager_mergePatternStates2_getPatternStates);
                for (Map.Entry<Long, PatternState> e : deltaStates.entrySet())
                {
                    // Delta states whose pattern is no longer deployed are dropped from the merge.
                    final IStatefulEventPattern patternDef = DeploymentCacheManager.getInstance().getEventPattern(e.getKey());
                    if (patternDef == null)
                    {
                        if (logger.isDebugEnabled())
                            logger.debug("Cannot find the definition of event pattern " + e.getKey());
                        continue;
                    }

                    statesMap.put(patternDef,  e.getValue());
                }

                Performance.record(Performance.EventPatternStateManager_mergePatternStates2_updatePatternStates);
                mergePatternStates(baseAudienceId, statesMap, mergePersisted);

                if (resetAfterMerge)
                {
                    // Reset state on the delta audience
                    deltaPatternStates.reset(mergePersisted ? PatternStatesForAudience.ResetMode.ResetInitial : PatternStatesForAudience.ResetMode.ResetDelta);
                    cache.put(deltaAudienceId, deltaPatternStates);
                    Performance.record(Performance.EventPatternStateManager_mergePatternStates2_resetPatternStates);
                }
            }
            finally
            {
                unlockPatternStates(deltaAudienceId, lockFlag);
            }
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_mergePatternStates2_End);
        }
    }


    /**
     * Normalize the cached pattern state of the specified audience if it has changes
     * @param audienceId Audience ID
     * @return true if the state has changes and was normalized; false otherwise
     */
    public boolean persistPatternStates(final IAudienceID audienceId) throws SystemException
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_persistPatternStates_Begin);
            // Only cached audiences are handled; nothing is loaded. Despite the method name, this
            // only normalizes the states in memory and does not write to the cache.
            final PatternStatesForAudience states = getPatternStatesInCache(audienceId);
            if (states == null || !states.hasChanges())
                return false;

            states.normalize();

            return true;
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_persistPatternStates_End);
        }
    }


    /**
     * Lock the specified pattern state for the given audience
     * @param audienceId Audience ID
     * @return {@link LockHolder}
     */
    private LockHolder lockPatternStates(IAudienceID audienceId)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_lockPatternStates_Begin);
            // A null return means the lock was not obtained; every caller treats that as a failure
            // and does not proceed.
            return lockManager.lock(audienceId);
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_lockPatternStates_End);
        }
    }

    /**
     * Unlock the specified pattern state for the given audience
     * @param audienceId Audience ID
     * @param flag {@link LockHolder}
     */
    private void unlockPatternStates(IAudienceID audienceId, LockHolder flag)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_unlockPatternStates_Begin);
            lockManager.unlock(audienceId, flag);
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_unlockPatternStates_End);
        }
    }

    /**
     * Notify the state manager that the lock of the specified state is released
     * @param audienceId Audience ID of the state being unlocked
     */
    public static void notifyUnlock(final IAudienceID audienceId)
    {
        try
        {
            Performance.record(Performance.EventPatternStateManager_notifyUnlock_Begin);
            // Uses the singleton's lock manager, so initialize() must have run first.
            _instance.lockManager.notifyUnlock(audienceId);
        }
        finally
        {
            Performance.record(Performance.EventPatternStateManager_notifyUnlock_End);
        }
    }

    /**
     * Initialize a new instance of EventPatternStateManager
     * @throws SystemException
     */
    EventPatternStateManager() throws SystemException
    {
    }
}
