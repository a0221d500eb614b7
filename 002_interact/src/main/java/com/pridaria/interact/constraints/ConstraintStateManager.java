package com.pridaria.interact.constraints;

import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfigWithLoader;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IConstraintDAO;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Central Singleton class for interface with ConstraintState, and ConstraintStateDAO. All internal callers to this class should use
 * getInstance().
 * 
 * To UnitTest this class, the initializeUnitTestMode should be used, and DAO should be mocked allowing to simulate various DB responses
 * without actual DB.
 * 
 */
public class ConstraintStateManager
{
	/** logger for this */
	private static InteractLogger _logger = InteractLogger.getLogger(ConstraintStateManager.class);
	/**
	 * When set, getInstance returns this object and never creates or touches the singleton.
	 */
	private static ConstraintStateManager _testImpl = null;
	private static volatile ConstraintStateManager _manager = null;
	private static Object MUTEX = new Object();

	/** hash map keyed off constraintID */
	private Map<Long, ConstraintState> _constraintStateMap = new HashMap<Long, ConstraintState>();

	/**
	 * Stays null until initialize runs; every DB path through this manager needs initialize called
	 * first.
	 */
	private IConstraintDAO _constraintDAO = null;

	private DataSourceConfig _dsc = null;
	private int _updateRetries;

	/**
	 * Protected so that a test implementation can inherit from this class.
	 */
	protected ConstraintStateManager()
	{
	}

	/**
	 * Gets the single instance of ConstraintStateManager for use in interacting with ConstraintState, and for DB access via
	 * ConstraintStateDAO. If unit testing and added implementation via initializeUnitTestMode it will be returned instead
	 * 
	 * @return manager for interface with ConstraintState, and ConstraintStateDAO.
	 */
	public static ConstraintStateManager getInstance()
	{
		if (_testImpl != null)
			return _testImpl;

		// this requires double checked locking to prevent syncing more than once
		if (_manager == null)
		{
			// The outer null check skips locking once the instance exists; this inner check stops
			// two threads that both saw null from each building a manager.
			synchronized (MUTEX)
			{
				if (_manager == null) // do it again
				{
					_manager = new ConstraintStateManager();
				}
			}
		}
		return _manager;
	}

	/**
	 * Must run before getConstraintState or any DB helper, since it sets the data source and DAO
	 * they pass on; the retry count is fixed at 50 here.
	 */
	public void initialize()
	{
		DataSourceConfigWithLoader dswl = ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
		_dsc = new DataSourceConfig(dswl.getJndiName(),"",dswl.getSchema(),dswl.getType(),dswl.getConnectionRetryPeriod(),dswl.getConnectionRetryDelay(),"");
		_constraintDAO = DAOFactory.getConstraintDAO();
		_constraintDAO.initialize();

		_updateRetries = 50;
	}

	public void unInitialize()
	{
		// Nothing was fetched, so there are no held offers to give back and the lock is skipped.
		if (_constraintStateMap.isEmpty())
			return;

		// Holds this instance's lock while walking the map; getConstraintState takes the same lock,
		// so it cannot add to the map during the iteration.
		synchronized (this)
		{
			// give back offers still held by this instance
			for (Iterator<ConstraintState> i = _constraintStateMap.values().iterator(); i.hasNext();)
			{
				ConstraintState constState = i.next();
				if (constState == null)
					continue;
				// Only states still holding offers this instance took from the DB are released;
				// zero or negative means nothing to return.
				if (constState.getNumberOfAvailableOffersLeftForThisInstance() <= 0)
					continue;

				// A constraint whose channel or definition is no longer in the deployment cache is
				// skipped, and its held offers are not released.
				DepInteractChannel depChannel = DeploymentCacheManager.getInstance().getInteractiveChannel(constState.getIcID());
				if (depChannel == null)
					continue;

				DepConstraint depConstraint = depChannel.getConstraintById(constState.getConstraintID());
				if (depConstraint == null)
					continue;
				releaseUnusedOffers(depConstraint, constState);
			}
		}
	}

	/**
	 * This method sets up the ConstraintStateManager for Testing, injecting the ConstraintStateManager. After its called, getInstance will
	 * return the object passed in here instead of the singleton instance.
	 * 
	 * @param testImpl
	 *            - Fake (Mock) implementation object to return. overrides Singleton nature of this object.
	 */
	public static void initializeUnitTestMode(ConstraintStateManager testImpl)
	{
		_testImpl = testImpl;
	}

	/**
	 * Synchronized on this instance, so only one thread creates a state and fetches a block for a
	 * missing id while the others wait and then find it in the map.
	 */
	public synchronized ConstraintState getConstraintState(DepConstraint constraint)
	{
		// is it in memory already ...if so return
		ConstraintState constraintState = _constraintStateMap.get(constraint.getId()); // hit db if no
		if (constraintState != null)
			return constraintState;

		// The state goes into the map before the DB fetch, so a failed fetch still leaves a cached
		// state, set to zero offers, that later calls return without hitting the DB.
		ConstraintState newConstraintState = new ConstraintState(constraint.getId());
		newConstraintState.setIcID(constraint.getInteractChannel().getId());

		// add to _constraintStateMap
		_constraintStateMap.put(constraint.getId(), newConstraintState);
		// this newly created or recreated older state
		// it could have had leftover offers on it from another instance
		updateStateFromDB(constraint, newConstraintState);
		return newConstraintState;
	}

	private void releaseUnusedOffers(DepConstraint constraint, ConstraintState constraintState)
	{
		// On any failure the local count is forced to 0, so this instance stops handing out offers
		// it may no longer hold.
		try
		{
			// release count won't exceed what is left
			constraintState.releaseBlockOfOffersFromDB(_dsc, _constraintDAO, constraint, _updateRetries, constraintState
					.getNumberOfAvailableOffersLeftForThisInstance());
		}
		catch (Exception e)
		{
			_logger.error("while trying to release unused offers in constraintstate in db:" + constraint, e);
			// this means we are basically out of offers, so set back to 0
			constraintState.setNumberOfAvailableOffersLeftForThisInstance(0);
		}
	}

	/**
	 * A failure never propagates; it is logged and the state is left with zero offers. DB time is
	 * recorded in the finally block even when the fetch throws.
	 */
	public void updateStateFromDB(DepConstraint constraint, ConstraintState constraintState)
	{
		long start = System.currentTimeMillis();
		try
		{
			// The block size is read on every call, so a changed setting applies to the next
			// fetch.
			int allocationSize = ConfigurationManager.getInstance().getConstraintsBean().getMaxOfferAllocationInMemoryPerInstance();
			constraintState.fetchBlockOfOffersFromDB(_dsc, _constraintDAO, constraint, _updateRetries, allocationSize);

		}
		catch (Exception e)
		{
			_logger.error("while trying to update constraintstate in db:" + constraint, e);
			// this means we are basically out of offers, so set back to 0
			constraintState.setNumberOfAvailableOffersLeftForThisInstance(0);
		}
		finally
		{
			// monitoring stuff
			StatsManager.getInstance().logOnlyDBExecutionTime(System.currentTimeMillis() - start);
		}
	}

	public void purgeUnwantedStuffFromDB(Set<Long> currentConstraintIDs, long icid, Date icDeploymentTime)
	{
		_constraintDAO.purgeUnwantedStuffFromDB(_dsc, currentConstraintIDs, icid, icDeploymentTime);
	}

	// Needed for testability, don't use
	protected int getCurrentOfferCount(long constraintID)
	{
		return _constraintDAO.getCurrentOfferCount(_dsc, constraintID);
	}

	/**
	 * Needed for testability, don't use , deletes all rows in state table
	 */
	protected void cleanupStateTable()
	{
		_constraintDAO.cleanupStateTable(_dsc);
	}

	/**
	 * Needed for testability, don't use, verifies row exists for constraintId
	 * 
	 * @param constraintId
	 *            - Unique constraintId
	 * @return true if exists, false otherwise
	 */
	protected boolean verifyConstraintExistInStateTable(long constraintId)
	{
		return _constraintDAO.verifyConstraintExistInStateTable(_dsc, constraintId);
	}

	/**
	 * Returns the live map view, not a copy; changes to the map show through it.
	 */
	protected Collection<ConstraintState> getConstraintStates()
	{
		return _constraintStateMap.values();
	}

	/**
	 * Needed for testability, don't use, removes constraintState from memory
	 * 
	 * @param constraintID
	 *            unique constraintID to remove
	 */
	protected void removeConstraintStateFromMemory(long constraintID)
	{
		_constraintStateMap.remove(constraintID);
	}

	/**
	 * Needed for testability, don't use, removes all constraintStates from memory
	 */
	protected void clearConstraintStatesInMemory()
	{
		_constraintStateMap.clear();
	}
}
