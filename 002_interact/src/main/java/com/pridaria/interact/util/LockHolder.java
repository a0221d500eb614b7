/*
 * Records which threads of the current runtime instance hold one lock, how often each has taken
 * it, and when the holder was created. Equality and hash depend only on the instance id captured
 * at construction, so two holders made in the same runtime instance are equal whatever their
 * threads or age. LockManager compares holders with equals, so a thread that finds an equal holder
 * already in place joins it through addHolderInfo.
 */
package com.pridaria.interact.util;

import com.pridaria.interact.runtime.InteractServletContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LockHolder implements Serializable, Cloneable {
	private static final long serialVersionUID = 4250608758567944213L;

	/**
	 * Caches the hash; zero means it has not been computed yet.
	 */
	private int hashCode = 0;
    /**
     * Set from the runtime instance id when constructed, and kept through default serialization,
     * so a holder created in another instance can be shown with that instance's id.
     */
    private final String holdingInstance = InteractServletContext.RUN_TIME_INSTANCE_ID;
    public final long creationTime;
    private final Map<Long,String> holdingThreads = new HashMap<Long,String>();
    private final Map<Long,MutableInteger> threadHoldingCounter = new HashMap<Long,MutableInteger>();

    public LockHolder() {
    	this.creationTime = System.currentTimeMillis();
    }

    /**
     * Each call by the same thread adds one to its count. A thread that locks twice reaches 2 and
     * needs two removeHolderInfo calls.
     */
    public synchronized void addHolderInfo() {
    	Thread t = Thread.currentThread();
    	Long tId = t.getId();
    	holdingThreads.put(tId, t.getName());
    	
    	MutableInteger count = threadHoldingCounter.get(tId); 
    	if (count == null) {
    		threadHoldingCounter.put(tId, new MutableInteger(1));
    	} else {
    		count.incrementAndGet();
    	}
    }

    /**
     * With a count of 2 the first call drops it to 1 and returns false, and the second drops it to
     * 0, removes the thread name and returns true. The zero count stays in the map, so a later add
     * starts again at 1. A thread with no count is treated as 0.
     */
    public synchronized boolean removeHolderInfo() {
    	boolean removed = false;
    	Thread t = Thread.currentThread();
    	Long tId = t.getId();
    	MutableInteger count = threadHoldingCounter.get(tId);
    	int stillWaiting = 0;
    	if (count != null) {
    		stillWaiting = count.decrementAndGet();
    	}
    	
    	if (stillWaiting <= 0) {
    		removed = holdingThreads.remove(tId) != null;
    	}
    	return removed;
    }

    /**
     * For a holder from this runtime instance only the thread map is shown; otherwise it is
     * prefixed with the instance id and a colon.
     */
    public final String getLockHolderInfo() {
        String holdingThreadsInfo = holdingThreads.toString();
        if(InteractServletContext.RUN_TIME_INSTANCE_ID.equals(holdingInstance)){
            return String.valueOf(holdingThreadsInfo);
        }
        return new StringBuilder(holdingInstance).append(":").append(holdingThreadsInfo).toString();
    }

    @Override
	public int hashCode() {
        if(hashCode == 0){
            final int prime = 31;
            int result = 1;
            result = prime * result + ((holdingInstance == null) ? 0 : holdingInstance.hashCode());
            hashCode = result;
        }
        return hashCode;
    }

    @Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LockHolder other = (LockHolder) obj;
        if (holdingInstance == null) {
            if (other.holdingInstance != null) {
                return false;
            }
        }
        else if (!holdingInstance.equals(other.holdingInstance)) {
            return false;
        }
        return true;
    }

    @Override
	public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the copy shares both thread maps with the
        // original.
        return super.clone();
    }

    @Override
	public String toString() {
        // The identity hash tells apart holders that are equal because they share one instance id.
        return new StringBuilder("Lock Holder [").append(holdingThreads).append("@").append(holdingInstance).append(" (").append(System.identityHashCode(this)).append(")]").toString();
    }
}
