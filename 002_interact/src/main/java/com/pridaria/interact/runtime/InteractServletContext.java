/*
 * Starts and stops the runtime's components in a fixed order when the web application starts and
 * stops, and records the lifecycle state so that other threads can query it. contextInitialized
 * stores the event and app home, tries configuration once, then calls initInteract. initInteract
 * brings the components up in sequence and optionally starts the default-offer monitor and
 * cross-session response consumer threads; shutdownInteract stops those threads and tears the
 * components down. Dynamic configuration changes arrive through reinitConfigurationChanges, and a
 * guard flag keeps those reinitializations from overlapping.
 */
package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.SystemException;
import com.unica.management.common.util.ProxyException;
import com.pridaria.interact.InteractVersion;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.InteractServiceWorker;
import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.api.activityorchestrator.ActivityOrchestratorManager;
import com.pridaria.interact.cache.InteractCacheManager;
import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.DynamicConfigChangeListener;
import com.pridaria.interact.constraints.ConstraintManager;
import com.pridaria.interact.eventhandler.triggeredmessage.TriggeredMessageManager;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.flowchart.FlowchartEngine;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.BasePerformanceStatsBean;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.monitoring.DefaultOfferMonitor;
import com.pridaria.interact.runtime.monitoring.DefaultOffersStats;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.jmx.XSessResponseConsumerStats;
import com.pridaria.interact.services.xsessionresponseconsumer.XSessResponseConsumerDBManager;
import com.pridaria.interact.services.xsessionresponseconsumer.XSessResponseConsumerService;
import com.pridaria.interact.session.profiledataservice.InteractProfileDataServiceManager;
import com.pridaria.interact.session.InteractSessionManager;
import com.pridaria.interact.treatment.optimization.OptimizerManager;
import com.pridaria.interact.treatment.optimization.OptimizerStats;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class InteractServletContext implements ServletContextListener, DynamicConfigChangeListener {

	public static final String INTERACT_DISPLAY_NAME = "Affinium Interact";
	public static final String COPYRIGHT_YEARS = "1997-2015";

	public static final String INTERACT_GUID = "Interact";

	/**
	 * This enumerates the various states the interact servlet can be and is helpful when concurrent threads try to query the state of the servlet
	 */
	public enum State {
		CREATED, INITIALIZING, RUNNING, INITIALIZATION_FAILED, STOPPING, STOPPED
	}

	private static InteractLogger logger = InteractLogger.getLogger(InteractServletContext.class);
	private ServletContextEvent _servletContextEvent;
	private static InteractServletContext _testImpl = null;
	private static InteractServletContext _interactContext = new InteractServletContext();
	private boolean _hasInteractInitCompletedSuccessfully = false;
	private Exception _interactInitException = null;
	/**
	 * Volatile so that threads calling getState see changes without taking the lock that
	 * initInteract and shutdownInteract hold while they run.
	 */
	private volatile State state = State.CREATED;
	private String _appHome;
	private boolean _isConfigurationInitialized = false;
	private DefaultOfferMonitor defaultOfferMonitor;
	private XSessResponseConsumerService xSessResponseConsumerService;
	/**
	 * A fresh random value each time this class is loaded, so it tells apart runs even when the
	 * instance name below repeats.
	 */
	public static final String RUN_TIME_INSTANCE_ID = UUID.randomUUID().toString();
	public static final String RUN_TIME_INSTANCE_NAME;
	public static final String INTERACT_RUN_TIME_INSTANCE_PROP_NAME = "com.ibm.interact.instance.name";

	/**
	 * Set while reinitConfigurationChanges is applying changes; a second call that sees it set
	 * skips its work. initInteract clears it.
	 */
	private static AtomicBoolean reinitMod = new AtomicBoolean(false);

	static {
		// The instance name comes from the system property when that is non-empty, otherwise from
		// the JVM runtime name, and as a last resort from RUN_TIME_INSTANCE_ID if both lookups
		// fail.
		String definedName = null;

		try {
			definedName = System.getProperty(INTERACT_RUN_TIME_INSTANCE_PROP_NAME);
			if (definedName == null || definedName.isEmpty()) {
				definedName = ManagementFactory.getRuntimeMXBean().getName();
			}
		} catch (Throwable e) {
			// Never break because of this.
		}

		RUN_TIME_INSTANCE_NAME = (definedName != null) ? definedName : RUN_TIME_INSTANCE_ID;
	}

	/**
	 * Get the holder of global variables in the interact runtime context.
	 * 
	 * @return
	 */
	public static InteractServletContext getInstance() {
		// A test instance set through initializeUnitTestMode takes precedence over the real
		// singleton for every caller of getInstance.
		if (_testImpl != null) {
			return _testImpl;
		}

		return _interactContext;
	}

	public static void initializeUnitTestMode(InteractServletContext testImpl) {
		_testImpl = testImpl;
	}

	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		shutdownInteract();
	}

	/**
	 * Invoked from ServletContextListener.contextInitialized
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		// Works on whatever getInstance returns, so in unit-test mode the test instance receives
		// the event, app home and configuration flag.
		InteractServletContext isc = InteractServletContext.getInstance();
		isc.setServletContextEvent(servletContextEvent);
		isc.setAppHome(InteractServletContext.getAppHomeFromEnvironment());
		// A true result here makes initInteract skip its own ConfigurationManager.initialize call;
		// a false result makes it try again.
		isc.setIsConfigurationInitialized(initConfiguration(servletContextEvent));
		try {
			// Initialization failures are logged but not propagated to the container; state and
			// getInteractInitException record the failure instead.
			isc.initInteract();
		} catch (Exception ie) {
			log(_servletContextEvent, "while trying to init interact", ie);
		}
	}

	/**
	 * Store the ServletContextEvent that was passed into the contextInitialized event.
	 * 
	 * @param servletContextEvent
	 */
	public void setServletContextEvent(ServletContextEvent servletContextEvent) {
		_servletContextEvent = servletContextEvent;
	}

	/**
	 * initialize the singleton for the runtime
	 */
	public void initInteract() {
		initInteract(_servletContextEvent, _appHome, _isConfigurationInitialized);
	}

	/**
	 * initialize the singleton for the runtime
	 */
	synchronized public void initInteract(ServletContextEvent servletContextEvent, String appHome, boolean isConfigurationInitialized) {
		// State and result fields are reset first, so a repeated initialization never reports the
		// outcome of an earlier attempt.
		this.state = State.INITIALIZING;
		reinitMod.set(false);
		_hasInteractInitCompletedSuccessfully = false;
		_interactInitException = null;

		log(servletContextEvent, "Starting up Interact (v." + InteractVersion.getFullVersionString() + ")", null);

		log(servletContextEvent, "Interact initializing configuration...", null);

		try {
			// Configuration must be loaded before anything below, since logging and every
			// component read their settings from ConfigurationManager.
			if (!isConfigurationInitialized) {
				ConfigurationManager.initialize();
			} else {
				log(servletContextEvent, "Configuration already initialized", null);
			}

		} catch (ProxyException pe) {
			// ProxyException is rethrown unwrapped, unlike other errors, which become
			// SystemException.
			this.state = State.INITIALIZATION_FAILED;
			_interactInitException = pe;
			throw pe;
		} catch (Exception e) {
			this.state = State.INITIALIZATION_FAILED;
			_interactInitException = e;
			throw new SystemException("Error loading config during interact init", e);
		}

		try {
			log(servletContextEvent, "Interact instance " + RUN_TIME_INSTANCE_ID + " initializing configuration completed!...", null);

			log(servletContextEvent, "Interact initializing logging...", null);

			// Logging is initialized after configuration; messages before this point go only to
			// the servlet context log and standard output through log.
			InteractLogger.initialize();

			log(servletContextEvent, "Interact initializing logging completed...", null);

			logger.info("Printing current configuration...");
			ConfigurationManager.getInstance().logBeans();
			logger.info("Printing current configuration completed");

			logger.info("Initializing Interact components/services");
			logger.info("initializing service listener ...");
			InteractServiceFactory.getServiceImpl();
			logger.info("initializing service listener completed");

			logger.info("Retrieving default locale...");
			DefaultLocale.getInstance().initialize();
			logger.info("Default locale retrieval completed..");

			logger.info("initializing monitoring service");
			MonitoringService.initializeSingleton();
			logger.info("initializing monitoring service completed");

			logger.info("initializing cache manager...");
			InteractCacheManager.initialize();
			InteractSessionManager.reloadCaches();
			logger.info("initializing cache manager completed");

			logger.info("initializing tracking services...");
			ServicesManager.initialize();
			logger.info("initializing tracking services completed");

			logger.info("initializing flowchart engine ...");
			FlowchartEngine.getInstance().initialize();
			logger.info("initializing flowchart engine completed");

			logger.info("initializing triggered message ...");
			TriggeredMessageManager.initialize();
			logger.info("initializing triggered message completed");

			logger.info("initializing activity orchestrator ...");
			ActivityOrchestratorManager.initialize();
			logger.info("initializing activity orchestrator completed");

			logger.info("initializing deployment manager ...");
			DeploymentCacheManager.initialize();
			logger.info("initializing deployment manager completed");

			logger.info("initializing learning/optimizer ...");
			OptimizerManager.initialize();
			logger.info("initializing learning/optimizer completed");

			logger.info("initializing learning/optimizer stats monitor ...");
			OptimizerStats.initialize();
			logger.info("initializing learning/optimizer stats monitor completed");

			logger.info("initializing API stats monitor ...");
			ServiceAPIMonitorObject.initialize();
			logger.info("initializing API stats monitor completed");

			logger.info("initializing performance stats monitors ...");
			BasePerformanceStatsBean.eagerRegister();
			logger.info("initializing performance stats monitors completed");

			// The monitor thread starts only after DefaultOffersManager is initialized, so it
			// never polls an uninitialized manager.
			if (ConfigurationManager.getInstance().getProfileBean().getEnableDefaultOfferLookup()) {
				logger.info("start DefaultOfferMonitor ...");
				defaultOfferMonitor = new DefaultOfferMonitor();
				logger.info("initializing Default Offers stats ...");
				DefaultOffersStats.initialize();
				DefaultOffersManager.getInstance().initialize();
				logger.info("initializing Default Offers stats completed");
				defaultOfferMonitor.start();
			}
			// Enable xsessionhandling logging only if necessary
			if (ConfigurationManager.getInstance().getServicesBean().getEnableXSessionResponseHandlingLog()
					&& (ConfigurationManager.getInstance().getServicesBean().getEnableResponseHistLog() || DeploymentCacheManager.getInstance()
							.isLearningEnabled())) {
				logger.info("start XSessResponseConsumerService ...");
				xSessResponseConsumerService = new XSessResponseConsumerService();
				logger.info("initializing Cross Session Response Consumer stats ...");
				XSessResponseConsumerStats.initialize();
				logger.info("initializing Cross Session Response Consumer stats completed");
				// The DB manager is validated before the consumer thread starts; if validation
				// throws, the catch below marks initialization failed and the thread is never
				// started.
				XSessResponseConsumerDBManager.getInstance().validate();
				xSessResponseConsumerService.start();
			}

			logger.info("initializing  constraint manager ...");

			ConstraintManager.getInstance().initialize();

			logger.info("initializing constraint manager completed");

			logger.info("initializing data source manager ...");
			InteractProfileDataServiceManager.initialize();
			logger.info("initializing data source manager completed");

			// Both success markers are set only here, after every component has initialized
			// without an exception.
			_hasInteractInitCompletedSuccessfully = true;
			this.state = State.RUNNING;
			logger.info("Interact (v." + InteractVersion.getFullVersionString() + ") initialization complete!");
		} catch (Exception e) {
			this.state = State.INITIALIZATION_FAILED;
			_interactInitException = e;
			logger.error("Error initializing interact", e);
			throw new SystemException("Error initializing interact runtime", e);
		}
	}

	/**
	 * uninitialize the singleton for the runtime
	 */
	synchronized public void shutdownInteract() {
		// Unlike initInteract, this method does not reset the state to a failed value on error, so
		// a shutdown that stops early leaves the state at STOPPING.
		this.state = State.STOPPING;

		// The monitor and consumer threads that initInteract started end here; it starts new ones.
		if (defaultOfferMonitor != null) {
			defaultOfferMonitor.setStopThread(true);
			defaultOfferMonitor.interrupt();
			defaultOfferMonitor = null;
		}
		if (xSessResponseConsumerService != null) {
			xSessResponseConsumerService.setStopThread(true);
			xSessResponseConsumerService.interrupt();
			xSessResponseConsumerService = null;
		}

		try {
			logger.info("shutting down learning/optimizer ...");
			// A failure here is rethrown, which ends shutdown before any later step runs,
			// including shutting down the logger and setting STOPPED. The steps that follow only
			// log their failures and carry on.
			OptimizerManager.shutdown();
			logger.info("shutting down learning/optimizer completed");
		} catch (com.unica.campaign.core.exceptions.checked.SystemException e) {
			logger.error("Error shutting down learning/optimizer", e);
			throw new SystemException("Error shutting down learning/optimizer", e);
		}

		try {
			logger.info("shutting down deployment manager ...");
			DeploymentCacheManager.shutdown();
			logger.info("shutting down deployment manager completed");
		} catch (com.unica.campaign.core.exceptions.checked.SystemException e) {
			logger.error("Error shutting down  deployment manager", e);
		}

		try {
			logger.info("shutting down Offers By SQL Manager ...");
			OffersBySQLManager.getInstance().shutdown();
			logger.info("shutting down Offers By SQL Managercompleted");
		} catch (com.unica.campaign.core.exceptions.checked.SystemException e) {
			logger.error("Error shutting down  Offers By SQL Manager", e);
		}

		try {
			logger.info("shutting down flowchart engine ...");
			FlowchartEngine.getInstance().shutdown();
			logger.info("shutting down flowchart engine completed");
		} catch (com.unica.campaign.core.exceptions.checked.SystemException e) {
			logger.error("Error shutting down flowchart engine", e);
		}

		try {
			logger.info("shutting down tracking services...");
			ServicesManager.shutdown();
			logger.info("shutting down tracking services completed");
		} catch (com.unica.campaign.core.exceptions.checked.SystemException e) {
			logger.error("Error shutting down tracking services", e);
		}

		try {
			TriggeredMessageManager.shutdown();
		} catch (InteractException e) {
			logger.error("Error shutting down the triggered message service", e);
		}

		try {
			ActivityOrchestratorManager.shutdown();
		} catch (InteractException e) {
			logger.error("Error shutting down the triggered message service", e);
		}

		logger.info("shutting down cache manager...");
		InteractCacheManager.shutdown();
		logger.info("shutting down cache manager completed");

		logger.info("shutting down monitoring service...");
		MonitoringService.getInstance().stopService();
		logger.info("shutting down monitoring service completed");

		try {
			logger.info("shutting down configurationManager");
			ConfigurationManager.shutdown();
			// Clearing the flag makes a later call to the no-argument initInteract load
			// configuration again rather than assume it is still loaded.
			getInstance().setIsConfigurationInitialized(false);
			logger.info("shutting down logger...");
		} catch (com.unica.campaign.core.exceptions.checked.SystemException e) {
			logger.error("error shutting down configurationManager", e);
		}

		// if we were in cobertura stat mode, capture the state
		String filename = System.getProperty("net.sourceforge.cobertura.datafile");
		// When this system property is set, a static save method is invoked by reflection. Any
		// Throwable, including a missing class, is swallowed so that shutdown continues.
		if (filename != null) {
			System.out.print("Attempting to save coverage information to: " + filename);

			try {
				String className = "net.sourceforge.cobertura.coveragedata.ProjectData";
				Method saveMethod;
				String methodName = "saveGlobalProjectData";

				Class saveClass = Class.forName(className);

				saveMethod = saveClass.getDeclaredMethod(methodName);

				saveMethod.invoke(null);
			} catch (Throwable e) {
			}
		}

		// The logger is shut down last among the components, after every step that logs through
		// it.
		InteractLogger.shutdown();

		this.state = State.STOPPED;
	}

	/**
	 * get the state that the singleton thinks its in
	 * 
	 * @return
	 */
	public static State getState() {
		// Reads the real singleton directly, so a test instance set through initializeUnitTestMode
		// does not affect the reported state.
		return _interactContext == null ? State.STOPPED : InteractServletContext._interactContext.state;
	}

	/**
	 * log messages generated during the initialization/uninitialiation of the context
	 * 
	 * @param servletContextEvent
	 * @param message
	 * @param e
	 */
	private static void log(ServletContextEvent servletContextEvent, String message, Exception e) {
		// Writes to the servlet context log only when an event is available; the message always
		// goes to standard output, which covers calls made before logging is initialized and calls
		// with a null event.
		if (servletContextEvent != null) {
			if (e != null)
				servletContextEvent.getServletContext().log(message, e);
			else
				servletContextEvent.getServletContext().log(message);
		}

		System.out.println(message);
	}

	/**
	 * Get the application home for the app server from the "INTERACT_HOME" system property, the "INTERACT_HOME" environment variable, or the
	 * "INTERACT_HOME" JNDI entry under java:comp/env, in that order.
	 * 
	 * @return
	 */
	public static String getAppHomeFromEnvironment() {
		String appHome = System.getProperty("INTERACT_HOME");

		// Each source is consulted only when the previous one gave null; a non-null empty value is
		// returned as is.
		if (appHome == null)
			appHome = System.getenv("INTERACT_HOME");

		if (appHome == null) {
			// A naming failure leaves appHome null, so the method returns null when no source
			// defines the value.
			try {
				Context ctx = new InitialContext();
				Context env = (Context) ctx.lookup("java:comp/env");
				appHome = (String) env.lookup("INTERACT_HOME");
			} catch (NamingException ne) {
				// whoops, we all done
			}
		}
		return appHome;
	}

	public void setAppHome(String appHome) {
		_appHome = appHome;
	}

	/**
	 * After initialization is complete, call this method to determine if it is completed successfully.
	 * 
	 * Since initialization is done at the time of app server initialization, it may be possible for a request to be processed before initialization is
	 * complete.
	 * 
	 * @return
	 */
	public boolean isInteractInitSuccessful() {
		return _hasInteractInitCompletedSuccessfully;
	}

	/**
	 * Registers that the initialization has completed and uses the result of the boolean as an indicator of completed state.
	 * 
	 * @param flag
	 */
	protected void setIsInteractInitSuccessful(boolean flag) {
		_hasInteractInitCompletedSuccessfully = flag;
	}

	/**
	 * If any exception occurred during initialization, that is returned through this method.
	 * 
	 * @return
	 */
	public Exception getInteractInitException() {
		return _interactInitException;
	}

	/**
	 * Registers that the initialization has failed and adds the exception that occurred.
	 * 
	 * @param ie
	 */
	protected void setInteractInitException(Exception ie) {
		_interactInitException = ie;
	}

	public void setIsConfigurationInitialized(boolean value) {
		_isConfigurationInitialized = value;
	}

	public boolean initConfiguration(ServletContextEvent servletContext) {
		boolean flag = false;
		try {
			// Only the exception decides the result: true only when
			// ConfigurationManager.initialize returns normally, false otherwise, and any exception
			// is logged rather than thrown.
			ConfigurationManager.initialize();
			log(servletContext, "Configuration successfully initialized the first time around!", null);
			flag = true;
		} catch (Exception e) {
			log(servletContext, "Failed to initialize configuration from main servletcontext thread... will try again in separate thread.", e);
		}

		return flag;
	}

	/**
	 * @return the defaultOfferMonitor
	 */
	public DefaultOfferMonitor getDefaultOfferMonitor() {
		return defaultOfferMonitor;
	}

	/**
	 * @return the xSessResponseConsumerService
	 */
	public XSessResponseConsumerService getXSessResponseConsumerService() {
		return xSessResponseConsumerService;
	}

	/**
	 * Reinitialize general configuration changes.
	 * 
	 * @param servletContextEvent
	 */
	public void reinitGeneralConfig(ServletContextEvent servletContextEvent) {
		// The logger is reinitialized so that it picks up the current configuration, and then the
		// two runtime settings are logged; any failure is wrapped in SystemException.
		try {

			log(servletContextEvent, "Interact initializing logging...", null);

			InteractLogger.initialize();

			logger.info("Configuration Refresh Interval In Min: "
					+ ConfigurationManager.getInstance().getRuntimeBean().getConfigurationRefreshIntervalInMin());
			logger.info("Enable Session Level Debug: "
					+ ConfigurationManager.getInstance().getRuntimeBean().getEnableSessionLevelDebug());

			log(servletContextEvent, "Interact initializing logging completed...", null);
		} catch (Exception e) {
			logger.error("Error reinitializing general config ", e);
			throw new SystemException("Error reinitializing general config ", e);
		}
	}

	/**
	 * Reinitialize cross session response configuration changes.
	 * 
	 * @param servletContextEvent
	 */
	public void reinitXSessResponse(ServletContextEvent servletContextEvent, int pollPeriod) {
		try {

			log(servletContextEvent, "Interact reinitializing cross session response...", null);

			// Enable xsessionhandling logging only if necessary
			if (ConfigurationManager.getInstance().getServicesBean().getEnableXSessionResponseHandlingLog()
					&& (ConfigurationManager.getInstance().getServicesBean().getEnableResponseHistLog() || DeploymentCacheManager.getInstance()
							.isLearningEnabled())) {
				logger.info("start update XSessResponseConsumerService with xsessionProcessIntervalInSecs : " + pollPeriod);
				if (xSessResponseConsumerService != null) {
					xSessResponseConsumerService.setPollPeriod(pollPeriod);
				}

				logger.info("update Cross Session Response Consumer stats ...");
				logger.info("Update Cross Session Response Consumer stats completed");
				XSessResponseConsumerDBManager.getInstance().validate();
			}

			log(servletContextEvent, "Interact reinitializing cross session response completed...", null);
		} catch (Exception e) {
			logger.error("Error reinitializing cross session response ", e);
			throw new SystemException("Error reinitializing cross session response ", e);
		}
	}

	/**
	 * Reinitialize profile level configuration changes.
	 * 
	 */
	public void reinitProfileLevelConfig() {
		// Starts the default-offer monitor when the lookup is enabled and no monitor exists.
		// Otherwise it only updates the poll period of the running monitor. A monitor that is
		// running is not stopped when the lookup becomes disabled.
		try {
			// Get Default Offers
			if (ConfigurationManager.getInstance().getProfileBean().getEnableDefaultOfferLookup()) {
				if (defaultOfferMonitor == null) {
					logger.info("start DefaultOfferMonitor ...");
					defaultOfferMonitor = new DefaultOfferMonitor();

					defaultOfferMonitor.setPollPeriod(ConfigurationManager.getInstance().getProfileBean().getDefaultOfferUpdatePollPeriod());

					logger.info("initializing Default Offers stats ...");
					DefaultOffersStats.initialize();
					DefaultOffersManager.getInstance().initialize();
					logger.info("initializing Default Offers stats completed");
					defaultOfferMonitor.start();
				} else {
					defaultOfferMonitor.setPollPeriod(ConfigurationManager.getInstance().getProfileBean().getDefaultOfferUpdatePollPeriod());
				}
			}

			// Re-init Thread for Offer loading
			reinitProfileConfigOfferLoadingThread();
		} catch (Exception e) {
			logger.error("Error reinitializing profile level config ", e);
			throw new SystemException("Error reinitializing profile level config ", e);
		}
	}

	/**
	 * Reinitialize Offer Loading Thread changes.
	 * 
	 */
	public void reinitProfileConfigOfferLoadingThread() {
		try {
			// Offer Loading Thread
			int offerLoadingThread = ConfigurationManager.getInstance().getProfileBean().getOfferLoadingThreads();
			// The thread count is read from the profile configuration and passed on as is; any
			// failure becomes SystemException.
			InteractServiceWorker.reinitProfileConfigOfferLoadingThread(offerLoadingThread);
		} catch (Exception e) {
			logger.error("Error reinitializing profile config offer loading thread ", e);
			throw new SystemException("Error reinitializing offer loading thread ", e);
		}
	}

	@Override
	public boolean reinitConfigurationChanges(EnumSet<ConfigChangeArea> configurationChangeAreas) {
		boolean result = false;

		try {
			// Null or empty change sets, and calls made while another reinitialization is in
			// progress, do nothing and still return true.
			if (configurationChangeAreas != null && !configurationChangeAreas.isEmpty() && !reinitMod.get()) {
				reinitMod.set(true);

				for (ConfigChangeArea configurationChangeArea : configurationChangeAreas) {
					// Only GENERAL_CONFIG causes work here; every other area in the set is
					// ignored.
					switch (configurationChangeArea) {
					case GENERAL_CONFIG:
						reinitGeneralConfig(null);
						break;
					default:
					}
				}

				reinitMod.set(false);
			}
			// Returns false only when an area's reinitialization threw. For example, a
			// SystemException from reinitGeneralConfig is logged by message only, and the finally
			// block clears the guard so later calls can proceed.
			result = true;
		} catch (Exception exp) {
			reinitMod.set(false);
			logger.error("Reinit Configuration Changes catch exception: " + exp.getMessage());
		} finally {
			reinitMod.set(false);
		}

		return result;
	}
}
