/*
 * Turns one customer's serialized event pattern state blob into PatStateData rows, held in
 * evPatList for a subclass to write. Initialize stores the customer ID and, unless it is -1,
 * passes the blob to EventPatternStateUtil. It also passes a private callback that appends one row
 * for each pattern state it is given. Initialize must therefore run before a subclass's call()
 * reads the list.
 */
package com.pridaria.interact.patternetl.loader;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateUtil;
import com.pridaria.interact.eventhandler.eventpatterns.state.IEventPatternStateDataParserNotification;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.datamodel.PatStateAudienceId;
import com.pridaria.interact.patternetl.datamodel.PatStateData;
import com.pridaria.interact.patternetl.exception.MigrationDataException;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class AbstractEvPatETLDataLoaderTask implements Callable<Void> {

	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

	/**
	 * evPatList has list of PatState data from one row of AudienceTable.
	 */
	protected List<PatStateData> evPatList = null;
	/**
	 * Set by Initialize. A value of -1 skips parsing, and EvPatETLExternalDataLoaderTask reads it
	 * as the signal to close the last batch.
	 */
	protected long CustomerID;

	public boolean Initialize(long CustomerID, byte[] evPatStateBlob) {
		try {

			this.CustomerID = CustomerID;
			if (CustomerID != -1)
				processEvPatStateBlob(CustomerID, evPatStateBlob);

		} catch (IOException ioException) {
			// Failures are logged, not rethrown, so the caller sees them only through the boolean
			// result.
			logger.error("Error in Processing Event Pattern State blob for customerId: " + CustomerID, ioException);
		} catch (MigrationDataException mde) {
			logger.error("Error in Processing Event Pattern State blob for customerId: " + CustomerID, mde);
		} catch (SQLException sqlException) {
			logger.error("Error in Processing Event Pattern State blob for customerId: " + CustomerID, sqlException);
		}

		// True only when evPatList holds at least one row.
		return (evPatList != null && !evPatList.isEmpty());
	}

	protected void processEvPatStateBlob(long CustomerID, byte[] evPatStateBlob) throws IOException, MigrationDataException,
			SQLException {
		if (logger.isDebugEnabled())
			logger.debug("Desrializing EventPattern state Blob for audienceId:" + CustomerID);

		EventPatternStateUtil.createPatternStatesForAudience(PatStateAudienceId.instance, 0, evPatStateBlob,
				new EventPatternStateParseNotification());
	}

	// Implementation of IEventPatternStateDataParserNotification
	private class EventPatternStateParseNotification implements IEventPatternStateDataParserNotification {

		@Override
		public boolean consume(IAudienceID audienceId, long patternId, EventPatternStatus status, long lastUpdateTime,
				long activationTime, byte numberOfEvents, short[] eventCounters, Map<String, Object> eventParameters) {
			// A missing status is stored as CONDITION_NOT_MET so that getNumericValue() below has
			// a value.
			if (status == null) {
				status = EventPatternStatus.CONDITION_NOT_MET;
			}

			// Only the audience level is taken from the callback's audience ID; the row's customer
			// ID comes from the CustomerID field.
			PatStateData patstate = new PatStateData(audienceId.getAudienceLevel(), Long.toString(CustomerID), patternId,
					status.getNumericValue(), numberOfEvents, eventCounters, lastUpdateTime, activationTime);

			// The list is created on the first row, so a blob with no states leaves it null, which
			// Initialize and writeEvPatState both treat as nothing to do.
			if (evPatList == null) {
				evPatList = new LinkedList<PatStateData>();
			}

			evPatList.add(patstate);

			return true;
		}
	}
}
