package com.pridaria.interact.services;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.services.jmx.MsgTypeStats;

/**
 * Interface to be implemented by a service that wants to consume messages
 */
public interface IConsumableMessageSvc {
	
	/**
	 * Initializes the service for message consumption.
	 * @param msgTypeStats		Counters for statistics.
	 */
	public void initialize(MsgTypeStats msgTypeStats) throws SystemException;
	
	/**
	 * Consume the specified message.
	 */
	public void consume(IConsumableMessage msg);
	
	/**
	 * Retrieves an implementer of IExternalLoaderService that this consumer may use
	 * for bulk loading data.
	 * @return An implementation of IExternalLoaderService.
	 */
	public IExternalLoaderService getLoaderService();
}
