package com.pridaria.interact.services.jmx;

import com.pridaria.interact.htmi.Performance;

import java.util.HashMap;

/**
 *
 * Per-thread list of marker IDs and their timestamps used for performance reporting,
 * together with some durations and any extra label/value data attached along the way.
 */
public class PerformanceThreadTimeStampList
{
	/**
	 * Have we ever been 'began'?
	 */
	public boolean began;
	/**
	 * Have we ever been 'ended' since the 'began' that started the timer/clock?
	 */
	public boolean ended;
	/**
	 * Set when stamping has to stop, e.g. when the list is full.
	 */
	public boolean errorEncountered;
	/**
	 * An array of marker IDs, one per stamp, up to Performance.MAX_TIMESTAMPS_PER_THREAD entries
	 */
	public int[] names;
	/**
	 * An array of corresponding nanosecond time values
	 */
	public long[] times;
	/**
	 * Current position in names/times
	 */
	public int index;
	/**
	 * Shared by all instances and written without a lock, so under concurrent use it can miss a
	 * higher value.
	 */
	public static int maximumTimestampIndexEverReached = 0;		// highest index reached by any instance


	/**
	 * Cleared by begin() so a reused instance does not carry labels into the next series.
	 */
	public HashMap<String, Object> attachedData = new HashMap<String, Object>(4);	// additional label/value data


	public long startSession_Begin;
	public long startSession_Duration;
	public long getOffers_Begin;
	public long getOffers_Duration;
	public long postEvent_Begin;
	public long postEvent_Duration;
	public long getProfile_Begin;
	public long getProfile_Duration;


	/**
	 * An absolute start time for the intervals of this operation
	 */
	public long systemClockMsValueAtBegin;

	/**
	 * When set, timestamps are taken from the millisecond clock and scaled to nanoseconds.
	 */
	public static boolean bUseMillisecondTimers = false;

	/**
	 * The arrays are sized once, so an instance can hold at most MAX_TIMESTAMPS_PER_THREAD stamps
	 * until begin() is called again.
	 */
	PerformanceThreadTimeStampList()
	{
		this.began = false;
		this.ended = false;
		this.errorEncountered = false;
		this.names = new int[Performance.MAX_TIMESTAMPS_PER_THREAD];
		this.times = new long[Performance.MAX_TIMESTAMPS_PER_THREAD];
		this.index = 0;
		this.systemClockMsValueAtBegin = 0;
		this.startSession_Begin = 0;
		this.startSession_Duration = 0;
		this.getOffers_Begin = 0;
		this.getOffers_Duration = 0;
		this.postEvent_Begin = 0;
		this.postEvent_Duration = 0;
		this.getProfile_Begin = 0;
		this.getProfile_Duration = 0;
	}

	/**
	 * Resets the list so the same thread can record a new series.
	 */
	public void begin()
	{

		// Old array contents stay in place and are simply overwritten by new stamps.
		this.index = 0;	// reset our position

		this.began = true;
		this.ended = false;

		this.errorEncountered = false;	// ready to re-try
		startSession_Begin = 0;
		startSession_Duration = 0;
		getOffers_Begin = 0;
		getOffers_Duration = 0;
		postEvent_Begin = 0;
		postEvent_Duration = 0;
		getProfile_Begin = 0;
		getProfile_Duration = 0;

		this.attachedData.clear();	// the same thread data structure may be re-used over and over

		this.systemClockMsValueAtBegin = 0;
	}//end begin()

	/**
	 * Stops further stamping for this series.
	 */
	public void setErrorFlag()
	{
		this.errorEncountered = true;
	}//end setErrorFlag()
	

	/**
	 * Records the marker ID and the current time at the current position.
	 * @param markerId What Perf.MARKER_TAG are we stamping
	 */
	public void stamp(int markerId)
	{
		// A full list sets the error flag for good, so later stamps are dropped until begin() is
		// called.
		if (this.index >= this.times.length)
		{
			this.errorEncountered = true;	// no room left
		}

		if (this.errorEncountered)
		{
			return;
		}

		this.names[this.index] = markerId;
		
		// With millisecond timers the value is scaled to nanoseconds, for example 1500 ms gives
		// 1,500,000,000. Mixing the two modes in one series would make the differences
		// meaningless.
		if(bUseMillisecondTimers)
			this.times[this.index] = (System.currentTimeMillis() * 1000000); 
		else
			this.times[this.index] = System.nanoTime();

	}//end stamp()

	/**
	 * Stamps the marker and moves to the next position.
	 * @param markerId What Perf.MARKER_TAG are we stamping
	 */
	public void stampAndAdvance(int markerId)
	{
		this.stamp(markerId);
		this.advance();
	}//end stampAndAdvance()

	/**
	 * The measurement position is incremented.
	 */
	public void advance()
	{
		// Stops at the array length, so the lastStampNanos and nanosElapsed methods stay within
		// bounds.
		if (this.index >= this.times.length)
		{
			return;
		}
		this.index++; // next position
			
		if(this.index > PerformanceThreadTimeStampList.maximumTimestampIndexEverReached)
		{
			PerformanceThreadTimeStampList.maximumTimestampIndexEverReached = this.index;
		}
	}//end advance()

	/**
	 * Return the beginning time of the time series of marker stamps.
	 */
	public long nanosBegun()
	{
		// Reads slot 0 even if nothing has been stamped since begin(), which can return a leftover
		// value.
		long ret = this.times[0];
		return ret;
	}//end nanosBegun()

	/**
	 * Return the time value of the last marker stamp
	 */
	public long lastStampNanos() {
		// Returns 0 when nothing has been advanced yet.
		return (this.index > 0) ? this.times[this.index-1] : 0;
	}//end lastStampNano()

	/**
	 * Return the net elapsed time value of the time series of marker stamps
	 */
	public long nanosElapsed()
	{
		return (this.lastStampNanos() - this.nanosBegun());
	}//end nanosElapsed()

	//=====HASHMAP METHODS FOR PERFORMANCE REPORTS
	
	/**
	 * Attach a label/value pair to the report.
	 */
	public void attachData(String label, Object value)	//for non-concurrency environments ONLY!
	{ 
		this.attachedData.put(label, value);
	}//end attachData()

	/**
	 * Attach label/value pairs given as one argument list.
	 * Args: attachDataList("myLabel", "myValue", "otherLabel", otherValueObj, ...)
	 */
	public void attachDataList(Object...addlArgs)
	{
		try{
			if (addlArgs==null || addlArgs.length<2)
			{
				return;
			}//end if
			// Pairs are read two at a time. An odd trailing label leads to an index error, which
			// the catch below prints, after the earlier pairs have already been stored. A
			// non-String label fails the cast the same way.
			for(int i=0; i < addlArgs.length; i=i+2)			//NOTE i+2
			{
				String nextLabel = (String)addlArgs[i];
				Object nextValue = (addlArgs[i+1]);
				this.attachedData.put(nextLabel, nextValue);
			}//end for()
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}//end attachDataList()
	
	/**
	 * Returns the attached label/value data.
	 */
	public HashMap<String, Object> getAttachedDataMap()
	{
		// Returns the live map, so changes made by the caller affect this list.
		return this.attachedData;
	}//end getAttachedDataMap()

}//end class PerformanceThreadTimeStampList
