package com.pridaria.interact.constraints;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IConstraintDAO;

/*
 *    maintains use of each constraint,  when to allocate from db and how much etc..
 *    
 *    added a special counter for interval.. to keep track of distributions in intervals rather than what had 
 *    happened uptill now.
 */
public class ConstraintState {

	private volatile boolean locked = false;
	private int currentCount = 0;

	private int numberOfAvailableOffersLeftForThisInstance = 0;
	private int intervalOfLastCount =0; //this is an id in prep of distribution intervals 0 is the defaulted value
	private int currentCountForInterval = 0; //0 means we can distribute freely from second 0, no preset/fixup.. etc..

	private Object MUTEX = new Object();

	private long icID;
	private long constraintID;	
	
	public ConstraintState(final long constraintID) {
		this.constraintID = constraintID;
	}
	
	public boolean isLocked() {
		return this.locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getCurrentCount() {
		return currentCount;
	}

	public void setCurrentCount(int currentCount) {
		this.currentCount = currentCount;
	}

	public int getNumberOfAvailableOffersLeftForThisInstance() {
		return numberOfAvailableOffersLeftForThisInstance;
	}

	public void setNumberOfAvailableOffersLeftForThisInstance(
			int currentCountSinceLastDBUpdate) {
		this.numberOfAvailableOffersLeftForThisInstance = currentCountSinceLastDBUpdate;
	}

	public int getIntervalOfLastCount() {
		return intervalOfLastCount;
	}

	public void setIntervalOfLastCount(int intervalOfLastCount) {
		this.intervalOfLastCount = intervalOfLastCount;
	}

	public int getCurrentCountForInterval() {
		return currentCountForInterval;
	}

	public void setCurrentCountForInterval(int currentCountForInterval) {
		this.currentCountForInterval = currentCountForInterval;
	}
	
	
	// update the in memory counts
	public void updateStateByOfferCancelation(){
		
		numberOfAvailableOffersLeftForThisInstance = numberOfAvailableOffersLeftForThisInstance + 1;
		currentCountForInterval = currentCountForInterval -1;
		
	}
	
	
	// update the in memory counts
	public void updateStateByOneOffer(int currentInterval){
		
		numberOfAvailableOffersLeftForThisInstance = numberOfAvailableOffersLeftForThisInstance -1;
		
			if (intervalOfLastCount != currentInterval) {
				currentCountForInterval = 1; //first offer of a new interval
				intervalOfLastCount = currentInterval;
			} else {
				currentCountForInterval++;
			}
		
	}
	

	
	
	//update the allocations from DB
	public void fetchBlockOfOffersFromDB(DataSourceConfig dataSrcConfig, 
			IConstraintDAO constraintDAO,
			DepConstraint constraint,
			int updateRetries, int allocationSize)
	throws SystemException{
		
		constraintDAO.allocateOffers(dataSrcConfig, constraint, this, allocationSize, updateRetries);
		
	}
	
	
	public void releaseBlockOfOffersFromDB(DataSourceConfig dataSrcConfig, 
			IConstraintDAO constraintDAO,
			DepConstraint constraint,
			int updateRetries, int deallocationSize)
	throws SystemException{
		
		constraintDAO.deallocateOffers(dataSrcConfig, constraint, this, deallocationSize, updateRetries);
		
	}
	
	
	//currently locking is very simplistic. 
	public void lock() {
		synchronized(MUTEX) {
			if (this.locked) {
				do {
					try {
						MUTEX.wait();
					} catch (InterruptedException ie) {
						; //ignore.. keep waiting.
					}
				} while (this.locked);
			}
			this.locked = true;
		}
	}
	
	public void unlock() {
		synchronized(MUTEX) {
			this.locked = false;
			// notify wakes one waiter, which rechecks locked in the loop before taking the lock.
			MUTEX.notify();
		}
	}
	
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("ConstraintState:").append(super.toString()).append("{");
		sb.append(" ").append("locked:").append(this.locked);
		sb.append(", ").append("currentCount:").append(this.currentCount);
		sb.append(", ").append("numberOfAvailableOffersLeftForThisInstance:").append(this.numberOfAvailableOffersLeftForThisInstance);
		sb.append(", ").append("intervalOfLastCount:").append(this.intervalOfLastCount);
		sb.append(", ").append("currentCountForInterval:").append(this.currentCountForInterval);
		sb.append(", ").append("constraintID:").append(this.constraintID);
		sb.append(", ").append("icID:").append(this.icID);

		sb.append("}");
		
		return sb.toString();
	}

	public long getIcID() {
		return icID;
	}

	public void setIcID(long icID) {
		this.icID = icID;
	}

	public long getConstraintID() {
		return constraintID;
	}
	

}
