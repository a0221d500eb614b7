package com.pridaria.interact.htmi;

import java.util.HashMap;

public class PerformanceThreadTimeStampList {
	private final static long nanosPerSec = 1000000000;
	private final static long nanosPerMilli = 1000000;
	private final static long nanosPerMicro = 1000;
	
	public static int maximumTimestampIndexEverReached = 0;
	public static boolean bUseMillisecondTimers = false;   // Optionally use millisecond timer values instead of nanosecond values

	/** This is the linear index into the names and times arrays. */
	public int index;  // Don't increment this directly.  Use advance().
	
	/** These are the timestamp marker ids, parallel to the times array. */
	public int[] names;
	
	/** These are the timestamps.  They could be nanosecond or millisecond values depending on the current setting of bUseMillisecondTimers. */
	public long[] times;
	
	/** Lets us know if we've set the first timestamp of the request -- startSession, getOffers, etc. */
	public boolean began = false;
	
	/** Lets us know we've set the last timestamp of the request -- startSession, getOffers, etc. */
	public boolean ended = false;
	
	/** Used to collect data specific to this thread/this poolThread slot. */
	public HashMap<String,Object> attachedData;
	
	//*********************************************************************************************
	
	// Set when stamp() runs out of slots or setErrorFlag() is called.  Once set, stamp() records
	// nothing more until begin() clears it again.
	private boolean bErrorEncountered = false;
	private int errorEncounteredAtIndex = -1;
	private String errorReason = "";
	private HashMap<String, String> internalDiagnosticData;

	// Debugging aid: when set, each stamp also records the current thread's id and name.
	private boolean bRecordThreadIdsAndNames = false;
	public long[] tids;  /** Thread id */
	public String[]tnms; /** Thread name */
	
	
	// *********************************************************************************************
	//
	// Per-API begin times and durations.
	//
	public long startSession_Begin;
	public long startSession_Duration;

	public long getOffers_Begin;
	public long getOffers_Duration;

	public long postEvent_Begin;
	public long postEvent_Duration;

	public long getProfile_Begin;
	public long getProfile_Duration;
	
	// *** Garbage collection tracking ***
	public long systemClockMsValueAtBegin;
	public long garbageCollectionsAtStartOfRequest;
	public long garbageCollectionMsAtStartOfRequest;
	
	public long garbageCollectionMsDuringRequest;
	public long garbageCollectionsDuringRequest;
	
	// System clock times bracketing the last observed garbage collection activity.
	public long garbageCollectionLastStartedMs;
	public long garbageCollectionLastEndedMs;
	
	//
	// *********************************************************************************************
	
	PerformanceThreadTimeStampList(boolean bRecordThreadIdsAndNames) {
		
		names = new int[Performance.MAX_TIMESTAMPS_PER_THREAD];   
		times = new long[Performance.MAX_TIMESTAMPS_PER_THREAD];
		this.bRecordThreadIdsAndNames = bRecordThreadIdsAndNames;
		
		// The id and name arrays exist only in this mode; stamp() touches them only under the same
		// flag.
		if (bRecordThreadIdsAndNames) {
			tids = new long[Performance.MAX_TIMESTAMPS_PER_THREAD];
			tnms = new String[Performance.MAX_TIMESTAMPS_PER_THREAD];
		}
		
		attachedData = new HashMap<String,Object>(Performance.INITIAL_ATTACHDATA_MAP_SIZE);
		internalDiagnosticData = new HashMap<String, String>(Performance.INITIAL_DIAGNOSTIC_MAP_SIZE);
	}

	public void begin() {
		// Starts a new request: the index, flags, error state, per-API times and attached data are
		// reset, but the internal diagnostic map and the GC counters are not.
		index = 0;
		began = true;
		ended = false;
		bErrorEncountered = false;
		errorEncounteredAtIndex = -1;
		errorReason = "";
		
		// Reset the startSession/getOffers/etc_Begin and _Duration values.
		systemClockMsValueAtBegin = 0;
		startSession_Begin = 0;    startSession_Duration = 0;
		getOffers_Begin = 0;       getOffers_Duration = 0;
		postEvent_Begin = 0;       postEvent_Duration = 0;
		getProfile_Begin = 0;      getProfile_Duration = 0;
		
		attachedData.clear();
	}
	
	public void stamp(int markerId) {
		long timeNs = getCurrentTimeNs();
		stamp(timeNs, markerId);
	}
	
		
	/**
	 * Writes at the current index without moving it, so a second stamp before advance() overwrites
	 * the first.
	 */
	public void stamp(long timeNs, int markerId) {
		// Running out of slots sets the error flag, so later stamps are dropped until begin()
		// resets it; index is left where it was.
		if (index >= times.length)
			bErrorEncountered = true;
		if (bErrorEncountered)
			return;
		
		names[index] = markerId;
		times[index] = timeNs;
		if (bRecordThreadIdsAndNames) {
			tids[index] = Thread.currentThread().getId();
			tnms[index] = Thread.currentThread().getName();
		}
	}
	
	public void stampAndAdvance(int markerId) {
		stamp(markerId);
		advance();
	}
	
	public void stampAndAdvance(long timeNs, int markerId) {
		stamp(timeNs, markerId);
		advance();
	}
	
	/**
	 * The index may pass times.length after an overflow; maximumTimestampIndexEverReached is
	 * shared by all instances and is updated without synchronization.
	 */
	public void advance() {
		this.index++;
		if (this.index > maximumTimestampIndexEverReached)
			maximumTimestampIndexEverReached = this.index;
	}
	
	
	public boolean isErrorFlagSet() {
		return bErrorEncountered;
	}
	
	/**
	 * Keeps the first reason and index; later calls are ignored until begin() clears the flag.
	 */
	public void setErrorFlag(String reason) {
		// Only the first error is recorded
		if (!bErrorEncountered) {
			bErrorEncountered = true;
			errorEncounteredAtIndex = index;
			errorReason = reason;
		}
	}
	
	public int getErrorEncounteredAtIndex() {
		return errorEncounteredAtIndex;
	}
	
	public String getErrorReason() {
		return errorReason;
	}

	/**
	 * 
	 * @return current timestamp value or if bUseMillisecondTimers == true, then you'll get a pseudo-nanosecond value to make the timestamp look and work more like nanotimers
	 */
	public long getCurrentTimeNs() {
		// In millisecond mode the wall-clock millis are scaled by 1,000,000 so callers can treat
		// both modes as nanoseconds; 1500 ms becomes 1,500,000,000, with resolution still only one
		// millisecond.
		return (bUseMillisecondTimers) ? 1000000*System.currentTimeMillis() : System.nanoTime();
	}
	
	public long nanosBegun() {
		// Reads slot 0 as it stands; it holds a stale or zero value until the first stamp of this
		// request is made.
		return times[0];
	}
	
	public long lastStampNanos() {
		// Returns 0 when nothing has been advanced yet, so nanosElapsed() then comes out as minus
		// times[0].
		return (index > 0) ? times[index-1] : 0;
	}
	
	public long nanosElapsed() {
		return lastStampNanos() - nanosBegun();
	}
	
	public long millisElapsed() {
		// Integer division truncates; 2,999,999 ns gives 2 ms.
		return nanosElapsed() / nanosPerMilli;
	}
	
	// *********************************************************************************************
	//
	// Attaches additional labelled data to this thread's slot.
	// Be sure to clear the map whenever you're done using it.
	//
	public void attachData(String label, Object value) {
		attachedData.put(label, value);
	}
	
	// To call do this:  attachDataList("myKey1", myObject1, "myKey2",myObject, etc.); 
	public void attachDataList(Object... addlArgs) {
		try {
			if (addlArgs == null || addlArgs.length < 2)
				return;
			int i;
			// Pairs are read as label, value; an odd count makes the last label's value lookup
			// throw, and pairs put before that stay in the map.
			for(i=0; i < addlArgs.length; i+=2) {  // take two args at a time
				// A non-String label throws ClassCastException, which is caught and printed;
				// earlier pairs are kept.
				String nextLabel = (String)addlArgs[i];
				Object nextValue = addlArgs[i+1];
				attachedData.put(nextLabel,nextValue);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<String,Object>getAttachedDataMap() {
		return attachedData;
	}
	
	// *** DEBUGGING / INTERNAL SUPPORT DO NOT DELETE ***
	public HashMap<String, String>getInternalDiagnosticData() {
		return internalDiagnosticData;
	}
	public void attachInternalDiagnosticData(String label, String value) {
		internalDiagnosticData.put(label, value);
	}
	public void clearInternalDiagnosticData() {
		internalDiagnosticData.clear();
	}
	
};
