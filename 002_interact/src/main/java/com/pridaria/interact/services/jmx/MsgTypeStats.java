package com.pridaria.interact.services.jmx;

import com.pridaria.interact.monitoring.AbstractMonitorObject;

import java.util.concurrent.ExecutorService;

/**
 *
 * JMX MBean class holding the counters for one message type.
 * <br> for JMX standard MBeans, the implemented MBean interface MUST be in the same package,
 *	and the implementing class name must be EXACTLY the interface name without the "MBean" suffix.
 */
public class MsgTypeStats extends AbstractMonitorObject implements MsgTypeStatsMBean
{
	/**
	 * Totals build up until reset(). The high water mark is the largest currentCount seen at any
	 * flush().
	 */
	private	long execTimeMillis;
	private	long count;
	private ThreadPoolStats tpStats;
	private long	execTimeOfDBInsertOnly;
	private long	totalRowsInserted;
	private long	numberOfDBInserts;
	private long	execTimeInsideMutex;
	private	long	highWaterMark;
	private	long	currentCount;
	
	/**
	 * Public here so that a monitor wrapping these stats can regroup them.
	 */
	@Override
	public void setGroupName(String groupName) {
		super.setGroupName(groupName);
	}

	/**
	 * The type name is fixed as "Services", and the group becomes part of the monitor identity.
	 */
	public MsgTypeStats(String group, ThreadPoolStats tpStats)
	{
		super();
		this.setTypeName("Services");
		this.setGroupName(group);
			
		this.count	= 0;
		this.highWaterMark = 0;
		this.currentCount = 0;
		this.execTimeMillis = 0; //Millisecond.
		this.tpStats = tpStats;
	}
	
	/*
	 * @see MsgTypeStatsMBean#getExecTimeMillis()
	 */
	public long getExecTimeMillis()
	{
		return this.execTimeMillis;
	}

	/*
	 * @see MsgTypeStatsMBean#getCount()
	 */
	public long getCount()
	{
		return this.count;
	}

	/*
	 * @see MsgTypeStatsMBean#getExecTimeOfDBInsertOnly()
	 */
	public long getExecTimeOfDBInsertOnly() {
		return	execTimeOfDBInsertOnly;
	}


	/*
	 * @see MsgTypeStatsMBean#getTotalRowsInserted()
	 */
	public long getTotalRowsInserted() {
		return	totalRowsInserted;
	}

	/*
	 * @see MsgTypeStatsMBean#getNumberOfDBInserts()
	 */
	public long getNumberOfDBInserts() {
		return	numberOfDBInserts;
	}

	/* (non-Javadoc)
	 * @see	MsgTypeStatsMBean#getHighWaterMark()
	 */
	public long getHighWaterMark() {
		return	highWaterMark;
	}

	/**
	 * @return the execTimeInsideMutex
	 */
	public long getExecTimeInsideMutex() {
		return execTimeInsideMutex;
	}

	/*
	 * @see MsgTypeStatsMBean#reset()
	 */
	synchronized public void	reset()
	{
		this.count	= 0;
		this.execTimeMillis = 0;
		this.execTimeOfDBInsertOnly = 0;
		this.numberOfDBInserts = 0;
		this.totalRowsInserted = 0;
		this.execTimeInsideMutex = 0;
		this.highWaterMark = 0;
		this.currentCount	= 0;
	}

	/**
	 * Update the structure with new stats for the specific counter
	 * @param execTimeMillis execution time in milliseconds
	 * @param cnt	number of items to add to the counters
	 * @param threadPool the pool whose stats are refreshed
	 */
	synchronized public void update(long execTimeMillis, long cnt, ExecutorService threadPool)
	{
		// count is the running total. currentCount is only the total since the last flush, which
		// feeds the high water mark.
		this.count += cnt;
		this.currentCount += cnt;
		this.execTimeMillis += execTimeMillis;
		
		// Fails with a NullPointerException if the object was built with a null tpStats.
		this.tpStats.update(threadPool);
	}
		
	/**
	 * Update DB stats
	 * @param dbExecTimeMillis
	 * @param dbInserts
	 * @param numOfRows
	 */
		synchronized public void updateDBStats(long dbExecTimeMillis, int dbInserts, long numOfRows) {
		this.execTimeOfDBInsertOnly += dbExecTimeMillis;
		this.numberOfDBInserts += dbInserts;
		this.totalRowsInserted	+= numOfRows;
	}

	/**
	 * Update DB stats for a single insert
	 * @param dbExecTimeMillis
	 * @param numOfRows
	 */
	synchronized public	void updateDBStats(long dbExecTimeMillis, long  numOfRows) {
		this.execTimeOfDBInsertOnly	+= dbExecTimeMillis;
		this.numberOfDBInserts += 1;
		this.totalRowsInserted	+= numOfRows;
	}

	// Lets subclasses add to the row count without a DB insert being counted.
	synchronized protected void updatedTotalRowsInserted(long numOfRows) {
		this.totalRowsInserted += numOfRows;
	}

	/**
	 * @param execTime
	 */
	synchronized	public void	updateExecTimeInsideMutex(long	execTime) {
		this.execTimeInsideMutex +=	execTime;
	}

	/**
	 * The high water mark only moves at a flush, so items counted since the last flush are not
	 * included in it. For example, flushes at 40, then 25, then 60 give a mark of 60.
	 */
	public	synchronized void	flush() {
		if (this.currentCount > this.highWaterMark)	{
			this.highWaterMark = this.currentCount;
		}
		this.currentCount = 0;
	}

	/**
	 * These stats don't send JMX notifications.
	 */
	public boolean sendJMXNotification()
	{
		return false;
	}

	@Override
	public	String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgTypeStats{");
		sb.append("execTimeMillis="); sb.append(this.execTimeMillis);
		sb.append(", count="); sb.append(this.count);
		sb.append(", tpStats=");	sb.append(this.tpStats);
		sb.append(", execTimeOfDBInsertOnly=");	sb.append(this.execTimeOfDBInsertOnly);
		sb.append(", totalRowsInserted=");	sb.append(this.totalRowsInserted);
		sb.append(", numberOfDBInserts=");	sb.append(this.numberOfDBInserts);
		sb.append(", execTimeInsideMutex=");	sb.append(this.execTimeInsideMutex);
		sb.append(", highWaterMark=");	sb.append(this.highWaterMark);
		sb.append(", currentCount=");	sb.append(this.currentCount);
		sb.append('}');
		return sb.toString();
	}
}
