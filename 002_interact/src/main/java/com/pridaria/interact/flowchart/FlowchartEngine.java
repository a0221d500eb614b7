package com.pridaria.interact.flowchart;

import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepIntFlowchart;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.DynamicConfigChangeListener;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.ExternalCallout;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.IMonitorObject;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.CustomThreadFactory;
import com.pridaria.interact.util.ThreadPoolUtil;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** 
 * Singleton class which runs Campaign flowcharts.  This class is essentially managment of schedulers running flowcharts 
 * and a notification mechanism when a flowchart is complete.  Note that this class does not provide synchronization, it 
 * and any class which uses it must be synchronized using the IC monitor.  
 * 
 *
 */
public class FlowchartEngine implements DynamicConfigChangeListener {

    private ThreadPoolExecutor executionPool;

    private final ThreadFactory schedulerThreadFactory = new CustomThreadFactory("FlowchartScheduler");

    private static final FlowchartEngine instance = new FlowchartEngine();

    private static FlowchartEngine testImpl = null;

    private Map<Long, FlowchartScheduler> execIdSchedulerMap;
    private Map<Long, FlowchartMonitor> fcMonitorMap;
    private final InteractLogger logger = InteractLogger.getLogger(FlowchartEngine.class);
    private int sequenceNumber = 0;
    private static final int MAX_SEQ_NUM = 100000;
    private FlowchartEngineStats flowchartEngineStats;
    
    private static AtomicBoolean reinitMod =  new AtomicBoolean(false);

    protected FlowchartEngine() {
    }

    public static void initializeUnitTestMode(FlowchartEngine instance) {
        testImpl = instance;
    }

    public void initialize() throws SystemException {
    	// Clears any reinit flag left from a previous run so configuration changes are applied
    	// after initialization.
    	reinitMod.set(false);
        final int SECS_PER_MIN = 60;
        ConfigurationManager configurationManager = com.pridaria.interact.configuration.ConfigurationManager.getInstance();
        FlowchartBean flowchartBean = configurationManager.getFlowchartBean();
        int queueCapacity = flowchartBean.getMaxSizeOfFlowchartEngineInboundQueue();
        int corePoolSize = flowchartBean.getMinNumberOfFlowchartThreads();
        int maximumPoolSize = flowchartBean.getMaxNumberOfFlowchartThreads();
        // Idle timeout is configured in minutes but the pool is given seconds, e.g. 5 minutes
        // becomes 300 seconds.
        long keepAliveTime = flowchartBean.getIdleFlowchartThreadTimeoutInMinutes() * SECS_PER_MIN; // secs per min
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // A bounded queue means that once it is full, the pool grows toward maximumPoolSize before
        // tasks are rejected.
        BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(queueCapacity);
        this.executionPool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, queue,
                this.schedulerThreadFactory, new InteractRejectedExecutionHandler());
        // Starts the core threads now so the first executions do not pay thread start-up cost.
        this.executionPool.prestartAllCoreThreads();
        this.execIdSchedulerMap = new ConcurrentHashMap<Long, FlowchartScheduler>();
        this.fcMonitorMap = new ConcurrentHashMap<Long, FlowchartMonitor>();
        initializeMonitoring();
        FlowchartScheduler.initialize();
        ExternalCallout.initialize();
        this.logger.info("Successfully initialized Flowchart Engine");
    }

    public void shutdown() throws SystemException {
        // Stops accepting work and lets queued schedulers finish; it does not wait for them.
        this.executionPool.shutdown();
        FlowchartScheduler.shutdown();
        ExternalCallout.shutdown();
        MonitoringService.getInstance().unregister(getMonitoredData());
        unregisterAllFlowCharts();
        this.logger.info("Successfully shutdown Flowchart Engine");
    }

    private void unregisterAllFlowCharts() {
        // unregister from monitoring service
        Iterator<FlowchartMonitor> iter = this.fcMonitorMap.values().iterator();
        while (iter.hasNext()) {
            FlowchartMonitor monitor = iter.next();
            try {
                MonitoringService.getInstance().unregister(monitor.getMonitoredData());
                // Entries that fail to unregister stay in the map and are logged rather than
                // aborting the whole loop.
                iter.remove();
            } catch (Exception e) {
                this.logger.error("Unable to unregister flowchart " + monitor.getFlowchartName() + " for ic "
                        + monitor.getIcId(), e);
            }
        }
    }

    private void initializeMonitoring() {
        this.flowchartEngineStats = new FlowchartEngineStats();
        try {
            MonitoringService.initializeSingleton();
            MonitoringService.getInstance().register(getMonitoredData());
        } catch (MonitoringException e) {
            this.logger.error("Error during registration with monitoring service ", e);
        }

    }

    public static FlowchartEngine getInstance() {
        // A test instance, once set, replaces the singleton for every caller.
        if (testImpl != null) {
            return testImpl;
        } else {
            return instance;
        }
    }

    /**
     * Creates runtime flowchart objects (using the Interact runtime representation of cfs.xml) from a list of
     * flowcharts. This method also validates those objects before returning them.
     * 
     */
    public List<Flowchart> createAndValidateRuntimeFlowcharts(String interactChannelName, long interactChannelId,
            List<DepIntFlowchart> flowchartsFromDb, DeploymentCache deploymentCache)
            throws FlowchartValidationException, ConfigurationException, DataAccessException {

        List<Flowchart> runtimeFlowcharts = new LinkedList<Flowchart>();
        // Any flowchart that fails validation throws at once, so none of the list is returned.
        for (DepIntFlowchart flowchartFromDb : flowchartsFromDb) {
            String flowchartXml = flowchartFromDb.getFlowchartXML();
            Flowchart runtimeFlowchart = FlowchartUtil.createFlowchart(flowchartXml, deploymentCache, interactChannelId);
            runtimeFlowchart.validate();
            runtimeFlowcharts.add(runtimeFlowchart);
        }

        return runtimeFlowcharts;
    }

    /**
     * Registers flowcharts with flowchart engine, one instance per interact channel Caller needs to handle catching
     * exceptions (non thrown) from this method by listening to monitor notifications
     * 
     * @param interactChannelName
     * @param interactChannelId
     * @param runtimeFlowcharts
     * @throws DataAccessException
     */
    public void registerRuntimeFlowcharts(String interactChannelName, long interactChannelId,
            List<Flowchart> runtimeFlowcharts) throws DataAccessException {

        Hashtable<Long, Flowchart> flowchartMap = new Hashtable<Long, Flowchart>();
        for (Flowchart flowchart : runtimeFlowcharts) {
            // Fills a local table that is not kept after this method returns.
            flowchartMap.put(flowchart.getFlowchartId(), flowchart);
            // register in monitoring service
            FlowchartMonitor fcMonitor = new FlowchartMonitor(interactChannelId, flowchart.getFlowchartId(),
                    flowchart.getFlowchartName(), interactChannelName);
            try {
                MonitoringService.getInstance().register(fcMonitor.getMonitoredData());
                // The monitor is tracked only when registration succeeds, so later stats updates
                // skip flowcharts that failed to register.
                fcMonitorMap.put(flowchart.getFlowchartId(), fcMonitor);
            } catch (Exception e) {
                this.logger.error("Unable to register flowchart " + flowchart.getFlowchartName() + "  for ic "
                        + interactChannelId, e);
            }
            // Output tables are created even when monitoring registration failed.
            flowchart.getGlobalEvalContext().getFlowchartDBAccess().createOutputTables(flowchart);
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("FlowchartEngine: Registering flowchart id " + flowchart.getFlowchartId()
                        + " for interact channel " + interactChannelId);
            }
        }
    }

    public void unRegisterMonitoring(long interactChannelId) {
        Iterator<FlowchartMonitor> iter = this.fcMonitorMap.values().iterator();
        while (iter.hasNext()) {
            FlowchartMonitor monitor = iter.next();
            // Only monitors of this channel are removed; those that fail to unregister remain
            // tracked.
            if (monitor.getIcId() == interactChannelId) {
                try {
                    MonitoringService.getInstance().unregister(monitor.getMonitoredData());
                    iter.remove();
                } catch (Exception e) {
                    this.logger.error("Unable to unregister flowchart " + monitor.getFlowchartName() + " for ic "
                            + monitor.getIcId(), e);
                }
            }
        }
    }

    /**
     * Executes a flowchart with an audience.  This method queues up the flowchart for execution and should return timely.  
     * <br><br>
     * <b>Thread safety notes:</b> This method should be synchronized with the monitor for the owning interact channel.
     * 
     * @param flowchart
     * @param audienceId
     * @param sessionData
     * @param debug
     *            if log will be written
     * @param keepCellCount
     *            if cell counts will be kept
     * @param notify
     *            the notification callback object used to notify caller when complete
     * @param executionObject
     * @return flowchart execution id
     */
    public long run(Flowchart flowchart, IAudienceID audienceId, IInteractSessionData sessionData, boolean debug,
            boolean keepCellCount, IResultNotification notify, Object executionObject) {
        long executionId = generateExecutionId();
        boolean oldLogSetting = InteractLogger.isLogCfs();
        // The CFS log flag is switched only while the scheduler is built and queued, then restored
        // below; an exception in between leaves it changed.
        InteractLogger.setLogCfs(debug);
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("FlowchartEngine: Scheduling flowchart id " + flowchart.getFlowchartId()
                    + " for execution; execution id=" + executionId);
        }
        FlowchartScheduler scheduler = new FlowchartScheduler(executionId, flowchart, audienceId, debug, keepCellCount,
                notify, executionObject, sessionData);
        // The map entry must exist before execute, because the scheduler may finish and call
        // notifyCompletion at once.
        this.execIdSchedulerMap.put(executionId, scheduler);
        this.executionPool.execute(scheduler);
        this.flowchartEngineStats.incrementNumExecutionsStarted();
        FlowchartMonitor fcMonitor = this.fcMonitorMap.get(flowchart.getFlowchartId());
        if (fcMonitor != null) {
            fcMonitor.getFlowchartStats().incrementNumExecutionsStarted();
        }
        InteractLogger.setLogCfs(oldLogSetting);
        return executionId;
    }
    
    public long run(long executionId, FlowchartScheduler flowchartscheduler) {
    	
    	if (flowchartscheduler ==null)
    	{
    		if (this.logger.isDebugEnabled()) 
    		{
    			this.logger.debug("FlowchartEngine: Cannot run flowchart with executionId :"+ executionId + " as flowchartscheduler is NULL");
    		}
    		return -1;
    		
    	}
    	
        boolean oldLogSetting = InteractLogger.isLogCfs();
        InteractLogger.setLogCfs(flowchartscheduler.isDebug());
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("FlowchartEngine: Scheduling flowchart id " + flowchartscheduler.getFlowchartId()
                    + " for execution; execution id=" + executionId);
        }
        // A scheduler already registered under this id is not queued again, so re-running a
        // prepared scheduler is idempotent.
        if (this.execIdSchedulerMap.containsKey(executionId)) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("FlowchartEngine: Skipping Scheduling flowchart id " + flowchartscheduler.getFlowchartId()
                        + " for execution; execution id=" + executionId);
            }
            return executionId;
        }
        // Registered before execute so that a fast completion can find and remove it in
        // notifyCompletion.
        this.execIdSchedulerMap.put(executionId, flowchartscheduler);
        // If the bounded queue is full, the InteractRejectedExecutionHandler decides the outcome,
        // and the map entry stays in place.
        this.executionPool.execute(flowchartscheduler);
        this.flowchartEngineStats.incrementNumExecutionsStarted();
        FlowchartMonitor fcMonitor = this.fcMonitorMap.get(flowchartscheduler.getFlowchartId());
        if (fcMonitor != null) {
            fcMonitor.getFlowchartStats().incrementNumExecutionsStarted();
        }
        InteractLogger.setLogCfs(oldLogSetting);
        return executionId;
    }

    /**
     * Prepares flowchart chart schedulers to run in the future. Prepare, because these are not added to the execution
     * pool for obvious reasons.
     * 
     * <br><br>
     * <b>Thread safety note:</b> This method should be called by a thread holding the monitor for the Interact channel
     * that "owns" the provided flowchart.
     * 
     * @param flowcharts
     * @param audienceId
     * @param sessionData
     * @param debug
     * @param keepCellCount
     * @param notify
     * @param executionObject
     * @return map where the key is the execution ID and the value is the prepared scheduler
     */
    public HashMap<Long, FlowchartScheduler> prepareFlowChartSchedulersToRun(List<Flowchart> flowcharts,
            IAudienceID audienceId, IInteractSessionData sessionData, boolean debug, boolean keepCellCount,
            IResultNotification notify, Object executionObject) {
        // Insertion order keeps the schedulers in the order of the given flowcharts; the ids are
        // not yet in the engine map, so abort and state lookups will not see them until run is
        // called.
        LinkedHashMap<Long, FlowchartScheduler> prepSchedulers = new LinkedHashMap<Long, FlowchartScheduler>();
        for (Flowchart flowchart : flowcharts) {
            long executionId = generateExecutionId();
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("FlowchartEngine: preparing flowchart scheduler for flowchart " + flowchart.getFlowchartName() + " (" + flowchart.getFlowchartId()
                        + ") for future execution; execution id=" + executionId);
            }
            FlowchartScheduler scheduler = new FlowchartScheduler(executionId, flowchart, audienceId, debug, keepCellCount,
                    notify, executionObject, sessionData);
            prepSchedulers.put(executionId, scheduler);
        }
        return prepSchedulers;
    }

    public void abortExecution(long flowchartExecutionId) throws SystemException {
        FlowchartScheduler scheduler = this.execIdSchedulerMap.get(flowchartExecutionId);
        if (scheduler == null) {
            throw new SystemException(InteractErrorCode.UNKNOWN_FLOWCHART_EXECUTION_ID,
                    new Serializable[] { Long.valueOf(flowchartExecutionId) });
        } else {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("FlowchartEngine: Aborting execution id " + flowchartExecutionId
                        + " for flowchart id " + scheduler.getFlowchartId());
            }
            scheduler.abortExecution();
        }
    }

    public FlowchartExecutionState getExecutionState(long flowchartExecutionId) {
        FlowchartScheduler scheduler = this.execIdSchedulerMap.get(flowchartExecutionId);
        if (scheduler == null) {
            // if execution id is not found, assume it is finished
            return FlowchartExecutionState.FINISHED;
        } else {
            return scheduler.getExecutionstate();
        }
    }

    public long getFlowchartId(long flowchartExecutionId) throws SystemException {
        FlowchartScheduler scheduler = this.execIdSchedulerMap.get(flowchartExecutionId);
        if (scheduler == null) {
            throw new SystemException(InteractErrorCode.UNKNOWN_FLOWCHART_EXECUTION_ID,
                    new Serializable[] { Long.valueOf(flowchartExecutionId) });
        } else {
            return scheduler.getFlowchartId();
        }
    }

    protected void notifyCompletion(IResultNotification callback, FlowchartResult result) {
        // Removing the scheduler first means a later getExecutionState for this id reports
        // FINISHED and abortExecution throws.
        FlowchartScheduler scheduler = this.execIdSchedulerMap.remove(Long.valueOf(result.getFlowchartExecutionId()));
        // Assumes the id is still registered; a second completion for the same id would find null
        // here and throw.
        long executionTimeInNanos = System.nanoTime() - scheduler.getExecutionStartTime();
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("FlowchartEngine: Completed flowchart id " + scheduler.getFlowchartId()
                    + ", execution id " + result.getFlowchartExecutionId() + " in " + executionTimeInNanos + " nanos");
        }
        // The caller is notified before the statistics update, so a slow or failing callback
        // delays or skips the stats for this run.
        callback.notify(result);
        updateFlowchartEngineStats(executionTimeInNanos);
        FlowchartMonitor fcMonitor = this.fcMonitorMap.get(scheduler.getFlowchartId());
        if (fcMonitor != null) {
            fcMonitor.getFlowchartStats().processExecutionCompletion(executionTimeInNanos);
        }
    }

    /**
     * Generates and returns a flowchart execution id. These identifiers are used interally by the flowchart engine (they
     * generally should not be exposed.
     * 
     * Currently, the ids are generated by concatenating the current time in milleseconds with a sequence number between
     * 00000 and 99999. The sequence number is a very basic means to differentiate ids which are generated so fast that
     * they would otherwise have the same value. However, the sequence number does not add to the uniqueness of ids in
     * any way. Therefore uniqueness cannot be guaranteed (e.g. if more than 100,000 executions start in the same
     * millisecond, we will give two execution objects the same id).
     * 
     * Note, the returned id is globally unique but is independent of the lifetime of this FlowchartEngine instance. It
     * will return unique ids as long as this machine hasn't been reset and the time hasn't been changed since the last
     * time the JVM with this instance was started. If a new JVM starts up with a new FlowchartEngine instance, this
     * method will still return globally unique values as long as the original conditions are met (i.e. no reset or time
     * change).
     * 
     */
    private long generateExecutionId() {
        long currentTime = System.currentTimeMillis();
        int nextSequenceNumber = getNextSequenceNumber();
        // Example: time 1700000000000 ms with sequence 42 gives 170000000000000042; the sequence
        // fills the low five decimal digits.
        return (currentTime * MAX_SEQ_NUM) + nextSequenceNumber;
    }

    private synchronized int getNextSequenceNumber() {
        // Wraps from 99999 back to 0, so ids within one millisecond repeat after 100000 calls;
        // synchronized so two threads never get the same number.
        this.sequenceNumber = (this.sequenceNumber + 1) % MAX_SEQ_NUM;
        return this.sequenceNumber;
    }

    public IMonitorObject getMonitoredData() {
        return flowchartEngineStats;
    }

    public void resetMonitoredData() {
        this.flowchartEngineStats.reset();
    }

    private void updateFlowchartEngineStats(long executionTimeInNanos) {
        this.flowchartEngineStats.processExecutionCompletion(executionTimeInNanos);
        this.flowchartEngineStats.setMaximumSchedulerThreads(this.executionPool.getMaximumPoolSize());
        this.flowchartEngineStats.setActiveSchedulerThreads(this.executionPool.getActiveCount());
        this.flowchartEngineStats.setMaximumProcessBoxThreads(FlowchartScheduler.getMaximumProcessBoxThreads());
        this.flowchartEngineStats.setActiveProcessBoxThreads(FlowchartScheduler.getActiveProcessBoxThreads());
        this.flowchartEngineStats.setNumJobsInSchedulerQueue(this.executionPool.getQueue().size());
        this.flowchartEngineStats.setNumJobsInProcessBoxQueue(FlowchartScheduler.getCurrentJobsInProcessBoxQueue());
    }

	@Override
	public boolean reinitConfigurationChanges(
			EnumSet<ConfigChangeArea> configurationChangeAreas) {
		boolean result = false;
		try{
			// The flag makes an overlapping call skip its work while another reinit runs, yet
			// still return true.
			if (configurationChangeAreas != null && !configurationChangeAreas.isEmpty() && !reinitMod.get())
			{
				reinitMod.set(true);
				for (ConfigChangeArea configurationChangeArea : configurationChangeAreas) {
					switch(configurationChangeArea) {
					case FLOWCHART_EXECUTIONPOOL_CONFIG :
					case FLOWCHART_PROCESSBOX_THREAD_CONFIG :
					case FLOWCHART_EXTERNAL_CALLOUT_CONFIG :
					case FLOWCHART_ALL_CONFIG :
						reinitFlowchart(configurationChangeArea);
						break;
					default:
						break;
					}
				}
				reinitMod.set(false);
			}
			// True also when the areas are null or empty, or a reinit was already in progress.
			result = true;
		} catch (Exception exp) {
			reinitMod.set(false);
			logger.error("Reinit Configuration Changes of FlowchartEngine catch exception: " + exp.getMessage());
			return result;
		} finally {
			// Always clears the flag, even if a reinit step threw.
			reinitMod.set(false);
		}
		return result;
	}

	public void reinitFlowchart(ConfigChangeArea configchangeArea) throws SystemException{
		switch(configchangeArea) {
			case FLOWCHART_EXECUTIONPOOL_CONFIG : reinitExecutionPool();
												break;
			case FLOWCHART_PROCESSBOX_THREAD_CONFIG : FlowchartScheduler.reinitialize();
														break;
			case FLOWCHART_EXTERNAL_CALLOUT_CONFIG : ExternalCallout.initialize();
														break;
			case FLOWCHART_ALL_CONFIG : reinitExecutionPool();
										FlowchartScheduler.reinitialize();
										ExternalCallout.initialize();
			// FLOWCHART_ALL_CONFIG runs all three steps and then falls through to the empty
			// default.
			default : break;
		}
		this.logger.info("Successfully reinitialized Flowchart Engine");
	}

	protected void reinitExecutionPool() {
		final int SECS_PER_MIN = 60;
        ConfigurationManager configurationManager = com.pridaria.interact.configuration.ConfigurationManager.getInstance();
        FlowchartBean flowchartBean = configurationManager.getFlowchartBean();
        int corePoolSize = flowchartBean.getMinNumberOfFlowchartThreads();
        int maximumPoolSize = flowchartBean.getMaxNumberOfFlowchartThreads();
        long keepAliveTime = flowchartBean.getIdleFlowchartThreadTimeoutInMinutes() * SECS_PER_MIN; // secs per min
        try {
        	// Invalid settings are logged and the running pool keeps its current sizes; the queue
        	// capacity is never changed here.
        	if (this.executionPool != null && corePoolSize > 0 && keepAliveTime >0 && maximumPoolSize >= corePoolSize) {
        		ThreadPoolUtil.updateThreadPoolExecutor(this.executionPool, corePoolSize, maximumPoolSize, keepAliveTime);
        	} else {
        		this.logger.warn("Reinit Flowchart config with incorrect settings:  corePoolSize " + corePoolSize + " maximumPoolSize " + maximumPoolSize + " keepAliveTime " + keepAliveTime);
        	}
        } catch (Exception exp) {
        	if (this.logger.isDebugEnabled()) {
        		this.logger.debug("Reinit flowchart ThreadPoolExecutor catched Exception: " + exp.getMessage());
        	}
        }

	}
	
	ThreadPoolExecutor getExecutionPoolForTest() {
		return this.executionPool;
	}
}
