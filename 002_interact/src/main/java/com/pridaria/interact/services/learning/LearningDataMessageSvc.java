/*
 * Consumes queued learning messages by passing each message's learning context, offer and interact
 * session to the shared optimizer manager's logEvent, and records call counts and elapsed time in
 * the optimizer statistics. The three branches make the same logEvent call and differ only in
 * which counters they raise: contact, accept or other.
 */
package com.pridaria.interact.services.learning;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.IConsumableMessage;
import com.pridaria.interact.services.IConsumableMessageSvc;
import com.pridaria.interact.services.IExternalLoaderService;
import com.pridaria.interact.services.jmx.MsgTypeStats;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.OptimizerManager;
import com.pridaria.interact.treatment.optimization.OptimizerStats;

/**
 * The service that handles processing of consumable messages of the ILearningData type.
 */
public class LearningDataMessageSvc implements IConsumableMessageSvc {
	/** The logger for this class **/
	private static InteractLogger _logger = InteractLogger.getLogger(LearningDataMessage.class);
	
	/**
	 * Nothing is set up here, so the supplied message-type statistics are not kept; timings go to
	 * the optimizer statistics instead.
	 */
	@Override
	public void initialize(MsgTypeStats msgTypeStats) {
		// no-op
	}

	@Override
	public void consume(IConsumableMessage message) {
		// Both casts assume the message is a LearningDataMessage carrying a LearningData; any
		// other type throws ClassCastException, which the catch below does not handle.
		final LearningDataMessage unwrappedMessage = (LearningDataMessage)message;
		final LearningData data = (LearningData)unwrappedMessage.getMessageData();
		ILearningContext learningContext = null;

		try {
			// A null learning context throws NullPointerException on the next line, which also
			// escapes the SystemException catch.
			learningContext = data.getLearningContext();
			// 1 = contact event
			if (learningContext.getLearningContext() == 1)
			{
				// The call is counted before logEvent runs, so a failed call still raises the
				// count but adds no duration.
				OptimizerStats.getInstance().increaseContactCalls();
				long startTime4Contact = System.currentTimeMillis();
				OptimizerManager.getInstance().logEvent(data.getLearningContext(), data.getOffer(),
						data.getInteractSession(), InteractLogger.isLogCfs());
				long endTime4Contact = System.currentTimeMillis();
				// Duration is wall-clock milliseconds, e.g. a start of 1000 and an end of 1012 add
				// 12.
				OptimizerStats.getInstance().increaseContactDuration(endTime4Contact - startTime4Contact);

			}
			// 2 = accept event
			else if (learningContext.getLearningContext() == 2)
			{
				OptimizerStats.getInstance().increaseAcceptCalls();
				long startTime4Accept = System.currentTimeMillis();
				OptimizerManager.getInstance().logEvent(data.getLearningContext(), data.getOffer(),
						data.getInteractSession(), InteractLogger.isLogCfs());
				long endTime4Accept = System.currentTimeMillis();
				OptimizerStats.getInstance().increaseAcceptDuration(endTime4Accept - startTime4Accept);

			}
			else //other learning contexts
			{ 
				OptimizerStats.getInstance().increaseLogOtherCalls();
				long startTime4Other = System.currentTimeMillis();
				OptimizerManager.getInstance().logEvent(data.getLearningContext(), data.getOffer(),
						data.getInteractSession(), InteractLogger.isLogCfs());
				long endTime4Other = System.currentTimeMillis();
				OptimizerStats.getInstance().increaseLogOtherDuration(endTime4Other - startTime4Other);
			}
		} catch (SystemException ex) {
			// A SystemException is logged and not rethrown, so consume returns normally and that
			// event's duration is not recorded.
			_logger.error("Learning Service failed to add response stat", ex);
		} 
	}

	@Override
	public IExternalLoaderService getLoaderService() {
		return null; // no external loading service is needed
	}
}
