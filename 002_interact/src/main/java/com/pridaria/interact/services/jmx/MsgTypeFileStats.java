/*
 * Extends the per-message-type JMX counters with counters for loader runs, staging directories,
 * cache flushes and primary-key lookups. Every update method and reset is synchronized on the
 * instance, the same monitor MsgTypeStats uses, so a reset cannot interleave with an update, while
 * the getters read without locking. Several updates raise a count and a time together, so dividing
 * such a time by its count gives the average per run.
 */
package com.pridaria.interact.services.jmx;

public class MsgTypeFileStats extends MsgTypeStats implements	MsgTypeFileStatsMBean {

	/**
	 * The execution-time fields are running sums of whatever execTime values callers pass in, so
	 * their units are whatever those callers use.
	 */
	private long	execTimeOfWriteToCache = 0;
	private long	execTimeOfLoaderDBAccessOnly =0;
	private long	execTimeOfLoaderThreads =0;
	private long	execTimeOfFlushCacheFiles =0;

	private long	execTimeOfRetrievePKDBAccess = 0;
	/**
	 * Grows by the loaderRuns argument of updateDBLoaderStats, so it can rise by more than one per
	 * call, unlike numberOfLoaderThreadsRuns.
	 */
	private long	numberOfDBLoaderRuns =0;
	private long	numberOfLoaderStagingDirCreated =0;
	private long	numberOfLoaderStagingDirRemoved =0;
	private long	numberOfLoaderStagingDirMovedToAttention	= 0;
	private  long	numberOfLoaderStagingDirMovedToError = 0;
	private  long	numberOfLoaderStagingDirRecovered = 0;
	private	long	numberOfTimesRetrievePKFromDB =0;
	private long numberOfLoaderThreadsRuns =0;
	private long	numberOfFlushCacheFiles	= 0;


	public MsgTypeFileStats(String group, ThreadPoolStats tpStats) {
		super(group, tpStats);
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getExecTimeOfWriteToCache()
	 */
	public long getExecTimeOfWriteToCache()	{
		return execTimeOfWriteToCache;
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfDBLoaderRuns()
	 */
	public long getNumberOfDBLoaderRuns()	{
		return numberOfDBLoaderRuns;
	}


	/**
	 * @see	MsgTypeFileStatsMBean#getExecTimeOfLoaderDBAccessOnly()
	 */
	public long getExecTimeOfLoaderDBAccessOnly()	{
		return execTimeOfLoaderDBAccessOnly;
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getExecTimeOfLoaderThreads()
	 */
	public long getExecTimeOfLoaderThreads()	{
		return execTimeOfLoaderThreads;
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getExecTimeOfFlushCacheFiles()
	 */
	public long getExecTimeOfFlushCacheFiles()	{
		return execTimeOfFlushCacheFiles;
	}


	/**
	 * @see MsgTypeFileStatsMBean#getNumberOfLoaderStagingDirCreated()
	 */
	public long getNumberOfLoaderStagingDirCreated()	{
		return numberOfLoaderStagingDirCreated;
	}


	/**
	 * @see MsgTypeFileStatsMBean#getNumberOfLoaderStagingDirRemoved()
	 */
	public long getNumberOfLoaderStagingDirRemoved()	{
		return numberOfLoaderStagingDirRemoved;
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfLoaderStagingDirMovedToAttention()
	 */
	public long getNumberOfLoaderStagingDirMovedToAttention()	{
		return numberOfLoaderStagingDirMovedToAttention;
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfLoaderStagingDirMovedToError()
	 */
	public long getNumberOfLoaderStagingDirMovedToError()	{
		return numberOfLoaderStagingDirMovedToError;
	}


	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfLoaderStagingDirRecovered()
	 */
	public long getNumberOfLoaderStagingDirRecovered()	{
		return numberOfLoaderStagingDirRecovered;
	}


	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfTimesRetrievePKFromDB()
	 */
	public long getNumberOfTimesRetrievePKFromDB()	{
		return numberOfTimesRetrievePKFromDB;
	}


	/**
	 * @see	MsgTypeFileStatsMBean#getExecTimeOfRetrievePKDBAccess()
	 */
	public long getExecTimeOfRetrievePKDBAccess() {
		return execTimeOfRetrievePKDBAccess;
	}


	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfLoaderThreadsRuns()
	 */
	public long getNumberOfLoaderThreadsRuns()	{
		return numberOfLoaderThreadsRuns;
	}

	/**
	 * @see	MsgTypeFileStatsMBean#getNumberOfFlushCacheFiles()
	 */
	public long getNumberOfFlushCacheFiles()	{
		return numberOfFlushCacheFiles;
	}

	//Reset

	/**
	 * @see	MsgTypeFileStatsMBean#reset()
	 */
	synchronized public void reset() {
		// The parent's counters are cleared first, under this lock; Java monitors are reentrant,
		// so the parent's synchronized reset runs without blocking and the whole reset is a single
		// atomic step.
		super.reset();
		this.execTimeOfWriteToCache = 0;
		this.execTimeOfLoaderDBAccessOnly = 0;
		this.execTimeOfLoaderThreads =0;
		this.execTimeOfFlushCacheFiles =0;
		this.execTimeOfRetrievePKDBAccess =0;
		this.numberOfDBLoaderRuns =0;
		this.numberOfLoaderStagingDirCreated =0;
		this.numberOfLoaderStagingDirRemoved =0;
		this.numberOfLoaderStagingDirMovedToAttention	=0;
		this.numberOfLoaderStagingDirMovedToError =0;
		this.numberOfLoaderStagingDirRecovered =0;
		this.numberOfTimesRetrievePKFromDB =0;
		this.numberOfLoaderThreadsRuns =0;
		this.numberOfFlushCacheFiles =0;
	}


	//update
	synchronized public void updateExecTimeOfWriteToCache(long execTime) {
		// Only a time is added here and no matching count is kept, so no average per write can be
		// derived.
		this.execTimeOfWriteToCache += execTime;
	}


	synchronized public void	updateDBLoaderStats(long execTime, long dbExectTime, long loaderRuns, long numOfRows) {
		// Each call counts one loader thread run. For example, updateDBLoaderStats(500, 200, 3,
		// 1000) adds 1 to thread runs, 500 to loader thread time, 200 to DB access time, 3 to DB
		// loader runs and 1000 to total rows.
		this.numberOfLoaderThreadsRuns += 1;
		this.execTimeOfLoaderThreads += execTime;
		this.execTimeOfLoaderDBAccessOnly += dbExectTime;
		this.numberOfDBLoaderRuns += loaderRuns;
		// Rows are added through updatedTotalRowsInserted, so the parent's numberOfDBInserts and
		// DB insert time stay unchanged.
		super.updatedTotalRowsInserted(numOfRows);
	}

	synchronized public void updateExecTimeOfFlushCacheFiles(long execTime) {
		// The count and the time move together, so execTimeOfFlushCacheFiles divided by
		// numberOfFlushCacheFiles is the mean flush time.
		this.numberOfFlushCacheFiles +=1;
		this.execTimeOfFlushCacheFiles += execTime;
	}

	synchronized public void updateExecTimeOfRetrievePKDBAccess(long execTime) {
		this.execTimeOfRetrievePKDBAccess += execTime;
		this.numberOfTimesRetrievePKFromDB +=1;
	}

	/**
	 * Each staging-directory counter rises by exactly one per call and is cleared only by reset.
	 */
	synchronized public void updateNumberOfLoaderStagingDirCreated() {
		this.numberOfLoaderStagingDirCreated +=1;
	}

	synchronized public void updateNumberOfLoaderStagingDirMovedToAttention() {
		this.numberOfLoaderStagingDirMovedToAttention += 1;
	}

	synchronized public void updateNumberOfLoaderStagingDirMovedToError() {
		this.numberOfLoaderStagingDirMovedToError += 1;
	}

	synchronized public void updateNumberOfLoaderStagingDirRemoved()	{
		this.numberOfLoaderStagingDirRemoved += 1;
	}

	synchronized public void updateNumberOfLoaderStagingDirRecovered() {
		this.numberOfLoaderStagingDirRecovered +=1;
	}
}
