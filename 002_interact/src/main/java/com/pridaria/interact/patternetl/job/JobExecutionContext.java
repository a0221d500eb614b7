package com.pridaria.interact.patternetl.job;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.app.conf.IConfiguration;
import com.pridaria.interact.patternetl.datamodel.EntityRegistry;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.patternetl.notifications.IJobProgress;
import com.pridaria.interact.patternetl.report.IPatternTracker;
import com.pridaria.interact.patternetl.report.PatternTracker;
import com.pridaria.interact.patternetl.tasks.ForkJoinTask;
import com.pridaria.interact.patternetl.tasks.IJobExecutionContext;
import com.pridaria.interact.patternetl.util.BoundedExecutor;
import com.pridaria.interact.patternetl.util.ConnectionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * JobExecutionContext includes any common resources that are shared between different tasks 
 */
public class JobExecutionContext implements IJobExecutionContext {

    /*
     * ExecutorService requires lock for their creation/re-creation/shutDown 
     * Creation of ExecutorService is one time operation, so their creation need not be thread safe
     * 
     */
    private volatile ExecutorService initExecutor = null;
    
    /**
     * Set to null only by shutdownETLWriterExecutor, so getETLWriterExecutor returns null after
     * shutdown.
     */
    private volatile ExecutorService etlWriteExecutor = null;
    private volatile BoundedExecutor etlWriteBoundedExecutor;
    
    public final IConfiguration configuration;

    /**
     * Emptied again by cleanup() through initialize().
     */
    public final EntityRegistry entityRegistry =  new EntityRegistry();

    public final IJobProgress  jobProgress;

    public final ConnectionManager conManager;
    
    public final IPatternTracker patTracker;
    
    private ForkJoinTask lastExecutionTask;

    /**
     * Seeded from nanoTime, so counts differ between job contexts while staying increasing within
     * one.
     */
    private AtomicLong counter = new AtomicLong(System.nanoTime());
    
    private JobModificationCountsTracker modCountsTracker = new JobModificationCountsTracker();
    
    protected final InteractLogger logger = InteractLogger.getLogger(getClass());
    
    
    public JobExecutionContext(IConfiguration configuration, IJobProgress jobProgress) throws MigrationDAOException {
        this.configuration = configuration;
        //Job Progress tracker, that will serve all the task creation notifications
        this.jobProgress = jobProgress;
        
        //Creates Init Executor whose resources are allocated to all the tasks
        initExecutor = JobExecutorsFactory.createInitExecutor(configuration, null);
        
        //Creates ETL Writer Executor whose resources are allocated to all the tasks
        etlWriteExecutor = JobExecutorsFactory.createDBUpdateExecutor(configuration, null);
        
        // Bounds how much work can be queued onto the ETL writer pool, using the configured queue
        // length.
        etlWriteBoundedExecutor = new BoundedExecutor(configuration.getQueueLength(), this.etlWriteExecutor);
               
        //Single Connection manager providing connections for all the task
        this.conManager = new ConnectionManager(
                configuration.getRuntimeConnectionData(),
                configuration.getRTDSConnectionPoolSize(),
                configuration.getTargetConnectionData(),
                configuration.getTargetDSConnectionPoolSize());

        // Null when reporting is disabled, so callers of getPatTracker must check for null.
        this.patTracker = configuration.getReportConfig().isEnabled() ? new PatternTracker(this) : null;        
    }

    
    @Override
    public ExecutorService getInitExecutor() {
        return this.initExecutor;
    }

    @Override
    public BoundedExecutor getETLWriterExecutor() {
        // Returns null once shutdownETLWriterExecutor has run.
        return this.etlWriteBoundedExecutor;
    }
    
    @Override
	public IConfiguration getConfiguration() {
		return configuration;
	}

    @Override
    public ConnectionManager getConManager() {
		return conManager;
	}

    @Override
    public EntityRegistry getEntityReg() {
		return entityRegistry;
	}

	@Override
	public IJobProgress getJob() {
		return jobProgress;
	}

	/**
     * Shuts down executors used by the job.
     */
    public void shutDown() {
		if (logger.isDebugEnabled()) {
			logger.debug("In TaskExecutionContext shutdown.");
			logger.debug("Shutting down all task executors.");
		}

		shutdownInitExecutor();
		// Both pools only stop accepting work here; already submitted tasks keep running.
		shutdownETLWriterExecutor();
	}

    /**
     * Performs cleanup operation.
     */
    public void cleanup()	{
		if (logger.isDebugEnabled()) {
			logger.debug("In TaskExecutionContext cleanup.");
			logger.debug("Shutting down DBConnection manager.");
		}
		// Shutting down DB Connection manager
		conManager.shutdown();
		// Empties the registry so it holds no entities after the job, after connections are
		// released.
		entityRegistry.initialize();
	}

    /**
     * Waits till all the tasks are completed.
     */
    public void waitTillAllTasksAreCompleted() 	{
    	if (logger.isDebugEnabled()) {
    		logger.debug("In TaskExecutionContext waitTillAllTasksAreCompleted.");
    	}

		if (logger.isDebugEnabled()) {
			logger.debug("Waiting for init executor to finish all the tasks.");
		}
		waitForExecutorToFinish(initExecutor);

		if (logger.isDebugEnabled()) {
			logger.debug("Waiting for ETL writer executor to finish all the tasks.");
		}
		// The ETL writer pool is waited on second, since init tasks may still hand work to it.
		waitForExecutorToFinish(etlWriteExecutor);
	}
    
    protected boolean waitForExecutorToFinish(ExecutorService executor) {
        if (executor == null) {
            //No executor to wait for
            return true;
        }

        boolean isTerminated = false;
        try {
            // awaitTermination only returns true after shutdown was requested, so this waits for
            // the running and queued tasks once shutDown has run.
            isTerminated =  executor.awaitTermination(30, TimeUnit.DAYS);
        }  catch (InterruptedException e) {
            // An interrupt is logged and reported as not terminated; the thread's interrupt flag
            // is not restored.
            if (logger.isDebugEnabled()) {
                logger.debug("Timed out when waiting for executor to finish:", e);
            }
        }
        return isTerminated;
    }

    /**
     * Synchronized so concurrent shutdown calls do not race; repeated calls after termination do
     * nothing.
     */
    public synchronized void shutdownInitExecutor() {
        if (this.initExecutor != null
                && !this.initExecutor.isTerminated()) {
            this.initExecutor.shutdown();
        }
    }
    
    public synchronized void shutdownETLWriterExecutor() {
        if (this.etlWriteExecutor != null
                && !this.etlWriteExecutor.isTerminated()) {
            // The bounded wrapper is cleared first so new callers get null rather than a wrapper
            // around a shut-down pool.
            this.etlWriteBoundedExecutor = null;
            this.etlWriteExecutor.shutdown();
        }
    }

    @Override
    public ForkJoinTask getLastExecutionTask() {
        return lastExecutionTask;
    }

    public void setLastExecutionTask(ForkJoinTask lastExecutionTask) {
        this.lastExecutionTask = lastExecutionTask;
    }
    
    @Override
    public long getNextCount() {
        // Unique, increasing value shared by all tasks of the job.
        return counter.incrementAndGet();
    }

	@Override
	public JobModificationCountsTracker getJobModCountsTracker() {
		return modCountsTracker;
	}

	@Override
	public IPatternTracker getPatTracker() {
		return patTracker;
	}
  
}
