/*
 * Runs one conditional pattern against the event context and its pattern state, either on its own
 * as a Runnable or on behalf of an EventHandler. When the pattern reports CONDITION_MET,
 * synchronous actions are queued and asynchronous ones go to EventPatternActionExecutor. Run on
 * its own, the evaluator also refreshes the stored state, runs the queued actions itself and then
 * handles the inferred events it collected. With a handler, synchronous actions go to the
 * handler's queue and inferred events can be passed to it through handleInferredEvents.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.EventPatternActionExecutor;
import com.pridaria.interact.eventhandler.eventactions.ActionInvoker;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PatternEvaluator implements Runnable{

	private static final InteractLogger _logger = InteractLogger.getLogger(PatternEvaluator.class);
	private EventHandlingContext context;
	private ConditionalEventPattern pattern;
	private PatternState state;
	private Queue<EventHandler> inferredEvents = new LinkedList<EventHandler>();

	public PatternEvaluator(EventHandlingContext context, ConditionalEventPattern pattern, PatternState state){
		this.context = context.createCopyForFurtherProcessing();

		this.pattern = pattern;
		this.state = state;
	}

	@Override
	public void run(){
		// A null handler selects the standalone path, with actions invoked here.
		evaluate(null, true);
	}

	/**
	 * Evaluates the pattern and, when its condition is met, invokes or queues its actions.
	 * 
	 * @param eventHandler The handler of the triggering event, or null when running on its own
	 * @param invokeActions Whether the pattern actions must be processed when the condition is met
	 * @return The evaluation status, or null if the evaluation failed
	 */
	public EventPatternStatus evaluate(EventHandler eventHandler, boolean invokeActions){		
		IInteractSession session = context.getSession();
		AdvisoryMessageUtil messages = context.getMessages(eventHandler);
		EventPatternStatus status = null;
		try{
			status = this.pattern.evaluate(this.context, this.state);
		}catch(SystemException e){
			// A SystemException ends evaluation with null and, unlike other exceptions below, is
			// neither logged nor reported as an advisory.
			return null;
		}catch(Exception e){
			String message = AdvisoryMessageCodesUtil.createMsg(
					AdvisoryMessageCodes.ERROR_TRYING_TO_EVALUATE_PATTERN,
					String.valueOf(this.pattern.getPattern().getId()),
					this.pattern.getPattern().getName(),
					(session instanceof InteractSession ? ((InteractSession)session).getId() : "N/A"));
			_logger.error(message,e);
			if( messages != null )
				messages.addAdvisoryMessage(
						Response.STATUS_ERROR, 
						AdvisoryMessageCodes.ERROR_TRYING_TO_EVALUATE_PATTERN,
						message,
						e.getMessage());
			return null;
		}

		if(status == null){
			return null;
		}

		if( eventHandler == null ){
			// Only on the standalone path is the pattern state refreshed here.
			EventPatternStateManager.getInstance().refreshPatternStates(session.getAudienceId(), new ConditionalEventPattern[] {this.pattern}, new PatternState[] {this.state});
		}

		// Status and state are reported as an advisory only when the session parameter
		// UACIShowPatternStates is true.
		if( messages != null && session instanceof InteractSession && ((InteractSession)session).getBooleanParameterValue("UACIShowPatternStates", false) ){
			messages.addAdvisoryMessage(0, 0, "Pattern " + this.pattern.getPattern().getId() + " status: " + status.toString(), "Pattern state: " + this.state.toString());
		}

		if(status == EventPatternStatus.CONDITION_MET && invokeActions){
			List<ConditionalEventAction> actions = this.pattern.getPattern().getActions();

			if(actions == null || actions.size() == 0){
				return status;
			}
			// With a handler, synchronous actions join its queue to run later; otherwise a local
			// queue is drained below.
			Queue<ActionInvoker> actionList = eventHandler == null ? new LinkedList<ActionInvoker>() : eventHandler.getActionQueue();
			for(ConditionalEventAction action : actions){
				ActionInvoker actionInvoker = new ActionInvoker(context, action);
				if(action.isEvaluateSynchronously()){
					actionList.offer(actionInvoker);
				}else{
					EventPatternActionExecutor.getInstance().submitAction(actionInvoker);
				}
			}
			
			if( eventHandler == null ){
				ActionInvoker action;
				while((action = actionList.poll()) != null){
					// Actions run in the order queued, each given this evaluator.
					action.invoke(this);
				}
	
				// Called with a null handler, so inferred events are handled here at once.
				handleInferredEvents(eventHandler);
			}
		}
		return status;
	}

	public void addInferredEvent(EventHandler event){
		this.inferredEvents.offer(event);
	}

	public Queue<EventHandler> getInferredEvents(){
		return this.inferredEvents;
	}

	public void handleInferredEvents(EventHandler eventHandler){
		if( eventHandler != null ){
			// Hands the whole queue to the handler instead of processing it here.
			eventHandler.addInferredEvents(this.inferredEvents);
		}else{
			EventHandler inferredEvtHandler;
			while((inferredEvtHandler = this.inferredEvents.poll()) != null){
				// Each inferred event is handled in arrival order, and poll removes it so it is
				// handled once.
				inferredEvtHandler.handleEvent(null);
			}
		}
	}
}
