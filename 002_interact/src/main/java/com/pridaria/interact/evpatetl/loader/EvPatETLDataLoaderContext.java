package com.pridaria.interact.evpatetl.loader;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;

import java.sql.SQLException;

/**
 * Common parent class for all loader contexts
 * 
 */
public abstract class EvPatETLDataLoaderContext {
	/** A unique Id for an EventPatternState. Simple integer id counter for external loader context. */
	private int eventPatStateCounter = 0;


	/** Migration confirguration object. */
	public final EvPatETLJobSetting conf;

	/**
	 * Constructor
	 * 
	 * @param conf
	 */
	public EvPatETLDataLoaderContext(EvPatETLJobSetting conf) {
		this.conf = conf;
	}

	/**
	 * Returns a unique Id for an EventPatternState. Simple increment integer id counter.
	 * 
	 * @return a unique Id for an EventPatternState
	 */
	public int getNextEventPatternStateId() {
		// Pre-increment, so ids start at 1; the counter is unsynchronized, so concurrent callers
		// need outside coordination for ids to stay unique.
		return ++eventPatStateCounter;
	}

	abstract public void initialize() throws SQLException, SystemException;

	abstract public void cleanup() throws SQLException, SystemException;
}
