package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Map;

/**
 * Lets a caller receive each pattern state as it is parsed. Returning false asks the parser to
 * stop.
 */
public interface IEventPatternStateDataParserNotification {

	/**
	 * 
	 * @param oid
	 *            audience ID corresponding to the raw data
	 * @param updateTime
	 *            update time corresponding to the raw data
	 * @param status
	 *            status of the pattern
	 * @param activationDate
	 *            timestamp epoch value when pattern is activated. If this
	 *            pattern has not been active, the {@code activationDate} has to
	 *            be negative.
	 * @param lastUpdateDate
	 *            timestamp epoch value when pattern is last updated
	 * @param numberOfEvents
	 * @param attributes
	 *            attributes stored in the object. Can be null.
	 * @return {@code true} if data is consumed. {@code false} if consuming is to
	 *         be stopped.
	 */
	public boolean consume(IAudienceID oid, long updateTime, EventPatternStatus status,
			long activationDate, long lastUpdateDate,
			byte numberOfEvents, short[] initialEventCounters, Map<String, Object> attributes);
}
