/*
 * Base for loader contexts: subclasses supply initialize and cleanup, while this class hands out
 * pattern state instance IDs.
 */
package com.pridaria.interact.patternetl.loader;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;

import java.sql.SQLException;

public abstract class EvPatETLDataLoaderContext {

	private int eventPatStateCounter = 0;

	public EvPatETLDataLoaderContext() {
		super();
	}

	/**
	 * Pre-increment makes IDs start at 1 and rise by one per call, counted separately for each
	 * context instance.
	 */
	public int getNextEventPatternStateId() {
		return ++eventPatStateCounter;
	}

	public abstract void initialize() throws SQLException, SystemException, MigrationDAOException;

	public abstract void cleanup() throws SQLException, SystemException;

}
