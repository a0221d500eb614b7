/*
 * Runs one background task that reloads two configuration beans on a timer and reschedules itself
 * when the configured interval changes. The static initialize call builds the bean manager,
 * refreshes the beans once and publishes the shared instance that getInstance returns. Only when
 * the enable setting is true does it also start a one-thread scheduled executor. Each run
 * refreshes all beans and rereads the interval; if the interval moved, it cancels the periodic
 * task and queues a one-shot task that schedules a new one. The bean getters throw until
 * initialize has run, and getInstance prefers any test instance to the real one.
 */
package com.pridaria.interact.configuration;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.exceptions.BugException;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.bean.DetectAutoReconnectBean;
import com.pridaria.interact.configuration.bean.DetectConfigurationBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.CustomThreadFactory;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is to monitor the configuration change. If the configuration
 * changed no matter it's operated from IntereactConfigurationTool or from PA,
 * it will reflect to Interact server automatically. This service is just light,
 * because it just re-get the whole configurations from configuration manager.
 * 
 */
public class ConfigurationMonitorService {
	
	private static InteractLogger logger = InteractLogger.getLogger(ConfigurationMonitorService.class);
	
	/**
	 * When set through initializeUnitTestMode, getInstance returns this instead of the initialized
	 * instance; setting it back to null restores the normal lookup.
	 */
	private static ConfigurationMonitorService _testImpl = null;

	/**
	 * Set once by initialize and never cleared, so getInstance returns null before initialization
	 * unless a test instance is set.
	 */
	private static ConfigurationMonitorService _configurationManager;
	
	private RefreshableConfigBeanManager _beanManager = null;
	
	private ScheduledThreadPoolExecutor threadExecutor;

	/**
	 * Null means no task is scheduled, and scheduleMonitorTask uses that to choose between
	 * scheduling and cancelling. It is volatile because the executor thread and the initializing
	 * thread both read and write it.
	 */
	private volatile ScheduledFuture<?> futureTask = null;
	
	private static final int default_refreshFrequenceyInMinutes = 5;

	private volatile int refreshFrequenceyInMinutes = default_refreshFrequenceyInMinutes;
	
	private static String REFRSH_INTERVAL_IN_MIN = "Affinium|Interact|services|configurationMonitor|refreshIntervalInMinutes";
	

	private static String SERVICE_ENABLED = "Affinium|Interact|services|configurationMonitor|enable";
	
	private static String CONFIG_REFRESH_THREAD_POOL_NAME = "ConfigurationMontitoring_ThreadPool";
	
	protected ConfigurationMonitorService() {
		// prevent object creation
	}
	
	/**
	 * Reads the interval as a double with 5 as the default and truncates it to whole minutes. A
	 * null, zero or negative result falls back to 5; for example 2.7 becomes 2, while 0.5
	 * truncates to 0 and so becomes 5.
	 */
	private void updateRefreshSchedule() {
		//Update refresh frequencey
		Double val = ConfigurationUtils.getElementIntValue(REFRSH_INTERVAL_IN_MIN, (double) default_refreshFrequenceyInMinutes, true);
		int refreshVal = val != null ? (int) val.doubleValue() : 0;
		if (refreshVal <= 0) {
			// force to default value
			refreshVal = default_refreshFrequenceyInMinutes;
		}
		
		this.refreshFrequenceyInMinutes = refreshVal;
		if (logger.isDebugEnabled()) {
			logger.debug("Config update refresh frequencey is " + this.refreshFrequenceyInMinutes + " minutes");
		}
	}
	
	/**
	 * Switches between two states so that at most one periodic task exists. With no task, it
	 * schedules one with a one-minute initial delay and the current interval as the delay between
	 * runs. With a task, it cancels it without interrupting a run in progress and submits a
	 * one-shot task that calls this method again; that call finds no task and schedules with the
	 * new interval.
	 */
	protected void scheduleMonitorTask() {
		//Enforce single task
		if (logger.isDebugEnabled()) {
			logger.debug("Entering scheduleMonitorTask.");
		}
		
		if (futureTask == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Scheduling config monitor task at a frequencey of " + this.refreshFrequenceyInMinutes + " minutes");
			}
			
			futureTask = threadExecutor.scheduleWithFixedDelay(new Runnable() {

				@Override
				public void run() {
					try {
					_beanManager.refreshAll();
					
					// The old interval is kept so that a change made by updateRefreshSchedule can
					// be seen; going from 5 to 10 minutes triggers a reschedule, while 5 to 5 does
					// not.
					int refreshVal = refreshFrequenceyInMinutes;
					updateRefreshSchedule();
					if (refreshVal != refreshFrequenceyInMinutes) {
						//schedule new refresh task
						scheduleMonitorTask();
					}
					
					} catch (RuntimeException e) {
						// keep the periodic task alive so later runs still happen
						logger.info("Configuration monitor run failed: " + e);
					}
				}
			}, 1, refreshFrequenceyInMinutes, TimeUnit.MINUTES);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling current config monitor task");
			}
			
			ScheduledFuture<?> task = futureTask;
			futureTask = null;
			task.cancel(false);
			
			// The executor has one thread, so this rescheduling task runs only after the current
			// run returns.
			threadExecutor.submit(new Runnable() {

				@Override
				public void run() {
					// reschedule task with new frequencey in seperate thread so current Executor task can finish
					scheduleMonitorTask();
				}
			});
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Exiting scheduleMonitorTask.");
		}
		return;
	}

	public static ConfigurationMonitorService getInstance() {
		if (_testImpl != null) {
			return _testImpl;
		}
		
		return _configurationManager;
	}
	
	public static void initializeUnitTestMode(ConfigurationMonitorService testImpl) {
		_testImpl = testImpl;
	}
	
	private static boolean isServiceEnabled() {
		//Check if ConfigurationMonitoringService is enabled
		boolean isConfigServiceEnabled = ConfigurationUtils.getElementBooleanValue(SERVICE_ENABLED, false, false);
		if (!isConfigServiceEnabled) {
			logger.info("Configuration monitoring service not enabled.");
		} else {
			logger.info("Configuration monitoring service is enabled.");
		}
		
		return isConfigServiceEnabled;
	}
	
	/**
	 * Synchronized and guarded by the null check, so repeated or concurrent calls build the
	 * instance only once. The instance is published before the executor exists, so getInstance
	 * returns it even when monitoring is disabled.
	 */
	public static synchronized void initialize() throws ConfigurationException, EnvironmentException {
		
		if (_configurationManager != null) {
			//Instance already exist. No need to initialize again.
			return;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Initializing Configuration monitor service ConfigurationMonitorService::initialize");
		}

		RefreshableConfigBeanManager beanManager = new RefreshableConfigBeanManager();
		
		beanManager.addConfigBean(new DetectConfigurationBean());

		beanManager.addConfigBean(new DetectAutoReconnectBean());

		// The beans are refreshed before the instance becomes reachable through getInstance.
		beanManager.refreshAll();

		ConfigErrors errors = null;

		List<ConfigErrors.Entry> errorList = ((errors != null) ? errors.getErrorsAndWarnings() : null);
		if (errorList != null && errorList.size() > 0) {
			for (int x = 0; x < errorList.size(); x++) {
				ConfigErrors.Entry entry = errorList.get(x);
				System.err.println("Config error for path:" + entry.getPath().getPropertyPathForLog());		        
			}
			throw new ConfigurationException(InteractErrorCode.CONFIG_ERROR);
		}
		
		ConfigurationMonitorService service = new ConfigurationMonitorService();
		service._beanManager = beanManager;
		_configurationManager = service;
		
		if (!isServiceEnabled()) {
			if (logger.isDebugEnabled()) {
					logger.debug("Configuration monitor will not be started as its disabled.");
			}
		} else {
			_configurationManager.threadExecutor = new ScheduledThreadPoolExecutor(1, new CustomThreadFactory(CONFIG_REFRESH_THREAD_POOL_NAME));
			_configurationManager.threadExecutor.setMaximumPoolSize(1);
			// The keep-alive is set before allowCoreThreadTimeOut(true), which rejects a
			// keep-alive of zero. Together they let the single thread end after five idle minutes
			// and be recreated for the next run.
			_configurationManager.threadExecutor.setKeepAliveTime(5, TimeUnit.MINUTES);
			_configurationManager.threadExecutor.allowCoreThreadTimeOut(true);
			
			// The interval must be read first because scheduleMonitorTask uses the current field
			// value as the period.
			_configurationManager.updateRefreshSchedule();
			_configurationManager.scheduleMonitorTask();
		}
			
		if (logger.isDebugEnabled()) {
			logger.debug("finished Initializing Configuration monitor service ConfigurationMonitorService::initialize");
		}
	}
	
	public void logBeans() {
		if (_beanManager == null) {
			throw new BugException("Calling logBeans, but ConfigBeanManager not yet initialized");
		}
	}

	public DetectConfigurationBean getDetectConfigurationBean() {
		if (_beanManager == null) {
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		}
		return (DetectConfigurationBean) _beanManager.getConfigBean(DetectConfigurationBean.class);
	}
	
	public DetectAutoReconnectBean getDetectAutoReconnectBean() {
		if (_beanManager == null) {
			throw new BugException("Calling getConfigBean, but ConfigBeanManager not yet initialized");
		}
		return (DetectAutoReconnectBean) _beanManager.getConfigBean(DetectAutoReconnectBean.class);
	}
	
	/**
	 * Stops only the executor, which is null when monitoring was disabled; under the executor's
	 * default policy the periodic task does not run after shutdown. The bean manager and the
	 * shared instance stay in place, so the getters keep returning beans.
	 */
	public synchronized void shutdown() throws ConfigurationException {
	
		if (this.threadExecutor != null) {
			this.threadExecutor.shutdown();
		}
	}
}
