package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.InteractThread;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * This class is a background thread that sleeps for the configured tx interval and then flushes the in-memory store to data store.THis thread
 * is a dedicated for the background flushing to the persistence data store.
 */
@Component("learningTxWriter")
public class LearningTxWriterThread extends InteractThread {

	@Resource(name="learningWriter")
	private LearningTxWriter writer;
	
	// Initialize logger
	private final InteractLogger logger = InteractLogger.getLogger(LearningTxWriterThread.class);

	public void writeLearningDataToStagingTables() throws Exception {
		this.writer.writeLearningDataToStagingTables();
	}
	
	/****************************************************************************
     * Implement the abstract methods of the thread 
     ****************************************************************************/
	@Override
	public void initialize() {
		// The writer pool is set up before the thread starts, so the first flush already uses the
		// configured batch size and pool.
		this.writer.initialize();
		// Start the thread
		logger.info("Starting LearningTxWriterThread");
		this.start();
	}

	@Override
	public void shutdown() {
		this.logger.info("Shutting down LearningTxWriterThread");
		// Stopping the executor first lets queued batches finish while no new flush begins.
		this.writer.shutdown();
		// unblock this thread in case it is waiting or sleeping
		this.interrupt();
	}
	
	@Override
	public void run() {
		try{
    		Thread.currentThread().setName("LearningTxWriterThread");
    		
    		while (this.isActive()) {
    			// Sleep for a while and then write the update operations to the staging tables
    			long sleepTimeInMillis = this.writer.getLearningCacheManager().getTxIntervalInMillis();
    			
    			if (logger.isDebugEnabled()) {
    				logger.info("Sleeping for " + sleepTimeInMillis + " milliseconds before writing offer stats");
    			}
    			
    			try {
    				Thread.sleep( sleepTimeInMillis);
    			} catch(InterruptedException ie) {
    				logger.info("LearningTxWriterThread.sleep was interrupted");
    				//reset interrupt flag - in case this was not a true interrupt
    				Thread.interrupted();
    				//the shutdown() method causes this interrupt, and this code allows this thread to exit gracefully
    				if(!this.isActive()){
    					return;
    				}
    			}
    			
    			try {
    				this.writeLearningDataToStagingTables();
    			} catch (Exception ex) {
    				logger.error("An error occured in the writer thread for offer learning", ex);
    			} 
    		}
    	} catch(Throwable t) {
    		logger.error("Exception happened in LearningTxWriterThread", t);
    		// Errors that escape the loop end the thread and are rethrown unchecked after logging.
    		throw new RuntimeException(t);
    	} finally {
    		logger.error("Exitting LearningTxWriterThread");
    	}
	}
}
