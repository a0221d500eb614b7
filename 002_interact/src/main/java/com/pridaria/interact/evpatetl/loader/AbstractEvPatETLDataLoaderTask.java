package com.pridaria.interact.evpatetl.loader;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.IEventPatternStateDataParserNotification;
import com.pridaria.interact.evpatetl.datamodel.EvPatStateETL;
import com.pridaria.interact.evpatetl.exception.MigrationDataException;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * The common abstract parent class for all EventPattern data loader tasks.
 * 
 */
public abstract class AbstractEvPatETLDataLoaderTask implements Callable<Void> {
	/** Logger object for this class */
	// Use protected to allow sub-class to use this as well
	protected final Logger logger = Logger.getLogger(this.getClass());
	/** EventPattern state represented by this task. */
	protected List<EvPatStateETL> evPatList = null;
	/** CustomerId associated with task */
	protected long CustomerID;

	/**
	 * Parse binary contents of EventPatternState blob and initialize task's EventPatternState object.
	 * 
	 * @param CustomerID
	 *            customer Id associated with this task, -1 if there is no blob to parse
	 * @param evPatStateBlob
	 *            binary EventPatternState data blob
	 */
	public boolean Initialize(long CustomerID, byte[] evPatStateBlob) {	
		// Try to parse binary EventPatternState blob.
		try {
			// Stored before parsing so the parse callback and call() see this id; -1 marks a task
			// with no blob that only flushes the last batch.
			this.CustomerID = CustomerID;
			if (CustomerID != -1)
				this.processEvPatStateBlob(CustomerID, evPatStateBlob);

		} catch (IOException e) {
			// Parse failures are logged, not thrown; the task then reports false unless some
			// states were already collected.
			logger.error("Error in Processing Event Pattern State blob for customerId: " + CustomerID, e);

		} catch (MigrationDataException e) {
			logger.error("Error in Processing Event Pattern State blob for customerId: " + CustomerID, e);

		} catch (SQLException e) {
			logger.error("Error in Processing Event Pattern State blob for customerId: " + CustomerID, e);

		}

		// True for the end-of-data task (-1) or if parsed information has at least one EventPatternState, else false.
		return CustomerID == -1 || (evPatList != null && !evPatList.isEmpty());
	}

	/**
	 * Parse binary EventPatternState blob and store it in this task object.
	 * 
	 * @param customerId
	 *            customer Id associated with this EventPatternState
	 * @param evPatStateBlob
	 *            binary EventPatternState data blob
	 * @throws IOException
	 *             if not able to parse information for this customerId
	 */
	protected void processEvPatStateBlob(long customerId, byte[] evPatStateBlob) throws IOException,
			MigrationDataException, SQLException {
		if (logger.isDebugEnabled()) {
			// Guarded so the message string is only built when debug logging is on.
			logger.debug("Desrializing EventPattern state Blob for audienceId:" + customerId);
		}

		// Try to parse EventPatternState information for given audience
		EventPatternStateUtil.createPatternStatesForAudience(EvPatETLAudienceId.instance, 0, evPatStateBlob, new EventPatternStateParseNotification());
	}

	/**
	 * Callback class implementation, used to notify callers while parsing information about existing EventPatterns for audience ids.
	 * 
	 */
	private class EventPatternStateParseNotification implements IEventPatternStateDataParserNotification {

		/**
		 * This is callback method used to process already parsed information about EventPattern state. It is called for each parsed EventPattern state.
		 * 
		 * @param audienceId
		 *            audience id
		 * @param patternId
		 *            pattern id
		 * @param status
		 *            pattern status
		 * @param lastUpdateTime
		 *            last update time for EventPattern state
		 * @param activationTime
		 *            activation time
		 * @param numberOfEvents
		 *            number of events in this state
		 * @param initialEventCounters
		 *            initial event counters
		 * @param attrArray
		 *            attribute value array
		 */
		public boolean consume(IAudienceID audienceId, long patternId, EventPatternStatus status, long lastUpdateTime, long activationTime, byte numberOfEvents,
				short[] initialEventCounters, Map<String, Object> attrArray) {
			// Uses the task's CustomerID, not the audienceId passed in, because parsing runs
			// against the shared placeholder audience.
			EvPatStateETL patstate = new EvPatStateETL(CustomerID, patternId, status.getNumericValue(), numberOfEvents, initialEventCounters);

			// Created lazily, so evPatList stays null when the blob holds no states; callers check
			// for both null and empty.
			if (evPatList == null)
				evPatList = new LinkedList<EvPatStateETL>();

			evPatList.add(patstate);
			// Always true, so every state in the blob is consumed.
			return true;
		}
	}

}
