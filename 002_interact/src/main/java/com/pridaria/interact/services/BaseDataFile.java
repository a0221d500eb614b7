package com.pridaria.interact.services;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.bean.LogCacheConfig;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.jmx.MsgTypeFileStats;
import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BaseDataFile contains the generic logic for the external loader caching architecture.
 * It depends on subclass to provide the below implementation details for the 
 * abstract methods: 
 *  1. cache initialization
 *  2. retrieval of the flushed data (separate active from flushed caches)
 *  3. write the message data into the cache
 */
public abstract class BaseDataFile implements ILoggingDataCache {
	
    protected InteractLogger logger = InteractLogger.getLogger(getClass());

    protected LogCacheConfig config;
    protected String messageType;
    protected MsgTypeFileStats msgTypeStats;
    
	/**
	 * The data directory, storing current cache and the data directory
	 * to the external system.
	 */
	protected String dataDirectory;

	/**
	 * The external system to load data, usually a database.
	 */
	protected IExternalLoaderService loaderService;

	/**
	 * Permits for adding to the current cache. Each cached record consumes one permit;
	 * all permits are taken while the cache is flushed and given back afterwards.
	 */
	private Semaphore permits;

	/**
	 * Guards writes to the current cache. A writer holds one permit during addToDataCache, and a
	 * flush takes all threshold permits, so a flush never swaps the cache while a write is in
	 * progress.
	 */
	private Semaphore writer;

	/**
	 * Current cache count. It is thread safe.
	 */
	private AtomicInteger counter;	

	/**
	 * Initialize the cache, including create the cache, initialize other private fields, etc.
	 * @param config the data file config bean
	 * @param stats the statistics object
	 * @param loaderService the external database system to upload cache data
	 * @throws SystemException The exception thrown when error creating the work directory or the cache.
	 */
	@Override
	public void initialize(
		LogCacheConfig config,
		String messageType,
		MsgTypeStats stats,
		IExternalLoaderService loaderService,
		String loaderWorkDirectory) throws SystemException {

	    // initialize permits as the threshold value
	    this.permits = new Semaphore(config.getThreshold(), true);
	    // Not fair, unlike permits. It starts at the same threshold count, so taking all of them
	    // means no write is in progress.
	    this.writer = new Semaphore(config.getThreshold());
	    this.counter = new AtomicInteger(0);
	    
	    this.config = config;
	    this.messageType = messageType;
	    this.msgTypeStats = (MsgTypeFileStats) stats;
	    
	    this.loaderService = loaderService;
	    
	    // create loader work directory; an IOException is reported as SystemException
	    dataDirectory = FileSystemUtil.createWorkDirectoryPath(loaderWorkDirectory);
	    try {

			FileSystemUtil.createNewDirectory(this.dataDirectory, true);
		} catch (IOException e) {
		    
		    throw new SystemException(InteractErrorCode.ERROR_CREATE_DIRECTORY, new Serializable[] {this.dataDirectory, e.getMessage() }, e);
		}
		
	    // initialize external loader
	    loaderService.initialize(config.getThreshold(), dataDirectory, msgTypeStats, messageType);
		
	    // Initialize the file cache to be ready for use.
	    createNewCache();
	}
	
	/**
	 * Returns null when debug is off. Callers pass the result straight to gatherEndInfo, which
	 * checks debug again before using it.
	 */
	private StringBuilder gatherStartInfo(boolean isAcquire, int num)
	{
	    if(!logger.isDebugEnabled())
		return null;
	    
	    final String action = isAcquire ? "acuqire" : "release";
	    final String threadName = Thread.currentThread().getName();
	    
	    StringBuilder debugMsg = new StringBuilder();
	    // Reads of availablePermits and the counter are not atomic with each other. This message
	    // is only a snapshot for tracing.
	    debugMsg.append("Thread ").append(threadName).append(" trying to ").append(action).append(" permits out of available ").append(permits.availablePermits()).append(", with counter ").append(counter.get());
	    logger.debug(debugMsg.toString());

	    StringBuilder msg = new StringBuilder();
	    // The semicolon-separated record holds the thread, the action, the semaphore, the permit
	    // count, the start time, then the permits, writers and counter. gatherEndInfo adds the
	    // matching end fields.
	    msg.append(";").append(threadName).append(";").append(action).append(";").append(permits.toString()).append(";").append(num)
	    .append(";").append(System.currentTimeMillis()).append(";").append(permits.availablePermits()).append(";").append(writer.availablePermits()).append(";").append(counter.get());

	    return msg;
	}

	private void gatherEndInfo(StringBuilder msg)
	{
	    if(!logger.isDebugEnabled())
		return;

	    msg.append(";").append(System.currentTimeMillis()).append(";").append(permits.availablePermits()).append(";").append(writer.availablePermits())
	    .append(";").append(counter.get()).append(";").append(Thread.currentThread().getState().name());
	    
	    logger.debug(msg.toString());
	}

	/**
	 * With isGetAll, drainPermits takes whatever is free right now and does not wait. Permits
	 * already held by writers stay out until those writers release them.
	 */
	private void getPermit(boolean isGetAll) throws InterruptedException
	{
	    // The permit count for a drain is read before draining, only when debug is on. Otherwise 1
	    // is logged.
	    StringBuilder msg = gatherStartInfo(true, logger.isDebugEnabled() && isGetAll ? permits.availablePermits() : 1);

	    if(isGetAll)
		permits.drainPermits();
	    else
		permits.acquire();

	    gatherEndInfo(msg);
	}

	private void releasePermits(int numToRelease)
	{
	    StringBuilder msg = gatherStartInfo(false, numToRelease);
	    permits.release(numToRelease);
	    gatherEndInfo(msg);
	}
	
	/**
	 * Execute the common logic of caching message data: write data to the cache and
	 * return the cached data when the threshold is reached.
	 * @param messageData The consumable message data, like the IExternalLoader or QueueLoaderData.
	 * @param data any additional data passed to BaseDataFile.addToDataCache method
	 * @param stats the statistics object; the initialized one is used when null.
	 * @return the collection of data cache that should be flushed.
	 */
	@Override
	public Collection<IConsumableMessageData> addMessageDataToCache(IConsumableMessageData messageData, Object data, MsgTypeStats stats) {

	    // This timing covers waiting for permits as well as the write itself.
	    long start = System.currentTimeMillis();
	    Collection<IConsumableMessageData> retVal = null;
	    // The cast assumes any stats object passed in is a MsgTypeFileStats. Any other type throws
	    // ClassCastException, and that happens before the try block.
	    MsgTypeFileStats fileStats = (stats == null ? msgTypeStats : (MsgTypeFileStats)stats);

	    try
	    {
		  // Take one permit; it is given back when the cache is flushed,
		  // or right away when writing to the cache fails.
		  getPermit(false);
	
	    	  if (logger.isDebugEnabled())
	    		  logger.debug("Caching data: " + messageData);
	    
		  // Taken after the cache permit, so a flush that drained the permits blocks new adders at
		  // getPermit. A flush waits on the writer count only for writes already under way.
		  this.writer.acquire();
		  try
		  {
		      // add to data file
		      this.addToDataCache(messageData, data);
		  }
		  catch (Exception ex)
		  {
		      // A failed write gives its cache permit back right away. The counter is not
		      // incremented, so the count stays equal to the number of stored records.
		      releasePermits(1);
		      
		      // The exception is rethrown only to skip the counter step. The outer catch logs it,
		      // and the method then returns null.
		      throw ex;
		  }
		  finally
		  {
		      // Always released, so a failed write cannot leave the flush waiting forever on
		      // writer permits.
		      this.writer.release();
		  }

		  // adjust counter by 1.
		  if (this.counter.incrementAndGet() >= config.getThreshold())
		  {
		      // Reached the threshold: take the cached data to be flushed.

		      if (logger.isDebugEnabled())
			  logger.debug("Threshold (" + config.getThreshold() + ") reached to flush cached data for " + messageType);

		      // The thread that reaches the threshold flushes inline and returns the data to its
		      // caller. Other threads that reach it at the same time see a count of 0 after the
		      // reset and get null.
		      retVal = getCachedMessageData(false);
		  }
	    }
	    catch (Exception e)
	    {
		  // Do not throw exception, but log it.
	    	  logger.error( "Error adding cache (type is " + messageType + ") to data file. Message data: " + messageData, e );
	    }
	    finally {

		  // Recorded whether the add succeeded or failed.
		  fileStats.updateExecTimeOfWriteToCache(System.currentTimeMillis() - start);
	    }
	    
	    return retVal;
	}
	
	/**
	 * Gets the data file that stores the cached data, which is ready to flush.
	 * @param forceFlush <tt>true</tt>If force to flush the cache, <tt>false</tt> otherwise.
	 * @return The collection of data cache that should be flushed.
	 */
	@Override
	public Collection<IConsumableMessageData> getCachedMessageData(boolean forceFlush) throws SystemException {
	    
	    // Pre-check the counter to avoid any extensive works (especially newing logs)
	    if (! shouldFlush(forceFlush))
		  return null;
	  
	    // Start the sync but still avoid new input. Only need to block the update.
	    try
	    {
		  // drainPermits does not block, so this InterruptedException comes only from the
		  // getPermit signature. Any permit held by an active adder is still out after the drain.
		  getPermit(true);
	    }
	    catch (InterruptedException e)
	    {
		  logger.error("Failed to get permits to clear file caches", e);
		  return null;
	    }

	    // Waiting for every writer permit is what makes sure no addToDataCache call is still
	    // running on the old cache. For example, with a threshold of 100 and 3 active writers,
	    // this blocks until all 3 release.
	    int lockCount = this.config.getThreshold();
	    int availableWriter = this.writer.availablePermits();
	    if(logger.isDebugEnabled())
		  logger.debug("Waiting for all (" + (config.getThreshold() - availableWriter) + ") threads finish writing file cache (type is " + messageType + ").");
	    try
	    {
		  // The releases after an interrupt and in the finally both use the threshold, not the
		  // number actually drained. That number may be smaller, so the total permits can grow.
		  this.writer.acquire(lockCount);
	    }
	    catch (InterruptedException e)
	    {
		  // cleanup
		  releasePermits(this.config.getThreshold());
		  
		  logger.error("Flushing file cache (type is " + messageType + ") waiting for all threads to finish writing got interrupted.", e);
		  return null;
	    }
	    
	    Collection<IConsumableMessageData> curCachedData;
	    try
	    {
		  curCachedData = flushDataFiles(forceFlush);
	    }
	    finally
	    {
		  // Writers are released before the permits, so new adders can pass both gates once the
		  // cache is swapped.
		  this.writer.release(lockCount);
		  releasePermits(lockCount);
	    }
	    
	    return curCachedData;
	}

	/**
	 * Checks if the data cache should be flushed on forceFlush.
	 * Do not flush too early when no data is in the cache.
	 * @param forceFlush <tt>true</tt>If force to flush the cache, <tt>false</tt> otherwise.
	 * @return <tt>true</tt>If the cache should be flushed, <tt>false</tt> otherwise.
	 */
	private boolean shouldFlush(boolean forceFlush)
	{
	    // A count of 0 never flushes, even when forced, so an idle background flush does nothing.
	    int count = this.counter.intValue();
	
	    // if background thread tries to flush but the cache is empty.
	    // it occurs at any time the system is idle.
	    // Else, if counter is lower than threshold, it occurs at some
	    // moment during concurrency.
	    if (count == 0 || !(forceFlush || count >= config.getThreshold()))
	    {
		  if (logger.isDebugEnabled())
		  {
		      if (count == 0)
			    logger.debug("File cache (type is " + messageType + ") has count=" + count + "; There's nothing to flush at this moment, do noting.");
		      else
			    logger.debug("File cache (type is " + messageType + ") has count=" + count + "; The background flush thread just performed a flush, do nothing.");
		  }
		  
		  // Not forced with a count below the threshold means another thread already flushed and
		  // reset the counter.
		  return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Flush the data file cache, and create new data cache.
	 * @param forceFlush <tt>true</tt>If force to flush the cache, <tt>false</tt> otherwise.
	 * @return The collection of data cache that should be flushed.
	 */
	private synchronized Collection<IConsumableMessageData> flushDataFiles(boolean forceFlush) throws SystemException {
	    
	    // check again under the lock
	    if (! shouldFlush(forceFlush))
		  return null;
	  
	    // The files are taken before createNewCache, so the returned collection holds the old
	    // cache.
	    Collection<IConsumableMessageData> curCachedData = this.getDataFiles();

	    if (logger.isDebugEnabled())
	    {
		  int messageCount = 0;

		  // Only counts records when debug is on, so there is no iteration cost otherwise.
		  for(IConsumableMessageData messageData : curCachedData)
		  {
		      messageCount += messageData.getMessageCount();
		  }

		  logger.debug("Flushing file cache (type is " + messageType + "), found " + messageCount + " records in " + curCachedData.size() + " files.");
	    }

	    // initialize current data cache
	    createNewCache();
	    // reset counter after the new cache file is set
	    this.counter.set(0);
	  
	    return curCachedData;
	}
	
	@Override
	public boolean useExternalLoader() {
	
	    return true;
	}
	
	/**
	 * Create a new current cache.
	 * @throws SystemException The exception thrown when error creating the cache.
	 */
	protected abstract void createNewCache() throws SystemException;

	/**
	 * Gets the data file that stores the cached data, which is ready to flush.
	 * @return The collection of data cache that should be flushed.
	 */
	protected abstract Collection<IConsumableMessageData> getDataFiles();
	
	/**
	 * Write the message data to the data cache.
	 * @param messageData The consumable message data, like the IExternalLoader or QueueLoaderData.
	 * @param data any additional data passed to BaseDataFile.addToDataCache method
	 */
	protected abstract void addToDataCache(IConsumableMessageData messageData, Object data) throws IOException, SystemException;
	
	protected static String createUniqueSubDirName(String dirName)
	{
	    // The random UUID suffix keeps sub-directory names distinct between caches and restarts.
	    return dirName + "." + UUID.randomUUID().toString();
	}
}
