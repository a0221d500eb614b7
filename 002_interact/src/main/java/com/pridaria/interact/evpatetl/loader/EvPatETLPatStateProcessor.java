/*
 * Runs event pattern state loading on one background thread, with a semaphore capping how many
 * tasks are queued or running at once. Initialize picks an external loader context or a JDBC
 * context from the job setting and initializes it. Each scheduled blob becomes a loader task for
 * that context and is submitted through the bounded executor. waitTillEvPatStatesAreProcessed
 * submits a final task with customer id -1 to flush the remaining rows, shuts the pool down, waits
 * for it, then cleans up the context. Scheduling before Initialize is ignored.
 */
package com.pridaria.interact.evpatetl.loader;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;
import com.pridaria.interact.evpatetl.dao.jdbc.EvPatETLJobDataSources;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class EvPatETLPatStateProcessor implements IEvPatETLPatStateProcessor {
	
	private final EvPatETLJobSetting			conf;
	private final EvPatETLJobDataSources 		dataSources;
	private ExecutorService						executor = null;
	private BoundedExecutor 					boundedExecutor = null;
	private EvPatETLDataLoaderContext			context   = null;
	
	protected final Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Permits cap queued plus running tasks at maxBound; submit blocks the caller while all
	 * permits are taken.
	 */
	private class BoundedExecutor {
		private final Semaphore 		semaphore;
		private final ExecutorService 	executor;
		   
		public BoundedExecutor(int maxBound, ExecutorService executor) {		   
			this.semaphore = new Semaphore(maxBound);
			this.executor = executor;
		}

		/**
		 * The permit is released in the wrapper's finally once the task ends, whether it succeeds
		 * or fails; on rejection it is released at once because the wrapper never runs.
		 */
		public void submit( final Callable<Void> task ) {
			try{
				semaphore.acquire();
				executor.submit(new Callable<Void>(){
					public Void call() throws Exception {
						try {
							task.call();
						} catch (Exception e) {
							logger.error("BoundedExecutor task failed", e);
							// The exception goes into the Future that executor.submit returns,
							// which is not kept here, so this log line is the record.
							throw e;
						} finally {
							semaphore.release();
						}
						return null;
					}});
			}catch(InterruptedException e){
				logger.debug("BoundedExecutor.submit : Error while submitting task");
				logger.error(e);				
			}catch(RejectedExecutionException e){
				semaphore.release();	
				logger.debug("BoundedExecutor.submit : Error while submitting task");
				logger.error(e);				
			}
		}
	}	
	
	public EvPatETLPatStateProcessor(EvPatETLJobSetting conf, EvPatETLJobDataSources dataSources){
		this.conf = conf;
		this.dataSources = dataSources;
	}
	
	
	public void Initialize() throws SQLException, SystemException{
		logger.debug("Initializing EvPatETLPatStateProcessor.");
		// A single thread runs tasks in submission order, so they never use the shared context at
		// the same time.
		executor = Executors.newFixedThreadPool(1);
		boundedExecutor = new BoundedExecutor(conf.getProcessingQueueLength(), executor);

		if(conf.isUserExternalLoader()){
			context = new EvPatETLExternalLoaderContext(conf, dataSources.getTargetDS(), dataSources.getTargetConnData());
		}
		else{
			context = new EvPatETLJdbcLoaderContext(conf, dataSources.getTargetDS());
		}
		// The context is ready before any task is created for it.
		context.initialize();
	}

	
	@Override
	public void scheduleEvPatStateForProcessing(long CustomerID, byte[] evPatStateBlob) {
		if(logger.isDebugEnabled()) logger.debug("Preparing for EvPatState processing for customerID: " + CustomerID);
		
		if(executor == null || context == null){
			logger.debug("EvPatETLPatStateProcessor not initialized. Cannot process, returning.");
			return;
		}
		
		// null when the task's own Initialize rejects the id and blob.
		AbstractEvPatETLDataLoaderTask loadTask = createDataLoadTask( CustomerID,  evPatStateBlob);
		if( loadTask == null ){
			if(logger.isDebugEnabled()) logger.debug("Cound not create data load task for customer id: " + CustomerID);
			return;
		}
		boundedExecutor.submit(loadTask);			
		if(logger.isDebugEnabled()) logger.debug("Submitted EvPatState processing for customerID: " + CustomerID);
	}

	@Override
	public void waitTillEvPatStatesAreProcessed() {
		if(executor == null )
			return;
		
		logger.debug("Requesting shutdown on event pattern states processing");
		// Customer id -1 with a null blob builds the flush-only task; submitted last, it runs
		// after every earlier task.
		AbstractEvPatETLDataLoaderTask loadTask = createDataLoadTask( -1, null);		
		boundedExecutor.submit(loadTask);
		// Shutdown comes after the flush task is submitted so that task is still accepted.
		executor.shutdown();
		boolean isTerminated = false;
		// Waits in 100 ms steps until the pool finishes; an interrupt is logged and the wait goes
		// on.
		while( !isTerminated ) {
			try {
				isTerminated = executor.awaitTermination(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				if(logger.isDebugEnabled()) logger.debug("Waiting for all event pattern states processing to finish timed out:" , e );
			}			
		}		
		
		try {
			// Cleanup runs only after termination, so no task is still using the statements.
			context.cleanup();
		} catch (SystemException e) {
			if(logger.isDebugEnabled()) logger.debug("Waiting for all event pattern states processing to finish, error in cleaning up context:" , e );
		} catch (SQLException e) {
			if(logger.isDebugEnabled()) logger.debug("Waiting for all event pattern states processing to finish, error in cleaning up context:" , e );
		}		
	}

	
	private AbstractEvPatETLDataLoaderTask createDataLoadTask(long CustomerID, byte[] evPatStateBlob){
		AbstractEvPatETLDataLoaderTask loadTask = null;
		// The task type follows the context type chosen in Initialize.
		if(context instanceof EvPatETLJdbcLoaderContext){
			loadTask = new EvPatETLJdbcDataLoaderTask((EvPatETLJdbcLoaderContext)context);
		}
		else{
			loadTask = new EvPatETLExternalDataLoaderTask((EvPatETLExternalLoaderContext)context);			
		}
		
		if( loadTask.Initialize(CustomerID, evPatStateBlob) )
			return loadTask;
		else
			return null;
	}
}
