package com.pridaria.interact.constraints;

import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConstraintManager
{
	private static InteractLogger _logger = InteractLogger.getLogger(ConstraintManager.class);
	private static ConstraintManager _testImpl = null;	
	private static volatile ConstraintManager _manager = null;
	private static Object MUTEX = new Object();
	private Thread _backgroundHouseKeeperThread = null;
	
	protected ConstraintManager()
	{
		// prevent other classes from creating instance.		
	}
	
	public static ConstraintManager getInstance()
	{
		if(_testImpl != null)
		{
			return _testImpl;
		}
		
		if (_manager == null)
		{
			synchronized(MUTEX)
			{
				if (_manager == null)
				{
					_manager = new ConstraintManager();
				}
			}
		}
		
		return _manager;
	}
	
	public static void initializeUnitTestMode(ConstraintManager testImpl)
	{
		_testImpl = testImpl;
	}
	
	/**
	 * Constraint state must be initialized before stats are registered; the house keeper thread is
	 * started only once, even if initialize is called again.
	 */
	public synchronized void initialize() throws MonitoringException
	{

		// order is important to set up..
		ConstraintStateManager.getInstance().initialize();
		StatsManager.getInstance().initialize();
		
		
		// once initialized time to start house keeper for cleanup..
		if (_backgroundHouseKeeperThread == null) {
			
			HouseKeeper hk = new HouseKeeper();
			
			//convert days to millis and store.
			int constraintCleanupIntervalInDays = ConfigurationManager.getInstance()
																					.getConstraintsBean()
																					.getConstraintCleanupIntervalInDays();
			// The 24L makes the product long so large day counts do not overflow int; e.g. 7 days
			// gives 7*24*60*60*1000 = 604800000 ms. Zero or negative days leaves the house keeper
			// disabled.
			hk.setSleepInterval( constraintCleanupIntervalInDays * 24L * 60 * 60 * 1000 ) ;
			hk.setConstraintManager(this);
			
			// The thread is a daemon, and HouseKeeper.run repeats one purge and one sleep, so
			// cleanup happens once per interval.
			_backgroundHouseKeeperThread = new Thread(hk, HouseKeeper.class.getName());
			_backgroundHouseKeeperThread.setDaemon(true);
			_backgroundHouseKeeperThread.start();
			
		}
	
		
	}	
	
	public void initializeDeployment(final DeploymentCache deploymentCache)
	{
		//code to synchronize inmemory state with changes that may have occurred due to a 
		//re-deploy of the ic with changes such as constraint deletion, etc..
		_logger.debug("Calling ConstraintManager.initializeDeployment ...");
		
		// Constraints Cleanup in memory..   memory constraintstate map may have constraintstates 
		//not needed anymore. This may happen due to re-deploy of IC in a runtime environment..
	
		Iterator<ConstraintState>  constraintStateIter = ConstraintStateManager.getInstance().
														getConstraintStates().iterator();
		while (constraintStateIter.hasNext()){
			ConstraintState constraintState = constraintStateIter.next();
			
			//ensure they match the deploymentCache that we are initializing..
			if (deploymentCache.getIC().getId() == constraintState.getIcID()){
				DepConstraint constraint = deploymentCache.getConstraint(
										constraintState.getConstraintID());
				
				if (constraint == null){
					//not needed anymore..remove from memory map only
					_logger.debug("Removing constraintState from memory only:" + constraintState);
					// Removes from memory only; database rows for deleted constraints are purged
					// later by purgeUnwantedStuff.
					ConstraintStateManager.getInstance().removeConstraintStateFromMemory(constraintState.getConstraintID());
				}
			}
		}
		
		//the DB is left as it is here; DB cleanup is done by the house keeper.
		_logger.debug("Calling ConstraintManager.initializeDeployment completed");
		
	}
	
	
	// cancel the  offer request
	public void cancelOfferRequest(final DeploymentCache deploymentCache, final IOffer offer)
	{
		// Gives back one slot per constraint without taking the constraint lock.
		for (long constraintID : offer.getConstraintIDs())
		{
			DepConstraint constraint = deploymentCache.getConstraint(constraintID);
			ConstraintState constraintState = ConstraintStateManager.getInstance().getConstraintState(constraint);
			constraintState.updateStateByOfferCancelation();
		}
		
		
	}
	
	
	/**
	 * Returns true when the offer may be given. Every constraint lock taken is held from the
	 * checks through the count updates, so the check and the decrement act as one step per offer.
	 */
	public boolean requestOffer(final DeploymentCache deploymentCache, final ITreatment treatment)
	{
		
		IOffer offer = deploymentCache.getDepOffer(treatment.getOffer().getOfferCode());
		
		if (_logger.isDebugEnabled())
		{
			_logger.debug("requestOffer:  Processing treatment with offer code " + treatment.getOffer().getOfferCode());
		}		
		
		// have we checked and found we cant offer the offer based on some previous check during this session.
		// marked ineligible? if so, bail.
		
		if (offer.getOfferMarkedAsIneligible() > 0) {
			logDebug(offer, null, null, "offer has previously been marked as ineligible");
			return false;
		}
		
		
		if (offer.getConstraintIDs() == null || offer.getConstraintIDs().isEmpty())
		{
			logDebug(offer, null, null, "offer has no associated constraints");
			// An offer with no constraints is always allowed and takes no locks.
			return true;
		}
		else
		{
			
			long start = System.currentTimeMillis();
			try
			{
				//check all the constraints to see if the current offer can be offer to the customer.  If it can be offered, then inform the ConstraintManager that the current offer is to be offered to the customer.
				Date now = new Date();
			
				
				int numberOfConstraintsWeLocked = 0;
				boolean passedAllTests = true;
				boolean temporarilyRestrict = false;
				//cache of the distribution intervals already calculated.
				Map<Integer,Integer> calculatedIntervals = new HashMap<Integer,Integer>();
				
				long timeToGetLock = 0l;
				long timeHoldLock = 0l;
				
				
				try {
				// load all constraints associated with the offer
				for (long constraintID : offer.getConstraintIDs())
				{
					DepConstraint constraint = deploymentCache.getConstraint(constraintID);

					if (_logger.isDebugEnabled())
					{
						_logger.debug("requestOffer:  Processing ConstraintID = " + constraintID + ",  DepConstraint = " + constraint.toString());
					}
					
					//	verify time range
					
					if (constraint.getEndTime() != null && constraint.getEndTime().before(now)) {
				
						logDebug(offer, constraint, null,"offer constraint has reached end time");
						passedAllTests = false;
						break;
					}
					
					if (constraint.getStartTime() != null && constraint.getStartTime().after(now)) {
						
						logDebug(offer, constraint, null,"offer constraint has not started");
						
						//just  skip the current round - but assume next time.. the coming start time
						//will hit..
						temporarilyRestrict = true;
						passedAllTests = false;
						break;
					}
					
					
					
					Integer currentInterval =  calculatedIntervals.get(constraint.getDistInterval());
					
					// Constraints sharing a distribution interval reuse one computed interval
					// number, so they all count against the same interval within this request.
					if (currentInterval == null) {
						
						//calculate it only the first time a distribution interval is seen, 
						//later constraints using the same interval reuse it..
						
						Date referenceDate = constraint.getStartTime();
						
						if (referenceDate == null) {
							// With no start time the constraint's last update date anchors the
							// interval numbering.
							referenceDate = constraint.getUpdateDate(); //yeah, this is lastupdatedate of the given constraint
						}
						currentInterval = DistributionIntervals.calculateInterval(constraint.getDistInterval(), referenceDate, now);
						calculatedIntervals.put(constraint.getDistInterval(), currentInterval);
						
					}
					
					ConstraintState constraintState = ConstraintStateManager.getInstance().getConstraintState(constraint);
					long ts1 = System.currentTimeMillis();
					constraintState.lock();
					
					long ts2 = System.currentTimeMillis();
					timeToGetLock +=  (ts2-ts1);
					// timeHoldLock subtracts each acquire time here and adds a release time in the
					// unlock loop, so the sum is total time each lock was held; e.g. locked at 100
					// and 105, released at 110 and 112 gives -205 + 222 = 17 ms.
					timeHoldLock -= ts2;
					
						// Counted right after lock() so the release loop, which walks the
						// constraint IDs by index, unlocks exactly the constraints locked so far,
						// in reverse order.
						numberOfConstraintsWeLocked++;
						
				
						
						if (_logger.isDebugEnabled())
						{
							_logger.debug("requestOffer:  Offer Code " + treatment.getOffer().getOfferCode() + ",  NumberOfAvailableOffersLeftForThisInstance = " + constraintState.getNumberOfAvailableOffersLeftForThisInstance());
						}							
						
						
					// are we up to or over max offers that we need to be distrubing ??	
				    //  verify max level count.. this can be considered the test for max of constraint..
						
						if (constraintState.getNumberOfAvailableOffersLeftForThisInstance() > 0 &&
							constraintState.getCurrentCount() -  constraintState.getNumberOfAvailableOffersLeftForThisInstance() >= 
							(constraint.getMaxOffers() == null ? Integer.MAX_VALUE : constraint.getMaxOffers().intValue())) {

							//max must have changed to some lesser value, so nothing is left for this instance
							constraintState.setNumberOfAvailableOffersLeftForThisInstance(0);
							
							logDebug(offer, constraint, constraintState,"offer constraint has reached max offers - max offers must have changed recently to something lower than last known max");
							passedAllTests = false;
							break; //no point in moving forward since in memory count has reached max.
						}
						
						if (constraintState.getNumberOfAvailableOffersLeftForThisInstance() <= 0) {
							if (constraintState.getCurrentCount() >=  (constraint.getMaxOffers() == null ? Integer.MAX_VALUE : constraint.getMaxOffers().intValue())) {

								logDebug(offer, constraint, constraintState,"offer constraint has reached max offers");
								passedAllTests = false;
								break; //no point in moving forward since in memory count has reached max.
							}
							
							//get a block from DB
							ConstraintStateManager.getInstance().updateStateFromDB(constraint, constraintState);
							
							//now for the in-memory set of offers see if we have exceeded max..
							if (constraintState.getNumberOfAvailableOffersLeftForThisInstance() <= 0) {
								//still not enough in memory to support this..  we are plum with max.
								logDebug(offer, constraint, constraintState,"offer constraint has reached max offers");
								passedAllTests = false;
								break; //no point in moving forward since in memory count has reached max.
							}
						}
						
				
						// testing for maxPerInterval
					
					if (DistributionIntervals.hasIntervalChanged(constraint.getDistInterval(), currentInterval, constraintState.getIntervalOfLastCount())){
						
						//dont do anything special here.. for this constraint..the interval count
						//is reset when the state is updated for the offer.
						
					} else if (constraint.getMaxPerInterval() != null){
						
						// if we are already past the max per interval - then block it. if not allow it
						if (( constraintState.getCurrentCountForInterval() + 1 ) > adjustMaxPerInterval(constraint.getMaxPerInterval())) {

							logDebug(offer, constraint, constraintState,"offer constraint has reached max for current interval");
							// Interval limits clear when the interval rolls over, so this failure
							// does not mark the offer ineligible.
							temporarilyRestrict = true;
							passedAllTests = false;
							break; //no point in moving forward since in memory count has reached max.
						}
					}
				} // for loop - enumerating on offer and their constraints
				
				
			
				
				//update all the related constraints data, count on all relevant constraints and related interval value.
				
				if (passedAllTests){
					
					for (long constraintID : offer.getConstraintIDs())
					{
						DepConstraint constraint = deploymentCache.getConstraint(constraintID);
						ConstraintState constraintState = ConstraintStateManager.getInstance().getConstraintState(constraint);
					
						//update the in memory count, and interval count (both number and on which intervalno it was updated)
						//remember we are still holding the lock..
						constraintState.updateStateByOneOffer(calculatedIntervals.get(constraint.getDistInterval()).intValue());
						
					}
				} else {
					//dont allow to test later.. 
					if (!temporarilyRestrict){
						// Only permanent failures (end time reached, max offers reached) mark the
						// offer ineligible.
						offer.setOfferMarkedAsIneligible(1);
					}
				}
				
				} finally {
				//release all the locks..
				
				//iterate all the locked constraints and release..
				for (int x=numberOfConstraintsWeLocked-1; x >= 0; x--) {
					
					// Index x matches the lock order because the first loop locks constraints in
					// getConstraintIDs() order and breaks right after the last one locked.
					DepConstraint lockedConstraint = deploymentCache.getConstraint(offer.getConstraintIDs().get(x));
					
					ConstraintState constraintState = ConstraintStateManager.getInstance().getConstraintState(lockedConstraint);
					constraintState.unlock();
					
					timeHoldLock += System.currentTimeMillis();
				}
				}
				
				
				//record our lock times so far..
				APIDetailStatsBean.getInstance().logMetrics("constraintMgr-holdLock", MonitoringStatElementType.CounterExecTimeAndSize, timeHoldLock, numberOfConstraintsWeLocked);
				APIDetailStatsBean.getInstance().logMetrics("constraintMgr-getLock", MonitoringStatElementType.CounterExecTimeAndSize, timeToGetLock, numberOfConstraintsWeLocked);
				
				if (passedAllTests) {  
					return true;
				}
				return false;
				
			}//end try
			finally
			{
				StatsManager.getInstance().logOverallConstraintExecution(System.currentTimeMillis() - start);
				
			}
			
		}
	}
	


	
	/**
	 * 
	 * Calculates how many offers for this interval we are allowed to use, by applying the
	 * configured per instance factor (a percentage) to the max per interval.
	 * 
	 * @param maxPerInterval
	 * @return
	 */

	protected int adjustMaxPerInterval(int maxPerInterval){
		//  for now use a factor of 100 - for no reduction, and 80 for a 20 percent reduction.
		
		 int adjustedMax = 0;
		 float factor =ConfigurationManager
							.getInstance().getConstraintsBean()
							.getMaxDistributionPerIntervalPerInstanceFactor()/(float)100;
		 
		 adjustedMax = (int)(factor * maxPerInterval);  //post factoring.
		 
		 if (_logger.isDebugEnabled()){
			 _logger.debug("MaxPerInterval = "
					 			+ factor
					 			+ " "
					 			+ "x"
					 			+ " "
					 			+ maxPerInterval
					 			+ " "
					 			+ "="
					 			+ " " 
					 			+ adjustedMax);
			 
			
		 }
		
		return adjustedMax;
	}

	protected int getCurrentOfferCount(long constraintID) {
		
		return ConstraintStateManager.getInstance().getCurrentOfferCount(constraintID);
			
	}
	
	protected void cleanupStateTable() {
		
		ConstraintStateManager.getInstance().cleanupStateTable();
		
	}
	
	protected boolean verifyConstraintExistInStateTable(long constraintId) {
		
		return ConstraintStateManager.getInstance().verifyConstraintExistInStateTable(constraintId);
	}
	
	protected void logDebug(final IOffer offer, final DepConstraint constraint, final ConstraintState constraintState, final String message) {
		
		// Returns early so the message is not built when debug is off.
		if (! _logger.isDebugEnabled()) {
			return;
		} 
		
		//contruct message buiding up with all the details.
		//similar to toString routine.
		
		StringBuilder sb = new StringBuilder();
		sb.append(message);
		
		if (offer != null) {
			sb.append(":").append("Offer=").append(offer.getOfferName()).append(",").append("id=").append(offer.getOfferId());
		}
		
		if (constraint != null) {
			sb.append(":");
			sb.append("constraint=").append(constraint.getName()).append(",").append("id=").append(constraint.getId()).append(",").append("maxOffers=").append(constraint.getMaxOffers());
			sb.append(",").append("start=").append(constraint.getStartTime()).append(",").append("end=").append(constraint.getEndTime());
			sb.append(",").append("maxPerInterval=").append(constraint.getMaxPerInterval());
		}
		
		if (constraintState != null) {
			sb.append(":");
			sb.append("constraintState=").append(constraintState);
		}
		
		_logger.debug(sb.toString());
		
	}
	
	/**
	 * Runs once per loaded IC, passing its constraint IDs and deployment time so the DB purge can
	 * tell current rows from stale ones.
	 */
	protected void purgeUnwantedStuff()
	{
		_logger.info("Calling purgeUnwantedStuff...");
		
		Set<Long> icIDs = DeploymentCacheManager.getInstance().getICIds();
		
		for (Long icID : icIDs){
			
			DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(icID);
			
			ConstraintStateManager.getInstance().purgeUnwantedStuffFromDB(deploymentCache.getConstraintIDs(), icID, 
					deploymentCache.getTimeOfDeployment());
		}
			
		
		
		_logger.info("Calling purgeUnwantedStuff completed");
	}
	
	
	public class HouseKeeper implements Runnable {

		private ConstraintManager constraintManager;
		private long sleepInterval;  //milliseconds...
		
		@Override
		public void run() {
			
			// A sleepInterval below 1 ms, from a zero or negative day count, turns the house
			// keeper off.
			if (this.sleepInterval < 1) {
				//we are explicitly told not to cleanup..
				_logger.info("HouseKeeper process for constraints not enabled since sleepInterval < 1:" + this.sleepInterval);
				return;
			}
			
			_logger.info("HouseKeeper process for constraints enabled with sleepInterval:" + this.sleepInterval);
			
			while (true) {
			//do the cleanup of orphined stuff...
			try {
				
				//call the constraintManager house keeping.
				this.constraintManager.purgeUnwantedStuff();
				
			} catch (Exception e) {
				_logger.error("While running HouseKeeper for constraints", e);
			}
			
			//sleep for the specified interval.
			try {
				
				_logger.info("HouseKeeper sleeping for :" + sleepInterval);
				Thread.sleep(this.sleepInterval);
				
			} catch (Exception e) {
				_logger.error("While running HouseKeeper for constraints", e);
			}		
			}
		}

		public ConstraintManager getConstraintManager() {
			return constraintManager;
		}

		public void setConstraintManager(ConstraintManager constraintManager) {
			this.constraintManager = constraintManager;
		}

		public long getSleepInterval() {
			return sleepInterval;
		}

		public void setSleepInterval(long sleepInterval) {
			this.sleepInterval = sleepInterval;
		}
		
		
	}

}
