/*
 * Keeps two per-audience-level counters, one for marked pattern state rows and one for marked
 * blobs, each mapping a level to an AtomicLong. A level must first be registered with initCounter;
 * until then, increment, decrement and getCount return -1 and change nothing. For example, after
 * initCounter("L"), incrementCounter("L", 5) returns 5 and decrementCounter("L", 2) returns 3.
 */
package com.pridaria.interact.patternetl.job;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**  
 *  Thread safe class for tracking the counts of different operations performed in the job. 
 */
public class JobModificationCountsTracker {

	public final ChangesCounter patStateRowsMarked = new ChangesCounter();
	public final ChangesCounter patStateBlobsMarked = new ChangesCounter();
	
	public class ChangesCounter  {
		private ConcurrentHashMap<String, AtomicLong> changeCounterMap = new ConcurrentHashMap<String, AtomicLong>();
		
		
		public void initCounter(String audienceLevel) {
			synchronized (changeCounterMap) {
				if (!changeCounterMap.containsKey(audienceLevel)) {
					changeCounterMap.putIfAbsent(audienceLevel, new AtomicLong(0));
				}
			}
			
		}
		
		public long incrementCounter(String audienceLevel, long delta) {
			if( changeCounterMap.containsKey(audienceLevel)) {
			  return changeCounterMap.get(audienceLevel).addAndGet(delta);
			}
			return -1;
		}
		
		public long decrementCounter(String audienceLevel, long delta) {
			// A zero or negative delta returns -1 and leaves the count unchanged.
			if (delta > 0 &&changeCounterMap.containsKey(audienceLevel)) {
				return changeCounterMap.get(audienceLevel).addAndGet(delta * -1);
			}
			return -1;
		}
	
		public long getCount(String audienceLevel) {
			if( changeCounterMap.containsKey(audienceLevel)) {
				return changeCounterMap.get(audienceLevel).get();
			}
			return -1;
		}
	}
}
