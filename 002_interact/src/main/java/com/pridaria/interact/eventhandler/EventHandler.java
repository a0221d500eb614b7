package com.pridaria.interact.eventhandler;

import com.ibm.unica.detect.interact.client.StateData;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.detectintegration.RemotePatternEvaluationUtils;
import com.pridaria.interact.eventhandler.eventactions.ActionInvoker;
import com.pridaria.interact.eventhandler.eventpatterns.ConditionalEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.PatternEvaluator;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Evaluates for the specified event, with it's associated context, whether there are any triggers
 * associated with it, and if so will invoke those actions by putting them on a queue for processing
 * later. It will also handle any matching pattern updates, by updating the pattern state and
 * evaluating if any associated conditions based on the pattern state have been satisfied.
 * Another key function is that it will look for any inferred events and pass those on to the
 * event processor for processing.
 *
 */
public class EventHandler
{
	private final EventHandlingContext context;
	private final EventDefinition event;
	private final Queue<ActionInvoker> actionQ = new LinkedList<ActionInvoker>();
	private final Queue<EventHandler> inferredEvents = new LinkedList<EventHandler>();
	private static final InteractLogger logger = InteractLogger.getLogger(EventHandler.class);
	
	public EventHandler(EventHandlingContext context, EventDefinition event)
	{
		// Each handler works on its own copy, so execution parameters it adds do not leak into the
		// caller's context or into sibling handlers. Event parameters stay shared.
		this.context = context.createCopyForFurtherProcessing();
		this.event = event;
	}
	
	public Queue<ActionInvoker> getActionQueue()
	{
		return actionQ;
	}
	
	public EventDefinition getOriginatingEvent()
	{
		return event;
	}
	
	public EventHandlingContext getContext()
	{
		return context;
	}

	/**
	 * Returns true if either reset parameter was present. The remote evaluator is then notified
	 * once, even when both resets ran.
	 */
	private boolean handleReservedEventParams()
	{
		boolean hasEventPatUpdated = false;
		
		logger.trace("Handling reserved event params.");
		
		Map<String,Object> parameters = context.getParameters();
		
		logger.trace("Event parameters: " + parameters);
		
		/*
		 * If the reserved parameter "ResetEventPattern" IS specified then this will trigger a 
		 * reset for either for all event patterns or for the specified pattern id "PatternToReset".
		 */
		if (parameters.containsKey("ResetEventPattern"))
		{
			resetEventPatterns(parameters);
			hasEventPatUpdated = true;
		}
		
		/*
		 * If the reserved parameter "ResetOfferSuppression" IS specified then this will trigger a
		 * reset of offer suppression rules that have been triggered for all offers or a specified 
		 * offer "OfferToResetSuppression"
		 */
		if (parameters.containsKey("ResetOfferSuppression"))
		{
			resetOfferSuppression(parameters);
			hasEventPatUpdated = true;
		}

		if(hasEventPatUpdated )
		{
			notifytoRemoteEventPatternEvaluator();
		}
		
		return hasEventPatUpdated;
	}
	
	/**
	 * Resets the event pattern state, either for all patterns or for the pattern specified
	 * by the "PatternToReset" parameter.
	 */
	private void resetEventPatterns(Map<String,Object> parameters)
	{
		logger.trace("Resetting event pattern...");
		
		Object patToResetObj = parameters.get("PatternToReset");
		Double patToReset = null;
		
		// Only a Double value selects a single pattern. A missing value or any other type falls
		// back to resetting every pattern for the audience.
		if (patToResetObj instanceof Double)
		{
			patToReset = (Double)patToResetObj;
		}
			
		// This cast throws ClassCastException if the session is not an InteractSession.
		InteractSession session = (InteractSession) context.getSession();
		DeploymentCache depCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId());
		IAudienceID audId = context.getSession().getAudienceId();
		
		if (logger.isDebugEnabled())
			logger.debug("Resetting event pattern state for audience level: " + audId.getAudienceLevel() + (patToReset == null ? "" : " and pattern ID: " + patToReset.longValue()));
		
		// If pattern to reset is not specified then reset global pattern state for the specified audience ID
		if (patToReset == null)
		{
			EventPatternStateManager.getInstance().resetEventPatternState(audId, depCache, context); 
		}
		else // Reset in memory event pattern state
		{
			long patternId = patToReset.longValue();
			EventPatternStateManager.getInstance().resetEventPatternState(audId, patternId, depCache, context);
		}
	}
	
	/*
	 * Resets the offer suppression, either for all offers or for the offer specified by
	 * the "OfferToResetSuppression" parameter.
	 */
	private void resetOfferSuppression(Map<String,Object> parameters)
	{
		Object offToResetObj = parameters.get("OfferToResetSuppression");
		
		logger.trace("Resetting offer suppression...");
		
		Double offToReset = null;
		
		// As with patterns, only a Double names a single offer; anything else resets suppression
		// for all offers.
		if (offToResetObj instanceof Double)
		{
			offToReset = (Double)offToResetObj;
		}
			
		IAudienceID audId = context.getSession().getAudienceId();
		// The session is cast before the null checks below, so a non-InteractSession session
		// throws here instead of being skipped.
		InteractSession session = (InteractSession) context.getSession();
		
		if (logger.isDebugEnabled())
			logger.debug("Resetting offer suppression state for audience level: " + audId.getAudienceLevel() + (offToReset == null ? "" : " and offer ID: " + offToReset.longValue()));
		
		// The deployment cache is taken from the session's channel, which means a null session
		// would already fail at this point.
		DeploymentCache depCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId());
		
		// If offer to reset is not specified then reset global offer suppression state for the specified audience ID
		if (offToReset == null)
		{
			EventPatternStateManager.getInstance().resetOfferSuppression(audId, depCache, context);
			
			/*
			 * Refresh the offer suppression list within the session to clean up any persisted
			 *  offers that have not been purged as a result of suppression.
			 *  When the persist suppressed offers option is disabled from the IBM Interact
			 *  developer tab, for all offers in an event pattern, then the persisted suppressed 
			 *  offers list will not be purged at runtime when the resetOfferSuppression function 
			 *  is invoked in the suppressed state only clean up will occur. So we will be left
			 *  with a possibly stale suppressed offers list in session. To fix this we will
			 *  explicitly purge the list.
			 */
			if (session != null)
			{
				session.purgeSuppressedLists();
			}
		}
		else // Reset in memory offer suppression caches
		{
			long offerId = offToReset.longValue();
			List<PatternState> states = EventPatternStateManager.getInstance().resetOfferSuppression(audId, offerId, depCache, context);
		
			// Update the session if one exists to remove the suppression rules triggered.
			if (session != null)
			{
				// If no offer is found for the id, offer is null and the next line throws.
				IOffer offer = depCache.getOffer(offerId);
				IOfferCode offerCode = offer.getOfferCode();
				
				// If a suppression rule was specified against the offer code then remove it
				session.removeSuppression(offerCode);
				
				// Reset any offer attribute group suppression rules that have been triggered
				for (PatternState state : states)
				{
					Map<String, Object> stateAttributes = state.getAttributes();
					
					if (stateAttributes == null)
						continue;
					
					// Assumes the internal attribute, when present, holds a map keyed by offer
					// attribute name.
					@SuppressWarnings("unchecked")
					Map<String, Object> offerAttributes = (Map<String, Object>)stateAttributes.get("Internal_TargetOfferAttribute");
					
					if (offerAttributes != null)
					{
						for (Map.Entry<String, Object> e : offerAttributes.entrySet())
						{
							String attributeName = e.getKey();
							session.removeSuppressedOfferGroup(attributeName);
							logger.trace("Removed suppression in session for attribute "+attributeName);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Handles the specified event with it's contextual information
	 * @param processor
	 */
	public void handleEvent(EventProcessor processor)
	{
		try
		{
			// Record start of handling event
			Performance.record(Performance.EventHandler_handleEvent_Begin);
		
			long eventId = event.getId();
			
			Long evtID = Long.valueOf(eventId);
			
			// If this event has already been processed by the event handler then exit
			
			if (!context.needToHandleEvent(evtID))
				return;
			
			IAudienceID audienceId = context.getSession().getAudienceId();
			
			// Handle reserved parameters for event patterns that may have been specified
			boolean hasEventPatUpdated = handleReservedEventParams();
			
			// The reset changed stored state, so the audience's cached pattern state is refreshed
			// before any pattern is evaluated.
			if (hasEventPatUpdated) 
			{
				EventPatternStateManager.getInstance().updatePatternStateCache(audienceId);
			}
			
			Collection<ConditionalEventPattern> patterns = event.getPatterns();
			
			// If no patterns are attached then we can return back early
			if (patterns == null || patterns.size() == 0)
			{
				return;
			}
			
			// Gets all remote stateful event patterns associated with this event.
			long ts= System.currentTimeMillis();
			Map<String, IStatefulEventPattern> remoteIdToEventPatMap = null;
			Map<String,Object> parameters = context.getParameters();
			// Collects only patterns whose condition passes and that are both remote and stateful.
			// A duplicate remote id keeps the last pattern.
			for (ConditionalEventPattern evPattern : patterns)
			{
				// A null condition, as stored by the single-argument addPattern, would throw a
				// NullPointerException here.
				if (evPattern.getCondition().evaluate(parameters))
				{
					IEventPattern evpt = evPattern.getPattern();
					if(null != evpt && evpt.isRemotePattern())
					{
						if(null == remoteIdToEventPatMap)
						{
							remoteIdToEventPatMap = new HashMap<String, IStatefulEventPattern>(); 
						}
						if(evpt instanceof IStatefulEventPattern)
						{
							remoteIdToEventPatMap.put(evpt.getRemoteId(), (IStatefulEventPattern) evpt);
						}
					}
				}
			}
			
			// Record the initial timestamp for handling patterns.
			Performance.record(Performance.EventHandler_handleEvent_PrepareEventMap);
			
			if(null != remoteIdToEventPatMap && !remoteIdToEventPatMap.isEmpty())
			{
				// The map itself is not passed on; it only decides whether to notify. The notify
				// step reads every remote pattern for the channel from the deployment cache.
				notifytoRemoteEventPatternEvaluator();
				// Record on completion of notifying the remote pattern evaluator.
				Performance.record(Performance.EventHandler_handleEvent_notifytoRemoteEventPatternEvaluator);
			}
			
			APIDetailStatsBean.getInstance().logMetrics("handleDetectPatterns", MonitoringStatElementType.CounterAndExecTime,System.currentTimeMillis()-ts);	
	
			// Evaluation may add actions to actionQ and inferred handlers to this handler, and the
			// steps below drain both.
			EventPatternStateManager.getInstance().updateAndEvaluatePattern(this, audienceId, patterns, eventId);
			
			// Record on completion of the update and evaluate pattern phase.
			Performance.record(Performance.EventHandler_handleEvent_updateAndEvaluatePattern);
			
			// Invoke the actions
			PatternEvaluator patternEvaluator = new PatternEvaluator(context, (ConditionalEventPattern) null, null);
			ActionInvoker action = null;
			// Actions run on this thread, in the order they were queued, until the queue is empty.
			while ((action = actionQ.poll()) != null)
			{
				ts=System.currentTimeMillis();
				action.invoke(patternEvaluator);
				APIDetailStatsBean.getInstance().logMetrics("invokePatternAction", MonitoringStatElementType.CounterAndExecTime,System.currentTimeMillis()-ts);	
			}
			
			// Record start of handling inferred events.
			Performance.record(Performance.EventHandler_handleEvent_InvokeActionsInQueue);
								
			ts= System.currentTimeMillis();
			// Handle inferred events
			patternEvaluator.handleInferredEvents(this);
			
			// Record stop of handling inferred events (including for custom effects etc as seen by the pattern evaluator).
			Performance.record(Performance.EventHandler_handleEvent_HandleInferredEventsByPatternEvaluator);

			// With a processor, inferred events are queued breadth-first; with none, they are
			// handled recursively right here.
			handleInferredEvents(processor);
			
			APIDetailStatsBean.getInstance().logMetrics("handleInferredEvents", MonitoringStatElementType.CounterAndExecTime,System.currentTimeMillis()-ts);	
	
			// Record stop of handling inferred events (including for nested inferred events etc).
			Performance.record(Performance.EventHandler_handleEvent_HandleInferredEventsByProcessor);
		}
		finally
		{
			// Record end of handling event
			Performance.record(Performance.EventHandler_handleEvent_End);
		}
	}
	
	/**
	 * 
	 * Notifies the remote pattern evaluator of this event if any remote event patterns are
	 * configured for the current interactive channel, and refreshes the status of those
	 * patterns from the returned state data.
	 */
	private void notifytoRemoteEventPatternEvaluator()
	{
		// Remote notification needs an InteractSession; any other session type leaves it out
		// silently.
		InteractSession interactsession = context.getSession() instanceof  InteractSession ? (InteractSession) context.getSession() : null;
		if(null == interactsession)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Internal error: did not receive valid interact session reference.");
				}
			return; 
			}

		// Determines whether any remote patterns were configured for the current interactive channel.
		DeploymentCache depCache = DeploymentCacheManager.getInstance().getDeploymentCache(interactsession.getInteractiveChannelId());
		Map<String, IStatefulEventPattern> remoteIdToPatternMap = depCache.getAllRemoteEventPatterns();
		
		if(remoteIdToPatternMap.isEmpty())
		{
			return ; 
		}
		
		Date eventTimeStamp = null;
		Object value = context.getEventParamaterValue("Internal_RemotePatternPostEventTime");
		if(null != value && value instanceof Date )
		{
			eventTimeStamp = (Date) value;
		}
		// The timestamp stays null unless the event carried a Date under the internal post-time
		// parameter.
		StateData[] evPatStatusArray = RemotePatternEvaluationUtils.notifyEventToRemoteEventPatternEvaluator(interactsession, event, eventTimeStamp, context.getMessages(this));

		if(null == evPatStatusArray)
		{
			return ;
		}
		EventPatternStateManager.getInstance().refreshRemoteEventPatternStatus(remoteIdToPatternMap, evPatStatusArray,interactsession);
}
	
	/*
	 * Transfers all events from the specified queue to the inferred events of this handler.
	 */
	public void addInferredEvents(Queue<EventHandler> inferredEvents)
	{
		EventHandler evt;
		// Drains the given queue, so the caller's queue is left empty.
		while ((evt = inferredEvents.poll()) != null)
		{
			this.inferredEvents.add(evt);
		}
	}
	
	/*
	 * Process the inferred events queued up.
	 */
	public void handleInferredEvents(EventProcessor processor)
	{
		// A null processor means recursive, depth-first handling. Each nested handler also gets
		// null, so its own inferred events recurse as well.
		if (processor == null)
		{
			EventHandler inferredEvtHandler = null;
			while ((inferredEvtHandler = inferredEvents.poll()) != null)
			{
				inferredEvtHandler.handleEvent(null);
			}
		}
		else 
		{
			processor.addEvents(this.inferredEvents);
		}
	}
}
