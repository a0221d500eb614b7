/*
 * Exposes default-offer load duration and call count, plus reset and poll-period update.
 */
package com.pridaria.interact.runtime.monitoring;

public interface DefaultOffersStatsMBean {

	long getLoadDefaultOffersDuration();
	long getDefaultOffersCalls();
	void reset();
	void updatePollPeriod(long pollPeriod);
	
}
