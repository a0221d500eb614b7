/*
 * Central logging hub for runtime treatment activity. It builds contact, response, cross-session
 * response, learning, eligibility, defaulted, event, user event and user-defined records, wraps
 * each in a message and hands it to a consumer from MessageConsumerFactory that runs on the stats
 * or history thread pool. initialize() must run first: it creates the message services for the
 * areas enabled in configuration, four pools, and fixed-delay tasks that push a no-argument flush
 * message of each type through the same pools. Services, pools, scheduled handles and learning
 * switches are all static and shared. reinitConfigurationChanges resizes pools and reschedules or
 * cancels flush tasks on configuration changes, and shutdown() flushes, waits and stops
 * everything.
 */
package com.pridaria.interact.services;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.chrhetl.types.ResponseType;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.interact.api.InteractServiceWorker;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.ConfigurationMonitorService;
import com.pridaria.interact.configuration.DynamicConfigChangeListener;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.configuration.bean.ServicesBean;
import com.pridaria.interact.constraints.ConstraintStateManager;
import com.pridaria.interact.detectintegration.DetectStreamServletClientFactory;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.eventactions.LogResponseEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.runtime.OfferAttributeValueTracker;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.TrackingCodeType;
import com.pridaria.interact.services.contact.ContactData;
import com.pridaria.interact.services.contact.ContactDataMessage;
import com.pridaria.interact.services.contact.ContactDataMessageSvc;
import com.pridaria.interact.services.contact.ContactStatusCodeAction;
import com.pridaria.interact.services.contact.PresentedOffer;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.services.contact.TreatmentDataManager;
import com.pridaria.interact.services.defaultedstats.DefaultedStatsData;
import com.pridaria.interact.services.defaultedstats.DefaultedStatsMessage;
import com.pridaria.interact.services.defaultedstats.DefaultedStatsMessageSvc;
import com.pridaria.interact.services.eligibilitystats.EligibilityStatsData;
import com.pridaria.interact.services.eligibilitystats.EligibilityStatsMessage;
import com.pridaria.interact.services.eligibilitystats.EligibilityStatsMessageSvc;
import com.pridaria.interact.services.eventactivity.EventActivityData;
import com.pridaria.interact.services.eventactivity.EventActivityMessage;
import com.pridaria.interact.services.eventactivity.EventActivityMessageSvc;
import com.pridaria.interact.services.eventactivity.UserEventActivityData;
import com.pridaria.interact.services.eventactivity.UserEventActivityMessage;
import com.pridaria.interact.services.eventactivity.UserEventActivityMessageSvc;
import com.pridaria.interact.services.jmx.MsgTypeStats;
import com.pridaria.interact.services.jmx.ServicesStats;
import com.pridaria.interact.services.learning.LearningData;
import com.pridaria.interact.services.learning.LearningDataMessage;
import com.pridaria.interact.services.learning.LearningDataMessageSvc;
import com.pridaria.interact.services.logging.UserDefinedData;
import com.pridaria.interact.services.logging.UserDefinedDataMessage;
import com.pridaria.interact.services.logging.UserDefinedDataMessageSvc;
import com.pridaria.interact.services.response.ResponseData;
import com.pridaria.interact.services.response.ResponseDataMessage;
import com.pridaria.interact.services.response.ResponseDataMessageSvc;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.services.xsessionresponse.IXSessionResponseData;
import com.pridaria.interact.services.xsessionresponse.XSessionResponseData;
import com.pridaria.interact.services.xsessionresponse.XSessionResponseDataMessage;
import com.pridaria.interact.services.xsessionresponse.XSessionResponseDataMessageSvc;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.treatment.OfferAttributes;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningContext;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;
import com.pridaria.interact.util.CustomThreadFactory;
import com.pridaria.interact.util.LRUMap;
import com.pridaria.interact.util.ThreadPoolUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**
 * Implements DynamicConfigChangeListener so configuration changes reach
 * reinitConfigurationChanges. Almost all state lives in static fields, so every instance works on
 * the same services and pools.
 */
public class ServicesManager implements DynamicConfigChangeListener {
	/**
	 * Protected so other code goes through getServicesInstance, while a subclass can still be
	 * built and installed with initializeUnitTestMode(ServicesManager).
	 */
	protected ServicesManager () {
	}

	/**
	 * Returns the installed test instance if there is one; otherwise creates the shared instance
	 * on first use. initialize() replaces the shared instance, but because state is static, an
	 * older reference behaves the same.
	 */
	public static ServicesManager getServicesInstance () {
		
		// A non-null test instance wins over the real one, even after initialize() has run.
		if (_testImpl != null) {
			return _testImpl;
		} else if (_servicesManager == null) {
			_servicesManager = new ServicesManager ();
		}
		return _servicesManager;
	}
	
	/**
	 * The instance given here is what getServicesInstance returns from then on; passing null
	 * restores the normal lookup.
	 */
	public static void initializeUnitTestMode (ServicesManager testImpl) {
		_testImpl = testImpl;
	}
	
	/**
	 * Must run before any logging method, because those methods use the pools, services and stats
	 * created here. Being static synchronized, it shares the class lock with shutdown and the
	 * reinit methods, so none of them interleave.
	 */
	public synchronized static void initialize() throws SystemException {

		// Clears the guard that makes reinitConfigurationChanges return early while a reinit is in
		// progress.
		reinitMod.set(false);

		_servicesManager = new ServicesManager ();

		// _svcsStats is created before registration, so if monitoring registration fails the error
		// is only logged and the per-area stats getters used below still work.
		try {
			_svcsStats = new ServicesStats ();
			MonitoringService.initializeSingleton();
			MonitoringService.getInstance().register(_svcsStats);
		} catch (MonitoringException e) {
			_logger.error("Error during ServicesManager registration with monitoring service ", e);
		}
		// The factory is set up before any consumer is requested from it, either by a logging call
		// or by a flush task scheduled below.
		MessageConsumerFactory.initialize();

		// Collects the stats object of each enabled area, so registerServices and
		// unregisterServices handle exactly those areas.
		monitoredList = new ArrayList<MsgTypeStats>();

		// Each enabled area gets its own service, initialized with its own stats object. A
		// disabled area leaves its service field null; only reinitContactHist and
		// reinitResponseHist can create one later.
		if (isContactHistLogEnabled ()) {
			_contactDataMessageSvc =  new ContactDataMessageSvc ();
			_contactDataMessageSvc.initialize(_svcsStats.getCHStats());
			monitoredList.add(_svcsStats.getCHStats());
		}
		if (isDefaultedStatsLogEnabled ()) {
			_defaultedStatsMessageSvc = new DefaultedStatsMessageSvc ();
			_defaultedStatsMessageSvc.initialize(_svcsStats.getDefStats());
			monitoredList.add(_svcsStats.getDefStats());
		}
		if (isEligibleOppStatsLogEnabled ()) {
			_eligibilityStatsMessageSvc = new EligibilityStatsMessageSvc ();
			_eligibilityStatsMessageSvc.initialize(_svcsStats.getEligStats());
			monitoredList.add(_svcsStats.getEligStats());
		}
		if (isEventActivityStatsLogEnabled()) {
			_eventActivityMessageSvc = new EventActivityMessageSvc();
			_eventActivityMessageSvc.initialize(_svcsStats.getEvtActStats());
			monitoredList.add(_svcsStats.getEvtActStats());
		}
		if (isUserEventActivityLogEnabled()) {
			_userEventActivityMessageSvc = new UserEventActivityMessageSvc();
			_userEventActivityMessageSvc.initialize(_svcsStats.getUserEvtActStats());
			monitoredList.add(_svcsStats.getUserEvtActStats());
		}
		if (isResponseHistLogEnabled ()) {
			_responseDataMessageSvc = new ResponseDataMessageSvc ();
			_responseDataMessageSvc.initialize(_svcsStats.getRHStats());
			monitoredList.add(_svcsStats.getRHStats());
		}
		// The learning service is created whatever the configuration says, and it gets no stats
		// object; logLearning likewise passes null stats with each learning message.
		_learningDataMessageSvc = new LearningDataMessageSvc ();
		_learningDataMessageSvc.initialize(null);
		
		// Cross-session response and custom logger services follow the same pattern as the areas
		// above: create, initialize with their stats, add to the monitored list.
		if (isXSessionResponseHistLogEnabled ()) {
			_xsessionresponseDataMessageSvc = new XSessionResponseDataMessageSvc();
			_xsessionresponseDataMessageSvc.initialize(_svcsStats.getXSRHStats());
			monitoredList.add(_svcsStats.getXSRHStats());
		}
		
		if (isCustomerLoggerEnabled ()) {
			_customLoggerDataMessageSvc = new UserDefinedDataMessageSvc ();
			_customLoggerDataMessageSvc.initialize(_svcsStats.getCustomLoggerStats());
			monitoredList.add(_svcsStats.getCustomLoggerStats());
		}
		
		// Pool sizes and flush periods are read from this bean once at startup. Later changes
		// reach them only through reinitTreadManagement and the other reinit methods.
		ServicesBean bean = ConfigurationManager.getInstance().getServicesBean ();
		
		// The stats pool runs eligibility, defaulted, event, user event and learning consumers.
		// Its queue is a bounded ArrayBlockingQueue and no rejection handler is given, so the
		// default abort policy applies: once the queue is full and maxPoolSize threads are busy,
		// execute throws RejectedExecutionException to whoever submitted the task.
		_statsThreadPool = new ThreadPoolExecutor (
			bean.getStatsThreadPoolCfg ().getCorePoolSize (), 
			bean.getStatsThreadPoolCfg ().getMaxPoolSize (), 
			bean.getStatsThreadPoolCfg ().getKeepAliveTimeSecs (), TimeUnit.SECONDS, 
			new ArrayBlockingQueue <Runnable> (bean.getStatsThreadPoolCfg().getQueueCapacity ()),
			new CustomThreadFactory(SERVICES_MANAGER_STATS_THREADPOOL_NAME)
		);
		
		// The history pool runs contact, response, cross-session response and custom logger
		// consumers, and has the same bounded-queue behaviour as the stats pool.
		_histThreadPool = new ThreadPoolExecutor (
			bean.getHistThreadPoolCfg ().getCorePoolSize (), 
			bean.getHistThreadPoolCfg ().getMaxPoolSize (), 
			bean.getHistThreadPoolCfg ().getKeepAliveTimeSecs (), TimeUnit.SECONDS, 
			new ArrayBlockingQueue <Runnable> (bean.getHistThreadPoolCfg ().getQueueCapacity ()),
			new CustomThreadFactory(SERVICES_MANAGER_HIST_THREADPOOL_NAME)
		);
		
		// This scheduled pool only triggers the periodic FlushCachedDataThread tasks; the flushing
		// work itself is passed on to the stats or history pool.
		_flushCacheThreadPool = new ScheduledThreadPoolExecutor (
				bean.getFlushCacheThreadPoolCfg ().getCorePoolSize (),
				new CustomThreadFactory(SERVICES_MANAGER_FLUSH_CACHE_THREADPOOL_NAME));
		
		// Sized from the flush-cache configuration as well, because there is no separate setting
		// for it; it runs only RunExternalLoaderThread tasks.
		_runExternalLoaderThreadPool = new ScheduledThreadPoolExecutor (
				bean.getFlushCacheThreadPoolCfg ().getCorePoolSize (),
				new CustomThreadFactory(SERVICES_MANAGER_RUN_LOADER_THREADPOOL_NAME));
	
		// Initial delay and period are both the insert period, so the first flush comes one period
		// after startup. With fixed delay, each later run starts that many seconds after the
		// previous run ends. Example: a period of 60 gives a first flush at 60 s and the next 60 s
		// after that flush returns.
		if(isDefaultedStatsLogEnabled()){
			futureOfDefaultedStatsCache = _flushCacheThreadPool.scheduleWithFixedDelay(
				new FlushCachedDataThread(_statsThreadPool, new DefaultedStatsMessage(), _defaultedStatsMessageSvc, _svcsStats.getDefStats())
			,bean.getDefaultedStatsCacheCfg().getInsertPeriodInSecs()
			,bean.getDefaultedStatsCacheCfg().getInsertPeriodInSecs()
			,TimeUnit.SECONDS);
		}
		// Eligibility stats are flushed on their own period through the stats pool, with the
		// eligibility stats object.
		if(isEligibleOppStatsLogEnabled()){
			futureOfEligibilityStatsCache = _flushCacheThreadPool.scheduleWithFixedDelay(
				new FlushCachedDataThread(_statsThreadPool, new EligibilityStatsMessage(), _eligibilityStatsMessageSvc, _svcsStats.getEligStats())
			,bean.getEligOpsStatsCacheCfg().getInsertPeriodInSecs()
			,bean.getEligOpsStatsCacheCfg().getInsertPeriodInSecs()
			,TimeUnit.SECONDS);
		}
		// Event activity stats are flushed the same way through the stats pool, on the event
		// activity period.
		if(isEventActivityStatsLogEnabled()){
			futureOfEventActivityCache = _flushCacheThreadPool.scheduleWithFixedDelay(
				new FlushCachedDataThread(_statsThreadPool, new EventActivityMessage(), _eventActivityMessageSvc, _svcsStats.getEvtActStats())
			,bean.getEventActivityCacheCfg().getInsertPeriodInSecs()
			,bean.getEventActivityCacheCfg().getInsertPeriodInSecs()
			,TimeUnit.SECONDS);
		}
		
		if(isUserEventActivityLogEnabled()){
			// User event activity is flushed with a UserEventActivityMessage and the user event
			// activity stats, through the user event activity service.
			futureOfEventPatternCache = _flushCacheThreadPool.scheduleWithFixedDelay(
				new FlushCachedDataThread(_statsThreadPool, new UserEventActivityMessage(), _userEventActivityMessageSvc, _svcsStats.getUserEvtActStats())
			,bean.getUserEventActivityCacheCfg().getInsertPeriodInSecs()
			,bean.getUserEventActivityCacheCfg().getInsertPeriodInSecs()
			,TimeUnit.SECONDS);
		}
		
		// The contact history schedule depends on whether the initialized service reports a loader
		// service. Without one, it is flushed on the cache period. With one, the file period
		// drives both a flush task and a second task on the loader pool.
		if(isContactHistLogEnabled()){
			if(_contactDataMessageSvc.getLoaderService()==null) {
				futureOfContactHistCache = _flushCacheThreadPool.scheduleWithFixedDelay(
					new FlushCachedDataThread(_histThreadPool, new ContactDataMessage(), _contactDataMessageSvc, _svcsStats.getCHStats())
					,bean.getContactHistCacheCfg().getInsertPeriodInSecs()
					,bean.getContactHistCacheCfg().getInsertPeriodInSecs()
					,TimeUnit.SECONDS);
			}
			else {
				// Every task stores its own handle in its own field, so reinitContactHist can
				// check, cancel and replace each of them separately.
				futureOfContactHistFileCache = _flushCacheThreadPool.scheduleWithFixedDelay(
						new FlushCachedDataThread(_histThreadPool, new ContactDataMessage(), _contactDataMessageSvc, _svcsStats.getCHStats())
						,bean.getContactHistFileCfg().getInsertPeriodInSecs()
						,bean.getContactHistFileCfg().getInsertPeriodInSecs()
						,TimeUnit.SECONDS);
				// The loader task runs the same loader service instance that the contact service
				// returned at this point, on the same period as the file flush.
				futureOfContactHistExternalLoaderThread = _runExternalLoaderThreadPool.scheduleWithFixedDelay(
						new RunExternalLoaderThread(_contactDataMessageSvc.getLoaderService())
						,bean.getContactHistFileCfg().getInsertPeriodInSecs()
						,bean.getContactHistFileCfg().getInsertPeriodInSecs()
						,TimeUnit.SECONDS);
			}
		}
		
		// Read once here and not updated by any reinit method in this class, so a change to this
		// setting only affects logResponseAndLearning after initialize runs again.
		actionOnOrphanedResponse = bean.getActionOnOrphanedResponse();
		
		// Response history makes the same choice as contact history between the cache period, and
		// the file period plus a loader task.
		if(isResponseHistLogEnabled()){
			if(_responseDataMessageSvc.getLoaderService()==null) {
				futureOfResponseHistCache = _flushCacheThreadPool.scheduleWithFixedDelay(
					new FlushCachedDataThread(_histThreadPool, new ResponseDataMessage(), _responseDataMessageSvc, _svcsStats.getRHStats())
					,bean.getResponseHistCacheCfg().getInsertPeriodInSecs()
					,bean.getResponseHistCacheCfg().getInsertPeriodInSecs()
					,TimeUnit.SECONDS);
			}
			else {
				futureOfResponseHistFileCache = _flushCacheThreadPool.scheduleWithFixedDelay(
						new FlushCachedDataThread(_histThreadPool, new ResponseDataMessage(), _responseDataMessageSvc, _svcsStats.getRHStats())
						,bean.getResponseHistFileCfg().getInsertPeriodInSecs()
						,bean.getResponseHistFileCfg().getInsertPeriodInSecs()
						,TimeUnit.SECONDS);
				futureOfResponseHistExternalLoaderThread = _runExternalLoaderThreadPool.scheduleWithFixedDelay(
						new RunExternalLoaderThread(_responseDataMessageSvc.getLoaderService())
						,bean.getResponseHistFileCfg().getInsertPeriodInSecs()
						,bean.getResponseHistFileCfg().getInsertPeriodInSecs()
						,TimeUnit.SECONDS);
			}
		}
		
		// Cross-session responses and the custom logger have no loader variant; their flush always
		// runs through the history pool.
		if(isXSessionResponseHistLogEnabled()){
			futureOfXSessResponseCache = _flushCacheThreadPool.scheduleWithFixedDelay(
					new FlushCachedDataThread(_histThreadPool, new XSessionResponseDataMessage(), _xsessionresponseDataMessageSvc,_svcsStats.getXSRHStats()
					),bean.getXSessionResponseHandlingCacheCfg().getInsertPeriodInSecs()
					,bean.getXSessionResponseHandlingCacheCfg().getInsertPeriodInSecs()
					,TimeUnit.SECONDS);
		}
		
        if (isCustomerLoggerEnabled ()) {
    		// The custom logger flush is scheduled on the custom logger cache period and reports
    		// into the custom logger stats.
    		futureOfCustomLoggerCache = _flushCacheThreadPool.scheduleWithFixedDelay(
                new FlushCachedDataThread(
                    _histThreadPool,
                    new UserDefinedDataMessage(), 
                    _customLoggerDataMessageSvc,
                    _svcsStats.getCustomLoggerStats()
                ),
                bean.getCustomLoggerCacheCfg().getInsertPeriodInSecs(),
                bean.getCustomLoggerCacheCfg().getInsertPeriodInSecs(),
                TimeUnit.SECONDS);
        }
		// The event pattern state and treatment data managers start after the pools and flush
		// tasks exist. shutdown stops them only after the worker pools have been drained or have
		// timed out.
		EventPatternStateManager.initialize();
		TreatmentDataManager.initialize();
		
		//register the enabled services' stats with the monitoring service
		registerServices();

		// Any optimization type other than the exact string NoLearning turns learning on at
		// runtime, including a null type, because "NoLearning".equals(null) is false.
		// reinitializeOfferServing repeats these two reads.
		String optType = ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
		learningEnabled = !"NoLearning".equals(optType);
		alwaysLog = ConfigurationManager.getInstance().getOfferServingBean().isAlwaysLogLearningAttributes();
		// Started last, after every service, pool and flush task above has been set up.
		ConfigurationMonitorService.initialize();
	}

	/**
	 * Unit-test setup that builds stats, monitoring registration, the factory and the four pools.
	 * It creates no message services, schedules no flush tasks, and leaves the learning switches
	 * and managers untouched. The ConfigurationMonitorService is not initialized here either,
	 * which is why shutdown checks it for null.
	 */
	public synchronized static void initializeUnitTestMode() throws SystemException {

		reinitMod.set(false);

		_servicesManager = new ServicesManager ();
		try {
			_svcsStats = new ServicesStats ();
			MonitoringService.initializeSingleton();
			MonitoringService.getInstance().register(_svcsStats);
		} catch (MonitoringException e) {
			_logger.error("Error during ServicesManager registration with monitoring service ", e);
		}
		MessageConsumerFactory.initialize();

		monitoredList = new ArrayList<MsgTypeStats>();
			
			
		ServicesBean bean = ConfigurationManager.getInstance().getServicesBean ();
		
		_statsThreadPool = new ThreadPoolExecutor (
			bean.getStatsThreadPoolCfg ().getCorePoolSize (), 
			bean.getStatsThreadPoolCfg ().getMaxPoolSize (), 
			bean.getStatsThreadPoolCfg ().getKeepAliveTimeSecs (), TimeUnit.SECONDS, 
			new ArrayBlockingQueue <Runnable> (bean.getStatsThreadPoolCfg().getQueueCapacity ()),
			new CustomThreadFactory(SERVICES_MANAGER_STATS_THREADPOOL_NAME)
		);
		
		_histThreadPool = new ThreadPoolExecutor (
			bean.getHistThreadPoolCfg ().getCorePoolSize (), 
			bean.getHistThreadPoolCfg ().getMaxPoolSize (), 
			bean.getHistThreadPoolCfg ().getKeepAliveTimeSecs (), TimeUnit.SECONDS, 
			new ArrayBlockingQueue <Runnable> (bean.getHistThreadPoolCfg ().getQueueCapacity ()),
			new CustomThreadFactory(SERVICES_MANAGER_HIST_THREADPOOL_NAME)
		);
		
		_flushCacheThreadPool = new ScheduledThreadPoolExecutor (
				bean.getFlushCacheThreadPoolCfg ().getCorePoolSize (),
				new CustomThreadFactory(SERVICES_MANAGER_FLUSH_CACHE_THREADPOOL_NAME));
		
		_runExternalLoaderThreadPool = new ScheduledThreadPoolExecutor (
				bean.getFlushCacheThreadPoolCfg ().getCorePoolSize (),
				new CustomThreadFactory(SERVICES_MANAGER_RUN_LOADER_THREADPOOL_NAME));
	
	}

	/**
	 * Registers each stats object from the monitored list. A failure for one entry is logged and
	 * the loop continues with the rest. Returns at once if no list was built or no area was
	 * enabled.
	 */
	private static void registerServices() {

		if(monitoredList == null || monitoredList.isEmpty()) return;
		
		for(MsgTypeStats monitored : monitoredList){
			try{
				MonitoringService.getInstance().register(monitored);
			} catch (MonitoringException e) {
				_logger.error("Failed to register service with monitoring service ", e);
			}
		}
	}

	/**
	 * The mirror of registerServices for shutdown: a failed unregister is logged and the remaining
	 * entries are still processed.
	 */
	private static void unregisterServices() {

		if(monitoredList == null || monitoredList.isEmpty()) return;
		
		for(MsgTypeStats monitored : monitoredList){
			try{
				MonitoringService.getInstance().unregister(monitored);
			} catch (MonitoringException e) {
				_logger.error("Failed to unregister service with monitoring service ", e);
			}
		}
	}
	
	/**
	 * The order matters. First a final flush is queued for every area enabled right now. Then the
	 * thread sleeps for termWaitSecs so those flushes can run. Then the pools stop accepting work,
	 * and the method waits up to termWaitSecs for each worker pool. The two scheduled pools are
	 * shut down but not awaited; with the executor's default policy, their periodic tasks do not
	 * run again after shutdown.
	 */
	public synchronized static void shutdown () throws SystemException {

		//Flush the cached data
		if(isDefaultedStatsLogEnabled()){
			// These final flushes go through the same bounded pools as normal traffic. If a pool
			// is saturated, execute throws RejectedExecutionException and shutdown stops at that
			// point.
			flushCachedData (_statsThreadPool, new DefaultedStatsMessage(), _defaultedStatsMessageSvc, _svcsStats.getDefStats());
		}
		
		if(isEligibleOppStatsLogEnabled()){
			flushCachedData (_statsThreadPool, new EligibilityStatsMessage(), _eligibilityStatsMessageSvc, _svcsStats.getEligStats());
		}
		
		if(isEventActivityStatsLogEnabled()){
			flushCachedData (_statsThreadPool, new EventActivityMessage(), _eventActivityMessageSvc, _svcsStats.getEvtActStats());
		}
		
		if(isUserEventActivityLogEnabled()){
			flushCachedData (_statsThreadPool, new UserEventActivityMessage(), _userEventActivityMessageSvc, _svcsStats.getUserEvtActStats());
		}
		
		if(isContactHistLogEnabled()){
			// History areas flush through the history pool, while the stats areas above use the
			// stats pool.
			flushCachedData (_histThreadPool, new ContactDataMessage(), _contactDataMessageSvc, _svcsStats.getCHStats());
		}
		if(isResponseHistLogEnabled()){
			flushCachedData (_histThreadPool, new ResponseDataMessage(), _responseDataMessageSvc, _svcsStats.getRHStats());
		}	

		if(isXSessionResponseHistLogEnabled()){
			flushCachedData (_histThreadPool, new XSessionResponseDataMessage(), _xsessionresponseDataMessageSvc, _svcsStats.getXSRHStats());
		}	
		
		if(isCustomerLoggerEnabled()){
			flushCachedData (_histThreadPool, new UserDefinedDataMessage(), _customLoggerDataMessageSvc, _svcsStats.getCustomLoggerStats());
		}
		
        // Constraint state is uninitialized after the final flushes are queued but before the
        // pools stop.
        ConstraintStateManager.getInstance ().unInitialize ();

		unregisterServices();
		
        // Example: termWaitSecs of 5 gives a 5000 ms sleep, then up to 5 s for the stats pool and
        // up to 5 s more for the history pool, so shutdown can take about 15 s.
        int waitTime = ConfigurationManager.getInstance ().getServicesBean ().getStatsThreadPoolCfg ().getTermWaitSecs();
        // Any exception from the sleep, including an interrupt, is swallowed and shutdown moves on
        // to stopping the pools.
        try {
            Thread.sleep (waitTime * 1000); // Allow time to flush pending data
        } catch(Exception e) {}
        
        _statsThreadPool.shutdown ();
        _histThreadPool.shutdown ();
        _flushCacheThreadPool.shutdown ();
        _runExternalLoaderThreadPool.shutdown ();
        
        try {
        	// A timeout makes awaitTermination return false without an exception, and shutdown
        	// continues. Only an exception such as InterruptedException is wrapped in a
        	// SystemException, and that also skips the manager shutdowns below.
        	_statsThreadPool.awaitTermination (waitTime, TimeUnit.SECONDS);
        	_histThreadPool.awaitTermination (waitTime, TimeUnit.SECONDS);
		} catch(Exception e) {
            throw new SystemException(InteractErrorCode.SERVICES_MANAGER_SHUTDOWN_EXCEPTION, null, e);
		}                 
		EventPatternStateManager.shutDown();
		TreatmentDataManager.shutdown();
		// Checked for null because initializeUnitTestMode never initializes the configuration
		// monitor.
		if (ConfigurationMonitorService.getInstance() != null) {
			ConfigurationMonitorService.getInstance().shutdown();
		}
		DetectStreamServletClientFactory.shutdown();
	}

	/**
	 * Returns the union of the column names that the enabled contact, response and cross-session
	 * services report for one audience level. A name used by several services appears once. The
	 * result is cached per level in an LRU map of 10 entries, so it is computed once per level
	 * until that entry is evicted.
	 */
	public Set<String> getColumnNamesForCHRHLogging(String audienceLevel) {
		BaseDataCache.DataCacheKey key = new BaseDataCache.DataCacheKey(audienceLevel);
		Set<String> columns = columnNamesForCHRHLogging.get(key);
		if (columns == null) {
			columns = new HashSet<String>();
			// Only the global switches are checked here; the per-audience table settings used by
			// the logging paths are not consulted.
			if(isContactHistLogEnabled()){
				columns.addAll(((BaseConsumableMessageSvc)_contactDataMessageSvc).getColumnNames(audienceLevel));
			}
			if(isResponseHistLogEnabled()){
				columns.addAll(((BaseConsumableMessageSvc)_responseDataMessageSvc).getColumnNames(audienceLevel));
			}
			if (isXSessionResponseHistLogEnabled ()) {
				columns.addAll(((BaseConsumableMessageSvc)_xsessionresponseDataMessageSvc).getColumnNames(audienceLevel));
			}
			columnNamesForCHRHLogging.put(key, columns);
		}
		return columns;
	}

    /**
     * Logs each TreatmentData object in the list to the contact history log (if enabled for the audience level)
     * and optionally to learning. The treatments should belong to the same audience and to the session that is
     * passed in.
     */
    public void logContactAndLearning(IAudienceID audienceId, List<TreatmentData> treatments, String contactStatusCode, ContactStatusCodeAction action, 
            boolean isContact, Date contactDate, InteractSession session, DeploymentCache deploymentCache,
            Map<String, Object> eventParameters ) throws SystemException {
        // A null or empty list does nothing. Null entries inside the list are skipped, one by one,
        // in the loop below.
        if(treatments == null || treatments.isEmpty()) return;

        Iterator<TreatmentData> iter = treatments.iterator();
        while(iter.hasNext()) {
        	TreatmentData itreatment = iter.next();
            if(itreatment == null) continue;

    		// TreatmentDataManager records the contact for each non-null treatment whenever
    		// isContact is set. This happens even when contact history is not logged for the
    		// audience.
    		if (isContact) {
    			TreatmentDataManager.getInstance().contact(itreatment);
    		}
        	
	        // Per-audience check: the global switch, plus a profile with both the contact history
	        // table and the offer attribute table set. The session's presented count for the offer
	        // goes up only on this path, and only after logContact has returned.
	        if (isContactHistLogEnabled(audienceId.getAudienceLevel())) {
	            logContact(session, itreatment, contactDate, action, contactStatusCode);
	            session.incrementNumberOfTimesOfferHasBeenPresented(itreatment.getOffer().getOfferId());
	        }
	        // Learning is decided separately from contact history. A true contact uses learning
	        // context 1 and any other call uses context 5.
	        if (shouldLogLearning(itreatment.getSelectionMethod())) {
	        	logLearning(getLearningContextOnContact (isContact), itreatment, session);
	        }
        }
    }
    
    /**
     * Convenience overload: it takes the audience from the session, and the deployment cache for
     * the session's interactive channel, then delegates to the main overload.
     */
    public void logContactAndLearning( InteractSession session, List<TreatmentData> treatments, String contactStatusCode, ContactStatusCodeAction action,
        boolean isContact, Date contactDate, Map<String, Object> eventParameters ) throws SystemException {
    	logContactAndLearning(session.getAudienceId(), treatments, contactStatusCode, action, isContact, contactDate, session, 
    			DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId()), eventParameters);
    }
    
    /**
     * Returns a new LearningContext object set with a contacted value, as the method name implies.
     *
     * @return the new ILearningContext.
     */
    protected static ILearningContext  getLearningContextOnContact (boolean isTrueContact) {
    	// Together with getLearningContextOnResponse, these codes cover 1 to 5: 1 and 5 for
    	// contacts; 2, 3 and 4 for responses.
    	LearningContext learningContext;
    	if (isTrueContact) {
    		learningContext = new LearningContext (1);
    	} else {
            learningContext = new LearningContext (5);
        }
        
        return learningContext;
    }

    /**
     * See documentation of logContactAndLearning
     *
     */
    private void logContact(InteractSession session, TreatmentData trmt, Date contactDate, 
        ContactStatusCodeAction contactAction, String contactStatusCode) throws SystemException {
        
        // Builds one contact history record in this order: treatment fields, the offer's
        // parameterized attribute values, user-defined columns, then learning settings. It then
        // queues the record on the history pool and returns before the record is stored.
        ContactData data = new ContactData();
        data.setAudienceId(trmt.getAudienceId());
        data.setCellId(trmt.getCellId());
        data.setCampaignId(trmt.getCampaignId());
        data.setContactDate(contactDate);
        // The contact type comes from the action's code. The status code string is stored
        // separately and is not used to derive it.
        data.setContactType(contactAction.getActionCode());
        data.setContactStatusCode(contactStatusCode);
        data.setEffectiveDate(trmt.getEffectiveDate());
        data.setExpirationDate(trmt.getExpirationDate());
        
        IOffer offer = trmt.getOffer ();
        long offerId = offer.getOfferId();
        String sessionId = session.getId();
        Map<Long, Object> offerAttributesForCH = new HashMap<Long, Object>();
        // Casts the treatment's offer to PresentedOffer; an offer of any other IOffer type fails
        // here with ClassCastException.
        Map<Long, Object> offerAttributes = ((PresentedOffer)offer).getOfferAttributesById();
        // The deployment's offer supplies the attribute definitions. If the session's deployment
        // has no offer with this id, a warning is logged and no contact record is queued for this
        // treatment.
        IOffer depOffer = session.getDeployment().getOffer(offerId);
        if (depOffer == null) {
        	_logger.warn("Invalid offer " + offerId);
        	return;
        }
        List<DepOfferAttribute> depOfferAttributes = ((OfferAttributes)depOffer.getOfferAttributes()).getDepOfferAttributes();
        for (DepOfferAttribute depAttr : depOfferAttributes) {

        	// only parameterized offer attributes are logged to the contact history
        	if (!depAttr.getTemplateAttribute().isParameter()) continue;

        	// A parameterized attribute that is absent from the presented offer's map is still
        	// recorded, with a null value.
        	Long attrId = depAttr.getAttributeId();
			Object value = offerAttributes.get(attrId);
			offerAttributesForCH.put(attrId, value);

			// log offer attribute value
			OfferAttributeValueTracker.OfferAttributeValueLogEntry valueEntry = OfferAttributeValueTracker.OfferAttributeValueLogEntry.create(
				sessionId, 
				trmt.getAudienceId(),
				offerId, 
				attrId, 
				value,
				null);

			// Each attribute value written to contact history is also sent to the value tracker,
			// with the session id and the treatment's audience.
			OfferAttributeValueTracker.trackOfferAttributeValue(_logger, valueEntry);
        }
        // The attribute map holds only parameterized attributes, keyed by attribute id.
        data.setOfferAttributes(offerAttributesForCH);
        data.setOfferId(offerId);
        data.setTreatmentCode(trmt.getTreatmentCode());
        data.setCampaignId(trmt.getCampaignId());
        // The column list belongs to the audience level of the treatment's own audience, which was
        // set on the record above.
        Set<String> columnNames = ((ContactDataMessageSvc) _contactDataMessageSvc).getColumnNames(data.getAudienceId().getAudienceLevel());
        Map<String, Object> userVariables = trmt.getUserVariables();
        // Each column is filled by priority: session data first, then the treatment's user
        // variables, then the presented offer's attribute of the same name. Example: a column
        // present in both the session and the treatment takes the session value. When all three
        // give null, the column is still added, with null.
        for(String col  : columnNames) {
        	Object value = session.getSessionData(col);
        	if (value == null) {
        		value =  userVariables.get(col);
        	}
        	if (value == null) {
        		value = ((PresentedOffer) offer).getAllOfferAttributes().getValueByName(col);
        	}
            data.addUserDefinedVars(col, value);
        }
        // Selection method and learning columns are added only when the deployment has learning
        // enabled.
        populateLearningConfig(data, trmt);
        
        _histThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
        	new ContactDataMessage (data), _contactDataMessageSvc, _histThreadPool, _svcsStats.getCHStats(), InteractLogger.isLogCfs()
        ));        
    }

    /**
     * Logs the eligibility of the given treatments to the eligibility stats log, as a single message.
     *
     */
    public void logEligibilityStats(List<ITreatment> treatments, long ipId, String ipName,
        Calendar timeStamp, long icId, String icName, DeploymentCache deploymentCache) throws SystemException {
        // All treatments go into one batched message, so a single consumer task on the stats pool
        // handles the whole list.
        List<EligibilityStatsMessage> eligibleOffers = new ArrayList<EligibilityStatsMessage>();

        Iterator<ITreatment> iter = treatments.iterator();
        while(iter.hasNext()) {
        	ITreatment treatment = iter.next();
            EligibilityStatsData data = new EligibilityStatsData();
            data.setCellId(treatment.getCellId());
            // A null cell code or cell name becomes an empty string, so those two fields are never
            // null in the record.
            data.setCellCode(treatment.getCellCode()==null?"": treatment.getCellCode());
            data.setCellName(treatment.getCellName()==null?"": treatment.getCellName());
            // Date and time ids come from the same Calendar. Example: 14:35 gives time id 143500,
            // and the date id is that day written as yyyyMMdd.
            data.setDateId(calculateDateID (timeStamp));
            data.setTimeId(calculateTimeID (timeStamp));
            data.setInteractionPointId(ipId);
            data.setInteractionPointName(ipName);
            data.setOfferId(treatment.getOffer().getOfferId());
            data.setOfferName(treatment.getOffer().getOfferName());
            data.setInteractiveChannelId(icId);
            data.setInteractiveChannelName(icName);
            
            Long campaignId = deploymentCache.getCampaignId(treatment.getCellId());
            // A cell with no campaign in the deployment cache is logged with campaign id 0 instead
            // of being dropped.
            data.setCampaignId(campaignId != null ? campaignId : 0);
            eligibleOffers.add(new EligibilityStatsMessage(data));
        }
        
        // An empty treatment list queues nothing. A null list fails earlier, at the iterator call.
        if(eligibleOffers.size() > 0) {
        	_statsThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
        		new EligibilityStatsMessage (eligibleOffers),
        		_eligibilityStatsMessageSvc, _statsThreadPool, _svcsStats.getEligStats(), InteractLogger.isLogCfs()
        	));
        } 
    }

    /**
     * Logs one event activity record per event in eventList to the event activity log.
     *
     */
    public void logEventActivity(long icId, String icName,
        Collection <EventDefinition> eventList, Date timeStamp) throws SystemException {
        // A null or empty collection does nothing. Unlike eligibility stats, each event becomes
        // its own message and its own task on the stats pool.
        if(eventList == null || eventList.size() ==0) return;

        Iterator<EventDefinition> iter = eventList.iterator();
        while(iter.hasNext()) {
            EventDefinition event = iter.next();
            EventActivityData data = new EventActivityData();
            // Every event in the call uses the same timestamp, so they all get the same date and
            // time ids.
            data.setDateId(calculateDateID (timeStamp));
            data.setTimeId(calculateTimeID (timeStamp));
            data.setEventId(event.getId());
            data.setEventName(event.getName());
            data.setInteractChannelId(icId);
            data.setInteractChannelName(icName);
            data.setCategoryName(event.getCategoryName());
            data.setCategoryId(event.getCategoryId());
            
            _statsThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
        		new EventActivityMessage (data), _eventActivityMessageSvc, _statsThreadPool, _svcsStats.getEvtActStats(), InteractLogger.isLogCfs()
        	));        
        }
    }

    /**
     * Records one event for one audience member. Whether user event activity logging is enabled is
     * left to the caller to check.
     */
    public void logUserEventActivity(IAudienceID audienceId, long icId, String icName, EventDefinition event, Date timeStamp) throws SystemException {
        UserEventActivityData data = new UserEventActivityData();
        data.setEventId(event.getId());
        data.setEventName(event.getName());
        data.setInteractChannelId(icId);
        data.setInteractChannelName(icName);
        data.setCategoryName(event.getCategoryName());
        data.setCategoryId(event.getCategoryId());
        data.setDateId(calculateDateID (timeStamp));
        data.setTimeId(calculateTimeID (timeStamp));
        data.setAudienceId(audienceId);

        // The stats pool runs this consumer, and the user event activity stats object counts it.
        _statsThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
    		new UserEventActivityMessage(data), _userEventActivityMessageSvc, _statsThreadPool, _svcsStats.getUserEvtActStats(), InteractLogger.isLogCfs()
    	));        
    }

    /**
     * Logs a defaulted stats record for the given segment.
     *
     */
    public void logDefaultedStats(long icId, long ipId, String ipName, 
        Segment s, Date timeStamp) throws SystemException {
        // Makes no enabled check itself; the Set overload below checks the switch before calling
        // it for each segment.
        DefaultedStatsData data = new DefaultedStatsData();
        data.setDateId(calculateDateID (timeStamp));
        data.setTimeId(calculateTimeID (timeStamp));
        data.setInteractionPointId(ipId);
        data.setInteractionPointName(ipName);
        data.setInteractiveChannelId(icId);
        data.setSegmentId(s.getSegmentId());
        data.setSegmentName(s.getSegmentName());
        
        _statsThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
    		new DefaultedStatsMessage (data), _defaultedStatsMessageSvc, _statsThreadPool, _svcsStats.getDefStats(), InteractLogger.isLogCfs()
    	));        
    }
    
    /**
     * Logs a defaulted stats record for each of the given segments, if defaulted stats logging is enabled.
     *
     */
    public void logDefaultedStats(long icId, long ipId, String ipName, 
        Set<Segment> segments, Date timeStamp) throws SystemException {
        // Every segment shares one timestamp, so all rows from one call get identical date and
        // time ids. A disabled switch skips the loop entirely, so even a null set is not touched.
        if(isDefaultedStatsLogEnabled()) {
            for (Segment segment: segments) {
                logDefaultedStats(icId, ipId, ipName, segment, timeStamp);
            }
        }
    }

    /**
     * Logs the treatment to the response history log (if enabled for the audience level) and, for true responses,
     * optionally to learning. Responses to treatments that were not contacted are handled according to the
     * configured ActionOnOrphanedResponse.
     * 
     */
    public void logResponseAndLearning (TreatmentData treatment, EventActionEnum eventType,
        String responseTypeCode, ResponseTypeCodeAction responseAction, boolean isTrueResponse,
        Date responseDate, InteractSession session, Map<String, Object> eventParameters) throws SystemException {
    	
    	if(treatment == null) return;

    	// The audience comes from the treatment, falling back to the session's audience when the
    	// treatment has none. The per-audience checks below use this audience.
    	IAudienceID audienceId = treatment.getAudienceId() == null ? session.getAudienceId() : treatment.getAudienceId();

    	//check for orphan response
    	if(!treatment.isContacted() && actionOnOrphanedResponse!=ActionOnOrphanedResponse.NoAction){
    		// Orphaned response: the treatment was never marked as contacted. Warning logs the
    		// orphan and carries on. Skip logs an error and returns, so no response history,
    		// learning or responded offer code is recorded. NoAction bypasses the whole block.
    		long offerId = treatment.getOffer().getOfferId();
    		String icName = session.getInteractiveChannelName();
    		String ipName = session.getInteractionPointName();
    		if(actionOnOrphanedResponse==ActionOnOrphanedResponse.Warning){
    			_logger.warn(String.format(orphanedResponseWarnMessage, offerId, audienceId.toString(), icName, ipName));
    		}
    		else if(actionOnOrphanedResponse==ActionOnOrphanedResponse.Skip){
    			_logger.error(String.format(orphanedResponseErrorMessage, offerId, audienceId.toString(), icName, ipName));
    			return;
    		}
    	}
    	
    	// History is written only when the global switch is on and a response history table is set
    	// for this audience level. Learning below is decided independently.
    	if (isResponseHistLogEnabled(audienceId.getAudienceLevel())) {
	        ResponseData data = new ResponseData();
	        data.setAudienceId(audienceId);
	        data.setResponseDate(responseDate);
	        // The response type stored is the action's code; the raw response type code is kept in
	        // its own field.
	        data.setResponseType(responseAction.getActionCode());
	        data.setTreatmentCode(treatment.getTreatmentCode());
	        data.setResponseTypeCode(responseTypeCode);
	        Set<String> columnNames = ((ResponseDataMessageSvc) _responseDataMessageSvc).getColumnNames(data.getAudienceId().getAudienceLevel());
	        Map<String, Object> userVariables = treatment.getUserVariables();
	        // Same priority order as in logContact: session data, then treatment user variables,
	        // then the offer attribute of the same name.
	        for(String col  : columnNames) {
	        	Object value = session.getSessionData(col);
	        	if (value == null) {
	        		value =  userVariables.get(col);
	        	}
	        	if (value == null) {
	        		value = ((PresentedOffer)treatment.getOffer()).getAllOfferAttributes().getValueByName(col);
	        	}
	            data.addUserDefinedVars(col, value);
	        }
	        populateLearningConfig(data, treatment);
	        // Queued on the history pool. The caller does not wait for the write.
	        _histThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
	        	new ResponseDataMessage (data), _responseDataMessageSvc, _histThreadPool, _svcsStats.getRHStats(), InteractLogger.isLogCfs()
	        ));
    	}
    	// Only true responses reach learning and the session's responded-offer codes. Example: a
    	// LogAccept with isTrueResponse false writes response history but neither of these.
    	if (isTrueResponse && shouldLogLearning(treatment.getSelectionMethod())) {
			logLearning(
        		getLearningContextOnResponse (eventType, responseTypeCode, isTrueResponse), 
        		treatment, 
        		session);	
		}
        if (isTrueResponse) {
        	session.addRespondedOfferCode(treatment.getOffer().getOfferCode());
        }
    }
    
    /**
     * Returns a new LearningContext object for a response of the given event type, carrying the response type code.
     *
     * @return the new ILearningContext.
     */
    protected static ILearningContext getLearningContextOnResponse (EventActionEnum eventType,
    	String responseTypeCode, boolean isTrueResponse) {
    	// Trace: LogAccept and true gives 2; LogAccept and false gives 4; LogReject gives 3
    	// whatever isTrueResponse is; any other event type gives 4. Every context carries the
    	// response type code, which may be null.
    	LearningContext learningContext;
        
    	if (EventActionEnum.LogAccept == eventType) {
    		if (isTrueResponse) {
    			learningContext = new LearningContext (2);
    		} else {
                learningContext = new LearningContext (4);
            }
    	} else if (EventActionEnum.LogReject == eventType) {
    		learningContext = new LearningContext (3);
    	} else {
            learningContext = new LearningContext (4);
        }
        learningContext.setResponseCode (responseTypeCode); 

        return learningContext;
    }
    
    /**
   	 * Returns true for rejects. For accepts, returns true if the response is counted as an accept: when
   	 * logToLearningAsAccept is 1, when there is no response code, or when the response code is configured as
   	 * LogAccept. Returns false otherwise.
     */
    protected static boolean shouldWeSuppressOnResponse(ResponseType responseType,
    	String responseTypeCode, int logToLearningAsAccept) {
    	// A true result means either a reject or a response that counts as an accept. Example: an
    	// Accept with logToLearningAsAccept 0 and code X configured as LogAccept returns true; if
    	// X has no configured action, the result is false. A null or other response type also
    	// returns false.
    	if (ResponseType.Reject == responseType) {
    		return true;
    	}
    	
    	boolean countedAsAccept = false;
    	if (ResponseType.Accept == responseType) {
    		// Only the value 1 forces an accept here; any other value falls through to the
    		// response code checks below.
    		if (logToLearningAsAccept == 1) {
    			countedAsAccept = true;
    		} else if (StringUtils.isBlank(responseTypeCode)) { // assume null/empty responsecode == no response code, meaning will be counted as an accept
    			countedAsAccept = true;
    		} else {
    			// non blank response code - see if the code is configured as an accept or not
    			ResponseTypeCodeAction action = ConfigurationManager.getInstance().getServicesBean().getActionForResponseTypeCode(responseTypeCode);
    			// no configured action is not counted as an accept
    			countedAsAccept = (action == null ? false : (action == ResponseTypeCodeAction.LogAccept));
    		}
    	}
    	return countedAsAccept;
    }

	/**
	 * Returns true if learning is enabled both at runtime and in the deployment, and either
	 * alwaysLog is set or the RT selection method is not 0.
	 */
	private boolean shouldLogLearning(int rtSelectionMethod) {
		// The debug trace builds a stack trace on every call while debug logging is on. Index 1 of
		// that trace is the immediate caller of this method.
		if (_logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			StackTraceElement[] stackTraces = (new Exception()).getStackTrace();
			if (stackTraces != null && stackTraces.length > 2) {
				StackTraceElement ele = stackTraces[1];
				msg.append("Being called from: ").append(ele.getClassName())
						.append(".").append(ele.getMethodName()).append("\n\t");
			}
			msg.append("Learning enabled at RT: ").append(learningEnabled).append("; ")
					.append("Learning enabled in deployment: ").append(
							DeploymentCacheManager.getInstance().isLearningEnabled()).append("; ")
					.append("alwaysLog: ").append(alwaysLog).append("; ")
					 .append("RT selection method: ").append(rtSelectionMethod);
			_logger.debug(msg.toString());
		}
		// Three conditions must all hold: runtime optimization type other than NoLearning,
		// learning enabled in the deployment, and either alwaysLog or a non-zero selection method.
		// Example: learning on everywhere, alwaysLog false and selection method 0 returns false.
		if (learningEnabled && DeploymentCacheManager.getInstance().isLearningEnabled()) {
			if (alwaysLog || rtSelectionMethod != 0) {
				return true;
			}
		}
		return false;

	}
	
	protected void logLearning( ILearningContext learningContext, TreatmentData trmt, IInteractSession session ) {

		// A treatment without an offer is logged at info level and skipped, instead of failing the
		// caller.
		IOffer offer = trmt.getOffer();
		if (offer == null) {
			_logger.info("Treatment " + trmt.getTreatmentCode() + " does not have an offer associated, cannot be logged to learning");
			return;
		}

		if (_logger.isDebugEnabled()) {
			_logger.debug ("calling ServicesManager.logLearning for offer:" + offer.getOfferCode() + " with context " +
				(learningContext == null?"null":learningContext.getLearningContext()));
		
		}
		// The learning record holds the session, the context and the offer; the consumer reads
		// them on a stats pool thread after this method has returned.
		LearningData data = new LearningData();
		data.setInteractSession(session);
		data.setLearningContext(learningContext);
		data.setOffer(offer);
		
		// Null stats match the learning service, which was initialized without a stats object in
		// initialize().
		_statsThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
			new LearningDataMessage (data), _learningDataMessageSvc, _statsThreadPool, null, InteractLogger.isLogCfs()
		));        
	}

	public void logXSessionResponse (IAudienceID audienceId, String trackingCode, int trackingCodeType, long offerId,
			Date responseDate, EventActionEnum eventType, String responseTypeCode, InteractSession session, Map<String, Object> eventParameters) throws SystemException {

		// Checks only the global switch, not the per-audience table setting.
		if (!isXSessionResponseHistLogEnabled ()) return ;
		
		if (_logger.isDebugEnabled()) {
			_logger.debug ("Calling ServicesManager.logXSessionResponse:" + audienceId.getAudienceLevel());
		}
		
		XSessionResponseData data = new XSessionResponseData ();
		data.setAudienceId (audienceId);
        data.setResponseDate(responseDate);

		// Only LogAccept and LogReject map to a response type. Any other event type throws
		// UnsupportedOperationException before anything is queued.
		final ResponseType responseType;
        switch(eventType) {
        case LogAccept:{
        	responseType = ResponseType.Accept;
        	break;
        }
        case LogReject:{
        	responseType = ResponseType.Reject;
        	break;
        }
        default: {
        	throw new UnsupportedOperationException("Unsupported action type " + eventType.name());
        }
        }
        // Stored as the enum ordinal. logLearning(DeploymentCache, ...) turns it back into a
        // ResponseType by indexing values(), so the order of ResponseType constants has to stay
        // the same for stored values to keep their meaning.
        data.setResponseType(responseType.ordinal ());
        data.setResponseTypeCode(responseTypeCode);

		data.setTrackingCodeType (trackingCodeType);
		data.setInteractiveChannelId (session.getInteractiveChannelId());
		// The offer id is set only when the tracking code type equals the OfferCode ordinal; for
		// other types this call leaves it unset.
		if(trackingCodeType == TrackingCodeType.OfferCode.ordinal ())
		  {
		    data.setOfferId (offerId);
		  }
		data.setTrackingCode (trackingCode);
        Set<String> columnNames = ((XSessionResponseDataMessageSvc) _xsessionresponseDataMessageSvc).getColumnNames(data.getAudienceId().getAudienceLevel());
        // Unlike contact and response history, only session data fills these columns; a missing
        // value is stored as null.
        for(String col  : columnNames) {
        	Object value = session.getSessionData(col);
            data.addUserDefinedVars(col, value);
        }
		
		_histThreadPool.execute (MessageConsumerFactory.getMessageConsumer (new XSessionResponseDataMessage (data)
		   ,_xsessionresponseDataMessageSvc, _histThreadPool, _svcsStats.getXSRHStats(), InteractLogger.isLogCfs()));
	}
	
	public void logLearning(DeploymentCache icDeployment, TreatmentData trmt,
			IXSessionResponseData xSessionResponseData) {

		// Replays a stored cross-session response into learning. It rebuilds the event type and
		// the true-response flag from the record, creates a separate session that carries the
		// record's audience and variables, and then takes the common logLearning path.
		if (trmt == null) {
			return;
		}
		if (!shouldLogLearning (trmt.getSelectionMethod())) {
			// return without logging if it isn't supposed to be logged based on the learning config
			return;		
		}
		
		// True exactly when the stored type is Accept, so LogResponseEventAction receives it as a
		// flag only for accepts.
		boolean logToLearningAsAccept = false; 
		// accepts are logged to learning as accepts
		if (ResponseType.Accept.ordinal() == xSessionResponseData.getResponseType()) {
			logToLearningAsAccept = true;
		}
		
		// Indexing values() with the stored ordinal throws ArrayIndexOutOfBoundsException for a
		// value outside the enum's range.
		ResponseType responseType = ResponseType.values()[xSessionResponseData.getResponseType()];
		final EventActionEnum eventType;
		switch (responseType) {
		case Accept: {
			eventType = EventActionEnum.LogAccept;
			break;
		}
		case Reject: {
			eventType = EventActionEnum.LogReject;
			break;
		}
		default: {
			// A response type other than Accept or Reject becomes Undefined, which
			// getLearningContextOnResponse turns into context 4.
			eventType = EventActionEnum.Undefined;
			break;
		}
		}
		
		// The action resolved for the code decides whether this is a true response: LogAccept or
		// LogReject count as true, and anything else as false. A null action would throw
		// NullPointerException at the switch.
		ResponseTypeCodeAction responseAction = LogResponseEventAction.getResponseTypeAction(eventType, xSessionResponseData.getResponseTypeCode(), logToLearningAsAccept);
		boolean isTrueResponse;
		switch (responseAction) {
		case LogAccept: {
			responseType = ResponseType.Accept;
			isTrueResponse = true;
			break;
		}
		case LogReject: {
			responseType = ResponseType.Reject;
			isTrueResponse = true;
			break;
		}
		default: {
			isTrueResponse = false;
			break;
		}
		}
		
		// A new session instance, not a live one, carries the record's audience and user-defined
		// variables to learning. Its id is taken from the UACISessionID entry when that entry is
		// present.
		InteractSession session = new InteractSession (false);
		session.setAudienceId (xSessionResponseData.getAudienceId());
		
		Map<String,Object>sessionData = xSessionResponseData.getUserDefinedVars();
		session.addSessionData(sessionData);
		if (sessionData.get("UACISessionID") != null) {
			session.setId((String) sessionData.get("UACISessionID"));
		}
		// call LogLearning
		logLearning (
			getLearningContextOnResponse (eventType, xSessionResponseData.getResponseTypeCode(), isTrueResponse),
			trmt, 
			session);	
	}
	
	public void logCustomLoggerEvent(InteractSession session) throws SystemException {
		if (isCustomerLoggerEnabled()) {
			_logger.debug ("Calling ServicesManager.logUserDefinedData");
			// The target table name is read from the session data key UACICustomLoggerTableName. A
			// missing, empty or whitespace-only name logs nothing.
			InteractSessionData sessionData = (InteractSessionData) session.getSessionData ();
			String tableName = (String) sessionData.getValue ("UACICustomLoggerTableName");
			
			if(tableName == null || tableName.trim ().length () < 1) {
				return;
			}
			// The createCopy result, not the live session data object, is what gets wrapped and
			// queued on the history pool.
			IInteractSessionData clonedMap = sessionData.createCopy ();
			UserDefinedData data = new UserDefinedData(tableName, clonedMap);

			_histThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
				 new UserDefinedDataMessage (data)
					 ,_customLoggerDataMessageSvc, _histThreadPool, _svcsStats.getCustomLoggerStats(), InteractLogger.isLogCfs()));
			
		}
	}
	
	/**
	 * Copies a cross-session response record field by field into a response history record,
	 * including its selection method and user-defined variables, then queues it on the history
	 * pool. No enabled or per-audience check is made here, and learning is not touched.
	 */
	public void logResponse(IXSessionResponseData xSessionResponseData) throws SystemException {
		if (_logger.isDebugEnabled())
			_logger.debug ("ServicesManager:logResponse. Processing record:" + xSessionResponseData);

		ResponseData data = new ResponseData();
		data.setAudienceId(xSessionResponseData.getAudienceId());
        data.setResponseDate(xSessionResponseData.getResponseDate());
        // The response type is passed on as the stored integer, which logXSessionResponse wrote as
        // a ResponseType ordinal.
        data.setResponseType(xSessionResponseData.getResponseType());
        data.setTreatmentCode(xSessionResponseData.getTreatmentCode());
        data.setResponseTypeCode(xSessionResponseData.getResponseTypeCode());
        data.setUserDefinedVars (xSessionResponseData.getUserDefinedVars());
        data.setSelectionMethod(xSessionResponseData.getSelectionMethod());
        
        _histThreadPool.execute (MessageConsumerFactory.getMessageConsumer (
        		new ResponseDataMessage (data)
					 , _responseDataMessageSvc, _histThreadPool, _svcsStats.getRHStats(), InteractLogger.isLogCfs()));
	}
    
    protected static long calculateTimeID (Date timeStamp) {
        // Format of timeID is HHMM00 (so midnight is 0).
        Calendar now = Calendar.getInstance();
        // Calendar.getInstance uses the JVM default time zone and locale, so the hour and minute
        // come from that zone.
        now.setTime(timeStamp);

        return calculateTimeID (now);
    }

    protected static long calculateTimeID (Calendar timeStamp) {
        // Example: 09:07 gives 10000*9 + 100*7 = 90700. Seconds are dropped, so the last two
        // digits are always 00; the largest value is 235900, which fits easily in an int.
        int hour = 10000 * timeStamp.get (Calendar.HOUR_OF_DAY);
        int min = 100 * timeStamp.get (Calendar.MINUTE);

        return hour + min;
    }

    // Format of dateID is YYYYMMDD.
    protected static long calculateDateID (Date timeStamp) {
        Calendar now = Calendar.getInstance();
        // The Date is placed into a default-zone Calendar, just as in calculateTimeID, so both ids
        // describe the same local moment.
        now.setTime(timeStamp);
        return calculateDateID (now);
    }

    protected static long calculateDateID (Calendar timeStamp) {
    	// SimpleDateFormat keeps mutable state while formatting, so each thread takes its own
    	// instance from the ThreadLocal.
    	SimpleDateFormat dateFormat = simpleDateFormatForDateID.get();
		// Only the Calendar's instant is used; the formatter's default time zone decides the day.
		// For a Calendar in another zone, the date id can therefore differ from that Calendar's
		// own fields, whereas calculateTimeID reads those fields directly.
		String stringForm = dateFormat.format(timeStamp.getTime());
    	// yyyyMMdd parsed as a number, so day d of month m in year y becomes y*10000 + m*100 + d.
    	return Long.valueOf(stringForm);
    }

    /**
     * These switches are read from configuration on every call, so shutdown and the logging paths
     * see the current value, which can differ from what initialize saw when it created the
     * services.
     */
    public static boolean isDefaultedStatsLogEnabled () {
		return ConfigurationManager.getInstance ().getServicesBean ().getEnableDefaultedStatsLog ();
	}
    
    public static boolean isEligibleOppStatsLogEnabled () {
		return ConfigurationManager.getInstance ().getServicesBean ().getEnableEligibleOppStatsLog ();
	}
	
	public static boolean isEventActivityStatsLogEnabled () {
		boolean enabled = ConfigurationManager.getInstance ().getServicesBean ().getEnableEventActivityStatsLog ();
		
		return enabled;
	}
	
	public static boolean isUserEventActivityLogEnabled() {
		boolean enabled = ConfigurationManager.getInstance ().getServicesBean ().getEnableUserEventActivityLog ();

		return enabled;
	}


	public static boolean isContactHistLogEnabled () {
		return ConfigurationManager.getInstance ().getServicesBean ().getEnableContactHistLog ();
	}
	
	/**
	 * Contact history for one level needs the global switch, a profile for that level, and
	 * non-blank names for both the contact history table and the offer attribute table. If any of
	 * these fails, the result is false and only debug output explains why.
	 */
	public static boolean isContactHistLogEnabled (String audienceLevel) {
		if (!isContactHistLogEnabled()) {
			return false;
		}
		
		ProfileForAudienceBean configBean = ConfigurationManager.getInstance ().getProfileForAudienceBean (audienceLevel);
		if (configBean == null) {
			if(_logger.isDebugEnabled())
				_logger.debug ("No profile settings for audience:" + audienceLevel);
			return false;
		}

		String tableName = configBean.getContactHistoryTable ();
		String chOfferAttribTableName = configBean.getCHOfferAttribTable ();

		if (StringUtil.isBlank (tableName)|| StringUtil.isBlank (chOfferAttribTableName)) {
			if(_logger.isDebugEnabled()) {
				_logger.debug ("ContactHistory feature is disabled for this audience level since at least one of the required tables is blank:"
							+ audienceLevel + "CHTable:" + tableName + " CHOfferAttr:" + chOfferAttribTableName);
			}
			return false;
		} 
		if(_logger.isDebugEnabled()) {
			_logger.debug ("ContactHistory is enabled for this audiencelevel:" + audienceLevel + " and the tables are:" + tableName + " and " + chOfferAttribTableName);
		}
		return true;
	}
	
	public static boolean isResponseHistLogEnabled () {
		return ConfigurationManager.getInstance ().getServicesBean ().getEnableResponseHistLog ();
	}
	
	/**
	 * Response history for one level needs the global switch, a profile for the level, and a
	 * non-blank response history table; there is no offer attribute table requirement here.
	 */
	public static boolean isResponseHistLogEnabled (String audienceLevel) {
		if (!isResponseHistLogEnabled()) {
			return false;
		}
		ProfileForAudienceBean configBean = ConfigurationManager.getInstance ().getProfileForAudienceBean (audienceLevel);
		if (configBean == null) {
			if(_logger.isDebugEnabled())
				_logger.debug ("No profile settings for audience:" + audienceLevel);
			return false;
		}

		String tableName = configBean.getResponseHistoryTable ();

		if (StringUtil.isBlank (tableName)) {
			if(_logger.isDebugEnabled()) {
				_logger.debug ("ResponseHist feature is disabled for this audience level since required tables is blank:"
							+ audienceLevel + "RHTable:" + tableName);
			}
			return false;
		} 
		if(_logger.isDebugEnabled()) {
			_logger.debug ("ResponseHist is enabled for this audiencelevel:" + audienceLevel + " and the table is:" + tableName);
		}
		return true;
	}
	
	/**
	 * The no-argument check stays private; only the per-audience overload below is public.
	 */
	private static boolean isXSessionResponseHistLogEnabled () {
		return ConfigurationManager.getInstance().getServicesBean ().getEnableXSessionResponseHandlingLog ();
	}
	
	/**
	 * Requires the global switch, a profile for the level, and a non-blank cross-session response
	 * table.
	 */
	public static boolean isXSessionResponseHistLogEnabled (String audienceLevel) {
		if (!isXSessionResponseHistLogEnabled()) {
			return false;
		}
		ProfileForAudienceBean configBean = ConfigurationManager.getInstance ().getProfileForAudienceBean (audienceLevel);
		if (configBean == null) {
			if(_logger.isDebugEnabled())
				_logger.debug ("No profile settings for audience:" + audienceLevel);
			return false;
		}

		String tableName = configBean.getXSessionResponseTable();

		if (StringUtil.isBlank (tableName)) {
			if(_logger.isDebugEnabled()) {
				_logger.debug ("XSession feature is disabled for this audience level since required tables is blank:"
							+ audienceLevel + "XSessionTable:" + tableName);
			}
			return false;
		}
		
		if(_logger.isDebugEnabled()) {				
			_logger.debug ("ResponseHist is enabled for this audiencelevel:" + audienceLevel + " and the table is:" + tableName);
		}
		return true;
	}
	
	/**
	 * Plain pass-throughs to the services bean, read on each call.
	 */
	public static int getPurgeOrphanResponseThresholdInMinutes () {
		return ConfigurationManager.getInstance ().getServicesBean().getPurgeOrphanResponseThresholdInMinutes();
	}
	
	public static boolean isCustomerLoggerEnabled () {
		return ConfigurationManager.getInstance ().getServicesBean ().getEnableCustomLoggerLog ();
	}

	public static String getContactHistCacheType () {
		return ConfigurationManager.getInstance ().getServicesBean ().getContactHistCacheType();
	}
	
	public static String getResponseHistCacheType () {
		return ConfigurationManager.getInstance ().getServicesBean ().getResponseHistCacheType();
	}
	
	/**
	 * Populates the given history message data with the treatment's selection method and learning user defined vars.
	 * No action is taken if learning is not enabled in the deployment or the treatment is null.
	 */
	private void populateLearningConfig(BaseConsumableHistoryMessageData data, TreatmentData treatment) {
		// Returns early when learning is off in the deployment, so the RTLearningMode and
		// RTLearningModelID columns appear only in deployments with learning on.
		if (!DeploymentCacheManager.getInstance().isLearningEnabled()) {
			return;
		}
        if (treatment != null) {
        	data.setSelectionMethod(treatment.getSelectionMethod());
        	LearningMode learningMode = treatment.getLearningMode();
        	// The learning mode is stored as its ordinal; a treatment with a null learning mode
        	// throws NullPointerException here.
        	data.addUserDefinedVars("RTLearningMode", learningMode.ordinal());
        	if (learningMode.equals(LearningMode.LearningOn)) {
        		// only log learning model ID if learning is on
        		if (treatment.getLearningModelId() != null) {
        			data.addUserDefinedVars("RTLearningModelID", treatment.getLearningModelId());
        		}
        	}
        }
	}
	
	
	/**
	 * Queues a consumer for the given flush message on the given pool, with null as the last
	 * factory argument. Used by both the scheduled flush tasks and shutdown. A
	 * RejectedExecutionException from a saturated pool propagates to the caller.
	 */
	private static void flushCachedData (ExecutorService threadPool, IConsumableMessage flushMessage, IConsumableMessageSvc svc, MsgTypeStats msgTypeStats) {
		threadPool.execute (MessageConsumerFactory.getMessageConsumer (flushMessage, svc, threadPool, msgTypeStats, null));
	}
	
	
    /**
     * Periodic task that runs every runnable job of one loader service and then refreshes the
     * flush-cache pool stats. An exception from processAllRunnableJobs skips the stats update and,
     * under ScheduledExecutorService rules, stops all later runs of this task.
     */
    private static class RunExternalLoaderThread implements Runnable {

        private final IExternalLoaderService loaderService;

        private RunExternalLoaderThread(IExternalLoaderService loaderService) {
            super();
            this.loaderService = loaderService;
        }
        
        public void run () {
            if(_logger.isDebugEnabled()){
    			_logger.debug ("Thread " + SERVICES_MANAGER_RUN_LOADER_THREADPOOL_NAME + " is checking for external loader runnable jobs.");
            }
            
            loaderService.processAllRunnableJobs();
            
            // The loader pool is reported through the same flush-cache stats entry that
            // FlushCachedDataThread updates for the flush pool.
            _svcsStats.updateFlushCacheTPStats(_runExternalLoaderThreadPool);
		}

	}
	
	/**
	 * Periodic task that does not flush anything itself; it only queues a flush message on its
	 * target pool. Catching the rejection keeps the schedule alive, because an uncaught exception
	 * would stop the future runs of a fixed-delay task.
	 */
	private static class FlushCachedDataThread implements Runnable {
		ExecutorService threadPool;
		IConsumableMessage flushMsg;
		IConsumableMessageSvc svc;
		MsgTypeStats msgTypeStats;
		
		public FlushCachedDataThread (ExecutorService threadPool, 
			IConsumableMessage flushMsg, IConsumableMessageSvc svc, MsgTypeStats msgTypeStats) {
			
			this.threadPool = threadPool;
			this.flushMsg = flushMsg;
			this.svc = svc;
			this.msgTypeStats = msgTypeStats;
		}
		
		public void run () {
			if(_logger.isDebugEnabled()){
				_logger.debug ("Thread " + SERVICES_MANAGER_FLUSH_CACHE_THREADPOOL_NAME + " is flushing cache.");
			}
			try {
				flushCachedData (threadPool, flushMsg, svc, msgTypeStats);
			} catch (RejectedExecutionException e) {
				// Only a rejected submission is caught. The stats update below still runs after
				// it, so pool stats stay current even when the flush is deferred to the next
				// period.
				_logger.error("Flush request could not be queued, it will be retried on the next period ", e);
			}
            _svcsStats.updateFlushCacheTPStats(_flushCacheThreadPool);
		}
	}
	
	/**
	 * Read into actionOnOrphanedResponse by initialize. NoAction ignores uncontacted responses,
	 * Warning logs them and processes them, and Skip logs an error and drops them.
	 */
	public static enum ActionOnOrphanedResponse { NoAction, Warning, Skip };
	
	/**
	 * One formatter per thread, created lazily on first use in that thread.
	 */
	private static ThreadLocal<SimpleDateFormat> simpleDateFormatForDateID = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected synchronized SimpleDateFormat initialValue() {
			return new SimpleDateFormat ("yyyyMMdd");
		}
	};

	// Thread pool and thread name
	private static final String SERVICES_MANAGER_STATS_THREADPOOL_NAME		= "UACI_ServicesThreadPool_Stats";
	private static final String SERVICES_MANAGER_HIST_THREADPOOL_NAME		= "UACI_ServicesThreadPool_Hist";
	private static final String SERVICES_MANAGER_FLUSH_CACHE_THREADPOOL_NAME = "UACI_ServicesThreadPool_FlushCache";
	private static final String SERVICES_MANAGER_RUN_LOADER_THREADPOOL_NAME = "UACI_ServicesThreadPool_RunExternalLoaderJob";
	
	public static final int CONTACT_TYPE_DELIVERED = 2;
	
	public static final String OFFER_ATTRIBUTE_EFFECTIVE_DATE			= "EffectiveDate";
	public static final String OFFER_ATTRIBUTE_EXPIRATION_DATE			= "ExpirationDate";
	
	/**
	 * Shared instance created by getServicesInstance or initialize; _testImpl, when set, takes
	 * precedence over it.
	 */
	private static ServicesManager _servicesManager;
	private static ServicesManager _testImpl;
	/**
	 * The stats and history pools run the message consumers; the two scheduled pools below only
	 * trigger periodic work.
	 */
	private static ExecutorService _statsThreadPool, _histThreadPool;
	private static ScheduledExecutorService _flushCacheThreadPool, _runExternalLoaderThreadPool;
	/**
	 * Service fields stay null for areas disabled at initialize, except learning, which is always
	 * created there; reinitContactHist and reinitResponseHist can create their services later.
	 */
	private static IConsumableMessageSvc _contactDataMessageSvc, _defaultedStatsMessageSvc, 
				_eligibilityStatsMessageSvc, _eventActivityMessageSvc, _userEventActivityMessageSvc, _responseDataMessageSvc, _learningDataMessageSvc, _xsessionresponseDataMessageSvc, _customLoggerDataMessageSvc;
	private static ActionOnOrphanedResponse actionOnOrphanedResponse;

	private static ServicesStats _svcsStats;
	
	private static InteractLogger _logger = InteractLogger.getLogger (ServicesManager.class);
	
	/**
	 * Stats of the areas enabled at initialize, used for registration with the monitoring service
	 * and for unregistering at shutdown.
	 */
	private static List<MsgTypeStats> monitoredList;

	// column names for CH/RH logging, cached per audience level
	private static LRUMap<BaseDataCache.DataCacheKey, Set<String>> columnNamesForCHRHLogging = new LRUMap<BaseDataCache.DataCacheKey, Set<String>> (10);
	
	/**
	 * Learning switches written by initialize and reinitializeOfferServing and read by
	 * shouldLogLearning.
	 */
	private static boolean alwaysLog = false;
	private static boolean learningEnabled = false;
	
	/**
	 * Guard that makes overlapping reinitConfigurationChanges calls return early; initialize and
	 * the finally block of each reinit clear it.
	 */
	private static AtomicBoolean reinitMod = new AtomicBoolean (false);
	/**
	 * Handles of the scheduled tasks, kept so the reinit methods can check, cancel and replace
	 * them. The file-cache and loader handles are used only when the area's service reports a
	 * loader service.
	 */
	private static ScheduledFuture futureOfContactHistCache;
	private static ScheduledFuture futureOfContactHistFileCache;
	private static ScheduledFuture futureOfContactHistExternalLoaderThread;
	private static ScheduledFuture futureOfResponseHistCache;
	private static ScheduledFuture futureOfResponseHistFileCache;
	private static ScheduledFuture futureOfResponseHistExternalLoaderThread;
	private static ScheduledFuture futureOfDefaultedStatsCache;
	private static ScheduledFuture futureOfEligibilityStatsCache;
	private static ScheduledFuture futureOfEventActivityCache;
	private static ScheduledFuture futureOfCustomLoggerCache;
	private static ScheduledFuture futureOfEventPatternCache;
	private static ScheduledFuture futureOfXSessResponseCache;
	/**
	 * Tolerance in seconds for reinit. A task whose next run is at most this far away is left
	 * alone; one waiting longer is cancelled and rescheduled with the new period. Example:
	 * getDelay of 1 keeps the task, while 30 replaces it.
	 */
	private static int DELAY_TIME_WINDOW_IN_SEC = 1;//1 second
	
	/**
	 * Format arguments in order: offer id, audience id, interactive channel name, interaction
	 * point name.
	 */
	private static final String orphanedResponseWarnMessage = "Offer %d for %s in interactive channel %s from interactionpoint %s is responded without being contacted";
	private static final String orphanedResponseErrorMessage = "Offer %d for %s in interactive channel %s from interactionpoint %s is responded without being contacted - this response event will NOT be processed.";
	
	@Override
	public boolean reinitConfigurationChanges(
			EnumSet<ConfigChangeArea> configurationChangeAreas) {
		// Dispatches each changed area to its reinit routine. A null or empty set, or a call while
		// another reinit is running, returns true and does nothing. If an exception escapes, the
		// remaining areas are skipped and the result says whether any area was handled before it;
		// otherwise the method returns true.
		boolean result = false;

		try {
			if (configurationChangeAreas == null
					|| configurationChangeAreas.isEmpty() || reinitMod.get()) {
				return true;
			}

			// Set before dispatch so a call arriving meanwhile returns early; the finally block
			// clears it again.
			reinitMod.set(true);

			for (ConfigChangeArea configurationChangeArea : configurationChangeAreas) {
				switch (configurationChangeArea) {
				// Pool resizing is independent of the logging switches; each pool is checked on
				// its own.
				case THREAD_MGM_CONFIG:
					reinitTreadManagement();
					result = true;
					break;
				case CONTACTHIST_CONFIG:
					reinitContactHist();
					result = true;
					break;
				case RESPONSEHIST_CONFIG:
					reinitResponseHist();
					result = true;
					break;
				case DEFAULTEDSTATS_CONFIG:
					// Each of these areas passes its current enabled switch and its current
					// handle; reinitServicesSetting writes any replacement handle back into the
					// matching static field.
					reinitServicesSetting(isDefaultedStatsLogEnabled(), futureOfDefaultedStatsCache, configurationChangeArea);
					result = true;
					break;
				case ELGOPSSTATS_CONFIG:
					reinitServicesSetting(isEligibleOppStatsLogEnabled(), futureOfEligibilityStatsCache, configurationChangeArea);
					result = true;
					break;
				case EVENTACTIVITY_CONFIG:
					reinitServicesSetting(isEventActivityStatsLogEnabled(), futureOfEventActivityCache, configurationChangeArea);
					result = true;
					break;
				case CUSTOMLOGGER_CONFIG:
					reinitServicesSetting(isCustomerLoggerEnabled(), futureOfCustomLoggerCache, configurationChangeArea);
					result = true;
					break;
				// An event pattern change reschedules the user event activity flush and also
				// resizes the pattern state loader threads.
				case EVENTPATTERN_CONFIG:
					reinitServicesSetting(isUserEventActivityLogEnabled(), futureOfEventPatternCache, configurationChangeArea);
					reinitEventPattern();
					result = true;
					break;
				case XSESSRESPONSE_CONFIG:
					// A cross-session change reschedules its flush and also passes the new poll
					// interval to the servlet context.
					reinitServicesSetting(isXSessionResponseHistLogEnabled(), futureOfXSessResponseCache, configurationChangeArea);
					reinitXSessResponse();
					result = true;
					break;
				default:
					break;
				}
			}
		} catch (Exception exp) {
			reinitMod.set(false);
			_logger.error("Reinit Configuration Changes catch exception: "
					+ exp.getMessage());
			return result;
		} finally {
			reinitMod.set(false);
		}
		return true;
	}
	
	/**
	 * Applies new sizes to the running pools. Each pool is updated only when it exists and its new
	 * core, max and keep-alive values are all positive; otherwise its current settings stay. Queue
	 * capacity is left as built, since an ArrayBlockingQueue has a fixed size. Any exception is
	 * logged at debug level only.
	 */
	protected static synchronized void reinitTreadManagement() {
		try {
			if(_logger.isDebugEnabled()){
				_logger.debug ("start reinit tread management");
			}
			ServicesBean bean = ConfigurationManager.getInstance ().getServicesBean ();
			if (_statsThreadPool != null && bean.getStatsThreadPoolCfg () != null 
					&& bean.getStatsThreadPoolCfg ().getCorePoolSize () > 0 
					&& bean.getStatsThreadPoolCfg ().getMaxPoolSize () > 0
					&& bean.getStatsThreadPoolCfg ().getKeepAliveTimeSecs () > 0) {
				ThreadPoolUtil.updateThreadPoolExecutor(
					(ThreadPoolExecutor)_statsThreadPool
					, bean.getStatsThreadPoolCfg ().getCorePoolSize ()
					, bean.getStatsThreadPoolCfg ().getMaxPoolSize ()
					, bean.getStatsThreadPoolCfg ().getKeepAliveTimeSecs ());
				// Pool stats are refreshed right after resizing, so monitoring shows the new sizes
				// without waiting for the next task.
				if (_svcsStats != null && _svcsStats.getStatsTPStats() != null) {
					_svcsStats.getStatsTPStats().update(_statsThreadPool);
				}
			}
			if (_histThreadPool != null && bean.getHistThreadPoolCfg () != null 
					&& bean.getHistThreadPoolCfg ().getCorePoolSize () > 0 
					&& bean.getHistThreadPoolCfg ().getMaxPoolSize () > 0
					&& bean.getHistThreadPoolCfg ().getKeepAliveTimeSecs () > 0) {
				ThreadPoolUtil.updateThreadPoolExecutor(
					(ThreadPoolExecutor)_histThreadPool
					, bean.getHistThreadPoolCfg ().getCorePoolSize ()
					, bean.getHistThreadPoolCfg ().getMaxPoolSize ()
					, bean.getHistThreadPoolCfg ().getKeepAliveTimeSecs ());
				if (_svcsStats != null && _svcsStats.getHistTPStats() != null) {
					_svcsStats.getHistTPStats().update(_histThreadPool);
				}
			}
			// The scheduled pools only take a new core size, because scheduling does not use a max
			// size or keep-alive time.
			if (_flushCacheThreadPool != null && bean.getFlushCacheThreadPoolCfg () != null 
					&& bean.getFlushCacheThreadPoolCfg ().getCorePoolSize () > 0) {
				ThreadPoolUtil.updateScheduledThreadPoolExecutor(
						(ScheduledThreadPoolExecutor)_flushCacheThreadPool
						, bean.getFlushCacheThreadPoolCfg ().getCorePoolSize ());
				if (_svcsStats != null && _svcsStats.getFlushCacheTPStats() != null) {
					_svcsStats.getFlushCacheTPStats().update(_flushCacheThreadPool);
				}
			}
			// The loader pool follows the flush-cache setting and gets no stats refresh here;
			// RunExternalLoaderThread reports it on its next run.
			if (_runExternalLoaderThreadPool != null && bean.getFlushCacheThreadPoolCfg () != null 
					&& bean.getFlushCacheThreadPoolCfg ().getCorePoolSize () > 0) {
				ThreadPoolUtil.updateScheduledThreadPoolExecutor(
						(ScheduledThreadPoolExecutor)_runExternalLoaderThreadPool
						, bean.getFlushCacheThreadPoolCfg ().getCorePoolSize ());
			}
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit tread management completed.");
			}
		} catch (Exception exp) {
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit tread management catched Exception: "+exp.getMessage());
			}
		}
	}
	
	/**
	 * Brings contact history scheduling into line with current configuration. It creates the
	 * service if it was never built and logging is now on. Then, on the cache path or the file
	 * path chosen by the service's loader, it either cancels the tasks or reschedules them with
	 * the new period. Exceptions are logged at debug level only.
	 */
	protected static synchronized void reinitContactHist() {
		try {
			if(_logger.isDebugEnabled()){
				_logger.debug ("start reinit contactHist");
			}
			ServicesBean bean = ConfigurationManager.getInstance ().getServicesBean ();
			if (_contactDataMessageSvc == null && isContactHistLogEnabled ()) {
				_contactDataMessageSvc = new ContactDataMessageSvc ();
				_contactDataMessageSvc.initialize(_svcsStats.getCHStats());
			}
			if(_contactDataMessageSvc.getLoaderService()==null) {
				// Time until the current task's next run, truncated to seconds; 0 when there is no
				// task.
				long delay = (futureOfContactHistCache!=null ? futureOfContactHistCache.getDelay(TimeUnit.SECONDS) : 0);

				if(isContactHistLogEnabled ()) {
					// Replace the task when there is none, when it is done or cancelled, or when
					// its next run is more than DELAY_TIME_WINDOW_IN_SEC away. Example: a next run
					// 45 s away gives delay 45 > 1, so it is cancelled without interrupting a run
					// in progress and replaced with a task on the new period. A run due within a
					// second fires on the old schedule.
					if (_flushCacheThreadPool != null && (futureOfContactHistCache == null 
							|| futureOfContactHistCache.isDone() || futureOfContactHistCache.isCancelled() || delay > DELAY_TIME_WINDOW_IN_SEC)){
						if (futureOfContactHistCache != null) futureOfContactHistCache.cancel (false);
						// Only a null or cancelled handle is replaced, so two tasks for the same
						// area do not run side by side.
						if (futureOfContactHistCache == null || futureOfContactHistCache.isCancelled()) {
							futureOfContactHistCache = _flushCacheThreadPool.scheduleWithFixedDelay(
								new FlushCachedDataThread(_histThreadPool, new ContactDataMessage()
									, _contactDataMessageSvc, _svcsStats.getCHStats())
								, bean.getContactHistCacheCfg ().getInsertPeriodInSecs()
								, bean.getContactHistCacheCfg ().getInsertPeriodInSecs()
								, TimeUnit.SECONDS);
						}
					}
				}
				else {
					// Disabling cancels the flush task but keeps the service object and its
					// monitoring registration.
					if (futureOfContactHistCache!=null) {
						futureOfContactHistCache.cancel(false);
					}
				}
			}
			else {
				long delay = (futureOfContactHistFileCache!=null ? futureOfContactHistFileCache.getDelay(TimeUnit.SECONDS) : 0);

				if(isContactHistLogEnabled ()) {
					if (_flushCacheThreadPool != null && (futureOfContactHistFileCache == null 
							|| futureOfContactHistFileCache.isDone() || futureOfContactHistFileCache.isCancelled() || delay > DELAY_TIME_WINDOW_IN_SEC)){
						if (futureOfContactHistFileCache != null) futureOfContactHistFileCache.cancel (false);
						if (futureOfContactHistFileCache == null || futureOfContactHistFileCache.isCancelled()) {
							futureOfContactHistFileCache = _flushCacheThreadPool.scheduleWithFixedDelay(
									new FlushCachedDataThread(_histThreadPool, new ContactDataMessage()
										, _contactDataMessageSvc, _svcsStats.getCHStats())
									,bean.getContactHistFileCfg ().getInsertPeriodInSecs()
									,bean.getContactHistFileCfg ().getInsertPeriodInSecs()
									,TimeUnit.SECONDS);
						}
					}
					
					// The loader task follows the same replacement rule, using its own delay and
					// handle.
					long delayLoader = futureOfContactHistExternalLoaderThread !=null ? futureOfContactHistExternalLoaderThread.getDelay(TimeUnit.SECONDS) : 0;
					if (_runExternalLoaderThreadPool != null && (futureOfContactHistExternalLoaderThread == null 
							|| futureOfContactHistExternalLoaderThread.isDone() || futureOfContactHistExternalLoaderThread.isCancelled() || delayLoader > DELAY_TIME_WINDOW_IN_SEC)){
						if (futureOfContactHistExternalLoaderThread != null) futureOfContactHistExternalLoaderThread.cancel(false);
						if (futureOfContactHistExternalLoaderThread == null || futureOfContactHistExternalLoaderThread.isCancelled()) {
							futureOfContactHistExternalLoaderThread = _runExternalLoaderThreadPool.scheduleWithFixedDelay(
								new RunExternalLoaderThread(_contactDataMessageSvc.getLoaderService())
								,bean.getContactHistFileCfg ().getInsertPeriodInSecs()
								,bean.getContactHistFileCfg ().getInsertPeriodInSecs()
								,TimeUnit.SECONDS);
						}
					}
				}
				else {
					// Disabling file-mode contact history stops both the file flush and the loader
					// task.
					if (futureOfContactHistFileCache!=null) {
						futureOfContactHistFileCache.cancel(false);
					}
					if(futureOfContactHistExternalLoaderThread!=null) {
						futureOfContactHistExternalLoaderThread.cancel(false);
					}
				}
			}
			
			// Runs whether contact history was turned on or off, once scheduling has been
			// adjusted.
			TreatmentDataManager.reinitializeForContactHist();
			
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit contactHist completed.");
			}
		} catch (Exception exp) {
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit contactHist catched Exception: "+exp.getMessage());
			}
		}
	}
	
	
	/**
	 * Same steps as reinitContactHist, applied to response history: create the service if needed,
	 * then cancel or reschedule the cache task or the file and loader tasks. There is no follow-up
	 * manager call at the end.
	 */
	protected static synchronized void reinitResponseHist() {
		try {
			if(_logger.isDebugEnabled()){
				_logger.debug ("start reinit responseHist");
			}
			ServicesBean bean = ConfigurationManager.getInstance ().getServicesBean ();
			if (_responseDataMessageSvc == null && isResponseHistLogEnabled ()) {
				_responseDataMessageSvc = new ResponseDataMessageSvc ();
				_responseDataMessageSvc.initialize(_svcsStats.getRHStats());
			}
			if(_responseDataMessageSvc.getLoaderService()==null) {
				long delay = (futureOfResponseHistCache!=null ? futureOfResponseHistCache.getDelay(TimeUnit.SECONDS) : 0);

				if(isResponseHistLogEnabled ()) {
					if (_flushCacheThreadPool != null && (futureOfResponseHistCache == null 
							|| futureOfResponseHistCache.isDone() || futureOfResponseHistCache.isCancelled() || delay > DELAY_TIME_WINDOW_IN_SEC) ){
						if (futureOfResponseHistCache != null) futureOfResponseHistCache.cancel (false);
						if (futureOfResponseHistCache == null || futureOfResponseHistCache.isCancelled()) {
							futureOfResponseHistCache = _flushCacheThreadPool.scheduleWithFixedDelay(
								new FlushCachedDataThread(_histThreadPool, new ResponseDataMessage()
									, _responseDataMessageSvc, _svcsStats.getRHStats())
								, bean.getResponseHistCacheCfg ().getInsertPeriodInSecs()
								, bean.getResponseHistCacheCfg ().getInsertPeriodInSecs()
								, TimeUnit.SECONDS);
						}
					}
				}
				else {
					if (futureOfResponseHistCache!=null) {
						futureOfResponseHistCache.cancel (false);
					}
				}
				}
				else {
					// File mode: the flush task and the loader task each use the response history
					// file period.
					long delay = (futureOfResponseHistFileCache!=null ? futureOfResponseHistFileCache.getDelay(TimeUnit.SECONDS) : 0);

					if(isResponseHistLogEnabled ()) {
						if (_flushCacheThreadPool != null && (futureOfResponseHistFileCache == null 
								|| futureOfResponseHistFileCache.isDone() || futureOfResponseHistFileCache.isCancelled() || delay > DELAY_TIME_WINDOW_IN_SEC) ){
							if (futureOfResponseHistFileCache != null) futureOfResponseHistFileCache.cancel (false);
							if (futureOfResponseHistFileCache == null || futureOfResponseHistFileCache.isCancelled()) {
								futureOfResponseHistFileCache = _flushCacheThreadPool.scheduleWithFixedDelay(
									new FlushCachedDataThread(_histThreadPool, new ResponseDataMessage()
										, _responseDataMessageSvc, _svcsStats.getRHStats())
									, bean.getResponseHistFileCfg ().getInsertPeriodInSecs()
									, bean.getResponseHistFileCfg ().getInsertPeriodInSecs()
									, TimeUnit.SECONDS);
							}
						}

						long delayLoader = futureOfResponseHistExternalLoaderThread !=null ? futureOfResponseHistExternalLoaderThread.getDelay(TimeUnit.SECONDS) : 0;
						if (_runExternalLoaderThreadPool != null && (futureOfResponseHistExternalLoaderThread == null 
								|| futureOfResponseHistExternalLoaderThread.isDone() || futureOfResponseHistExternalLoaderThread.isCancelled() || delayLoader > DELAY_TIME_WINDOW_IN_SEC) ){
							if (futureOfResponseHistExternalLoaderThread != null) futureOfResponseHistExternalLoaderThread.cancel(false);
							if (futureOfResponseHistExternalLoaderThread == null || futureOfResponseHistExternalLoaderThread.isCancelled()) {
								futureOfResponseHistExternalLoaderThread = _runExternalLoaderThreadPool.scheduleWithFixedDelay(
									new RunExternalLoaderThread(_responseDataMessageSvc.getLoaderService())
									,bean.getResponseHistFileCfg ().getInsertPeriodInSecs()
									,bean.getResponseHistFileCfg ().getInsertPeriodInSecs()
									,TimeUnit.SECONDS);
							}
						}
					}
					else {
						// Disabling file-mode response history stops both the file flush and the
						// loader task.
						if (futureOfResponseHistFileCache!=null) {
							futureOfResponseHistFileCache.cancel(false);
						}
						if(futureOfResponseHistExternalLoaderThread!=null) {
							futureOfResponseHistExternalLoaderThread.cancel(false);
						}
					}
				}
			
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit responseHist completed.");
			}
		} catch (Exception exp) {
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit responseHist catched Exception: "+exp.getMessage());
			}
		}
	}
	
	/**
	 * Cancels or reschedules the periodic flush for one stats or log area after a configuration
	 * change. The new ScheduledFuture is assigned to the configCache parameter and to the
	 * matching static field.
	 */
	protected static synchronized void reinitServicesSetting(boolean isLogEnabled, ScheduledFuture configCache, ConfigChangeArea configChangeArea) {
		// The handle passed in is the caller's read of the area's static field. On rescheduling,
		// the switch writes the new handle back into that field as well; assigning the parameter
		// alone would not change what later reinits see.
		try {
			if(_logger.isDebugEnabled()){
				_logger.debug ("start reinit of " + configChangeArea.name());
			}
			ServicesBean bean = ConfigurationManager.getInstance ().getServicesBean ();
			if(isLogEnabled){
				long delay = (configCache!=null ? configCache.getDelay(TimeUnit.SECONDS) : 0);
                // Same replacement rule as the history reinits: replace a missing, finished or
                // cancelled task, or one whose next run is more than one second away.
                if (_flushCacheThreadPool != null && 
                		(   ( 
                		      configCache != null && (configCache.isDone() || configCache.isCancelled() || delay > DELAY_TIME_WINDOW_IN_SEC)
                		    )
                		    || 
                		    configCache==null 
                		)
                ) {
                	if(configCache!=null) configCache.cancel(false);
					if(configCache==null || (configCache != null && configCache.isCancelled()) ) {
						// An area with no case in the switch has its task cancelled above but
						// nothing scheduled in its place.
						if ( configChangeArea != null ) {
							switch (configChangeArea) {
							case DEFAULTEDSTATS_CONFIG:
								futureOfDefaultedStatsCache = configCache = _flushCacheThreadPool.scheduleWithFixedDelay(
									new FlushCachedDataThread(_statsThreadPool, new DefaultedStatsMessage()
										, _defaultedStatsMessageSvc, _svcsStats.getDefStats())
									,bean.getDefaultedStatsCacheCfg().getInsertPeriodInSecs()
									,bean.getDefaultedStatsCacheCfg().getInsertPeriodInSecs()
									,TimeUnit.SECONDS);
								break;
							case ELGOPSSTATS_CONFIG:
								futureOfEligibilityStatsCache = configCache = _flushCacheThreadPool.scheduleWithFixedDelay(
									new FlushCachedDataThread(_statsThreadPool, new EligibilityStatsMessage()
										, _eligibilityStatsMessageSvc, _svcsStats.getEligStats())
									,bean.getEligOpsStatsCacheCfg().getInsertPeriodInSecs()
									,bean.getEligOpsStatsCacheCfg().getInsertPeriodInSecs()
									,TimeUnit.SECONDS);
								break;
							case EVENTACTIVITY_CONFIG:
								futureOfEventActivityCache = configCache = _flushCacheThreadPool.scheduleWithFixedDelay(
									new FlushCachedDataThread(_statsThreadPool, new EventActivityMessage()
										, _eventActivityMessageSvc, _svcsStats.getEvtActStats())
									,bean.getEventActivityCacheCfg().getInsertPeriodInSecs()
									,bean.getEventActivityCacheCfg().getInsertPeriodInSecs()
									,TimeUnit.SECONDS);
								break;
							case CUSTOMLOGGER_CONFIG:
								// The custom logger and cross-session flushes go to the history
								// pool; the other areas here flush through the stats pool,
								// matching initialize.
								futureOfCustomLoggerCache = configCache = _flushCacheThreadPool.scheduleWithFixedDelay(
										new FlushCachedDataThread(_histThreadPool, new UserDefinedDataMessage()
											, _customLoggerDataMessageSvc, _svcsStats.getCustomLoggerStats())
										,bean.getCustomLoggerCacheCfg().getInsertPeriodInSecs()
										,bean.getCustomLoggerCacheCfg().getInsertPeriodInSecs()
										,TimeUnit.SECONDS);
								break;
							case EVENTPATTERN_CONFIG:
								futureOfEventPatternCache = configCache = _flushCacheThreadPool.scheduleWithFixedDelay(
										new FlushCachedDataThread(_statsThreadPool, new UserEventActivityMessage()
											, _userEventActivityMessageSvc, _svcsStats.getUserEvtActStats())
										,bean.getUserEventActivityCacheCfg().getInsertPeriodInSecs()
										,bean.getUserEventActivityCacheCfg().getInsertPeriodInSecs()
										,TimeUnit.SECONDS);
								break;
							case XSESSRESPONSE_CONFIG:
									futureOfXSessResponseCache = configCache = _flushCacheThreadPool.scheduleWithFixedDelay(
											new FlushCachedDataThread(_histThreadPool, new XSessionResponseDataMessage()
												, _xsessionresponseDataMessageSvc, _svcsStats.getXSRHStats())
											,bean.getXSessionResponseHandlingCacheCfg().getInsertPeriodInSecs()
											,bean.getXSessionResponseHandlingCacheCfg().getInsertPeriodInSecs()
											,TimeUnit.SECONDS);
									break;
							default:
								break;
							}
						}
					}
                }
				if(_logger.isDebugEnabled()){
					_logger.debug ("Reinit of " + configChangeArea.name() + " completed.");
				}			
			}
			else {
				// Disabled area: the task is cancelled, and the service object stays as it is.
				if (configCache!=null) configCache.cancel(false);
			}
		} catch (Exception exp) {
			if(_logger.isDebugEnabled()){
				_logger.debug ("Reinit of " + configChangeArea.name() + " catched Exception: "+exp.getMessage());
			}
		}
	}
	
	/**
	 * Resizes the pattern state loader executor to the configured thread count; failures are
	 * logged at debug level only.
	 */
	protected static synchronized void reinitEventPattern() {
		try {
			ServicesBean servicesBean = ConfigurationManager.getInstance()
					.getServicesBean();
			InteractServiceWorker.reinitPatternStateLoaderExecutor(servicesBean
					.getPatternStateLoadingThreads());
		} catch (Exception exp) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Reinit of event pattern catched Exception: "
						+ exp.getMessage());
			}
		}
	}

	/**
	 * Passes the configured cross-session poll interval, in seconds, to the servlet context;
	 * failures are logged at debug level only.
	 */
	protected static synchronized void reinitXSessResponse() {
		try {
			ServicesBean servicesBean = ConfigurationManager.getInstance()
					.getServicesBean();
			int pollPeriod = servicesBean.getXsessionProcessIntervalInSecs();
			InteractServletContext.getInstance().reinitXSessResponse(null, pollPeriod);
		} catch (Exception exp) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Reinit of Cross Session Response catched Exception: "
						+ exp.getMessage());
			}
		}
	}
	
	/**
	 * Protected accessors returning the live pools; they return null before initialize or
	 * initializeUnitTestMode has run.
	 */
	protected static ExecutorService getStatsThreadPool() {
		return _statsThreadPool;
	}

	protected static ExecutorService getHistThreadPool() {
		return _histThreadPool;
	}
	
	protected static ScheduledExecutorService getFlushCacheThreadPool() {
		return _flushCacheThreadPool;
	}
	
	protected static ScheduledExecutorService getRunExternalLoaderThreadPool() {
		return _runExternalLoaderThreadPool;
	}
	
	/**
	 * Re-reads the two switches used by shouldLogLearning, with the same rule as initialize: any
	 * optimization type other than NoLearning turns learning on. It shares the class lock with the
	 * other static synchronized methods.
	 */
	public static synchronized void reinitializeOfferServing () throws SystemException {
		String optType = ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType();
		learningEnabled = !"NoLearning".equals(optType);
		_logger.info("OfferServing Optimization Type: " + optType);
		alwaysLog = ConfigurationManager.getInstance().getOfferServingBean().isAlwaysLogLearningAttributes();
	}
}
