/*
 * Builds and holds, as one shared instance, the delivery setup for triggered messages. It reads
 * the triggered-message configuration and creates dispatchers and gateways by reflection, each
 * paired with monitoring stats. It groups them into per-channel handlers ordered by priority and
 * registers everything in the shared component repository. It also keeps the data-source settings
 * and DAO used to persist, fetch, update and delete messages, and can schedule a backend processor
 * at a fixed interval. initialize must run before getInstance returns a non-null value; shutdown
 * stops the scheduler, shuts down the components and clears the repository.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import com.ibm.interact.offerorchestration.offerdispatcher.OfferDispatcher;
import com.ibm.interact.offerorchestration.outboundgateway.OutboundGateway;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ChannelSelectorConfig;
import com.pridaria.interact.configuration.bean.DispatcherConfig;
import com.pridaria.interact.configuration.bean.GatewayConfig;
import com.pridaria.interact.configuration.bean.OutboundChannelConfig;
import com.pridaria.interact.configuration.bean.OutboundHandlerConfig;
import com.pridaria.interact.configuration.bean.TriggeredMessageBean;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.IIDsByTypeDAO;
import com.pridaria.interact.dao.TriggeredMessageDAO;
import com.pridaria.interact.eventhandler.eventactions.ProcessingMode;
import com.pridaria.interact.eventhandler.triggeredmessage.beans.PersistedTriggeredMessage;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.ChannelSelectionHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryChannel;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.DeliveryHandler;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatcherContainer;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.DispatchingHelper;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.IBMMQDispatcher;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.IDispatcher;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.InMemoryQueueDispatcher;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.JndiJMSQueueDispatcher;
import com.pridaria.interact.eventhandler.triggeredmessage.dispatchers.OMODispatcherAdapter;
import com.pridaria.interact.eventhandler.triggeredmessage.monitoring.DispatcherStats;
import com.pridaria.interact.eventhandler.triggeredmessage.monitoring.GatewayStats;
import com.pridaria.interact.eventhandler.triggeredmessage.offerselection.OfferSelectionMethodManager;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.GatewayContainer;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.IGateway;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.OMOOutboundGatewayAdapter;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.runtime.IDsByTypeManager;
import com.pridaria.interact.util.ReflectionUtils;
import com.pridaria.interact.util.jms.JMSTypes;

import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Central place for all infrastructure related to triggered messages feature
 */
public class TriggeredMessageManager {

	/** My logger instance */
	private static final InteractLogger _logger = InteractLogger.getLogger(TriggeredMessageManager.class);
	
	/**
	 * Volatile so that callers of getInstance, which takes no lock, see the instance only once
	 * initialize has fully built it.
	 */
	private static volatile TriggeredMessageManager _instance = null;
	
	/**
	 * Returns null before initialize has succeeded and after shutdown, so callers must handle
	 * null.
	 */
	public static TriggeredMessageManager getInstance() {
		return _instance;
	}
	
	/**
	 * Static initializer, should only be invoked by InteractRuntime once to initialize the Triggered Messages infrastructure 
	 * @throws InteractException 
	 */
	public synchronized static void initialize() throws InteractException, MonitoringException {
		// Repeated calls do nothing; if the constructor throws, _instance stays null and a later
		// call tries again.
		if (_instance == null) {
			_instance = new TriggeredMessageManager();						
		}
	}

	/**
	 * Static destroy method, should be invoked when the InteractRuntime needs to shutdown 
	 * @throws InteractException 
	 */
	public synchronized static void shutdown() throws InteractException {
		if (_instance != null) {
			// destroy must run before the repository is cleared, because it looks up each
			// dispatcher and gateway by name in that repository.
			_instance.destroy();			
			_instance.compRepository.clear();
			_instance = null;
		}
	}
		
	/** 
	 * Internal component used to execute the back end process 
	 */
	private ScheduledExecutorService executor = null;
		
	/**
	 * Synchronous unless the configuration names another ProcessingMode constant.
	 */
	private ProcessingMode processingMode;
	
	/** Holds the infrastructure components used for the triggered message feature */
	private final ComponentRepository compRepository = ComponentRepository.getInstance();
	
	/** My configuration copy for data source */
	private DataSourceConfig dsConfig;

	/** My DAO instance */
	private TriggeredMessageDAO dao;
	
	/** IDs by Type manager instance */
	private IDsByTypeManager idsByType;
	
	private TriggeredMessageManager() throws InteractException, MonitoringException {
		
		TriggeredMessageBean configBean = ConfigurationManager.getInstance().getTriggeredMessageBean();
		// valueOf throws IllegalArgumentException for a name that is not exactly a constant; only
		// a missing value falls back to Synchronous.
		processingMode =  (configBean.getProcessingMode() == null) ? null : 
												ProcessingMode.valueOf(configBean.getProcessingMode());
		// Set synchronous mode as default
		if (processingMode == null) {
			processingMode = ProcessingMode.Synchronous;
		}
		
		// Initialize 1 channel selector
		ChannelSelectorConfig chSelBean = configBean.getChannelSelector();
		
		try {
			// A selector failure aborts construction, so initialize leaves no instance and no
			// channels are built.
			ChannelSelectionHelper.initialize(chSelBean);
		}
		catch(InteractException ex) {
			throw new InteractException("No valid channel selector in configured", ex);
		}
		
		// Initialize channels
		Set<String> channelNames = configBean.getChannels();
		for (String cName : channelNames) {
			
			OutboundChannelConfig cfg = configBean.getChannelConfig(cName);
			List<OutboundHandlerConfig> configuredHandlers = cfg.getHandlers();
			
			// Don't add the channel if there is no handlers configured
			if (configuredHandlers == null || configuredHandlers.isEmpty()) {
				// A channel with no configured handlers is skipped silently, while one whose
				// handlers all fail to build is logged further down.
				continue;
			}
				
			DeliveryChannel channel = new DeliveryChannel(cName);
			
			// Sort the handlers by priority (High to Low)
			Set<OutboundHandlerConfig> handlerList = new TreeSet<OutboundHandlerConfig>(new Comparator<OutboundHandlerConfig>()  {

				@Override
				public int compare(OutboundHandlerConfig o1, OutboundHandlerConfig o2) {
					
					int p1 = o1.getPriority();
					int p2 = o2.getPriority();
					
					// Descending order
					if (p1 > p2) {
						return -1;
					}
					else if (p1 < p2) {
						return 1;
					}
					else {
						return o1.getName().compareTo(o2.getName());
					}
				}			
			});
			
			handlerList.addAll(configuredHandlers);
			
			for (OutboundHandlerConfig h : handlerList) {
				
				String handlerName = h.getName();
				
				// Dispatchers and gateways are shared between handlers by name: the second handler
				// naming one gets the container already stored in the repository. A handler whose
				// dispatcher or gateway cannot be built is dropped, and the rest of the channel is
				// still processed.
				DispatcherContainer dispatcher = initializeDispatcher(configBean, h.getDispatcher());
				if (dispatcher == null) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Invalid dispatcher: " + h.getDispatcher() + " - ignore handler " + handlerName);
					}
					continue;
				}
				
				// When this fails, a dispatcher built just above stays registered in the
				// repository even though its handler is dropped.
				GatewayContainer gateway =  initializeGateway(configBean, h.getGateway());
				if (gateway == null) {
					if (_logger.isDebugEnabled()) {
						_logger.debug("Invalid gateway: " + h.getGateway() + " - ignore handler " + handlerName);
					}
					continue;
				}
				
				int priority = h.getPriority();
				String mode = h.getMode();
				DeliveryHandler handler = new DeliveryHandler(handlerName, dispatcher, gateway, mode, priority);
				// Handlers are added in sorted order, so the channel receives the highest priority
				// first.
				channel.addHandler(handler);
			}
			
			if (channel.hasHandlers()) {
				compRepository.addOutboundChannel(channel);
			}
			else if (!channel.getName().equals("Parameter Data")) {
				_logger.info("No valid handler available for channel: " + channel.getName() + " - ignored");
			}
		}

		// If available only - debugging used only
		if (_logger.isDebugEnabled()) {
			_logger.debug("Dispatchers in use: " + compRepository.getAllDispatchers());
			_logger.debug("Gateways in use: " + compRepository.getAllGateways());
			_logger.debug("Available outbound channels: " + compRepository.getAllOutboundChannels());
		}
		
		// Initialize the offer selection method
		OfferSelectionMethodManager.initialize(configBean.getMaxCandidateOffers());
				
		// Initialize other bits used by the feature
		com.pridaria.interact.configuration.bean.DataSourceConfig cfg = ConfigurationManager.getInstance()
				.getRuntimeBean().getSystemTablesDataSource();
		// Built from the system-tables data source; every DAO call in this class uses this copy.
		dsConfig = new DataSourceConfig(cfg.getJndiName(),
				"", cfg.getSchema(), cfg.getType(), cfg.getConnectionRetryPeriod(),
				cfg.getConnectionRetryDelay(), "");

		dao = DAOFactory.getTriggeredMessageDAO();
		idsByType = IDsByTypeManager.getInstance();
		
		DispatchingHelper.initialize(configBean);
		
		// Start the schedule to run the backend periodically
		int interval = configBean.getBackendProcessInterval();
		// The interval is in minutes. Zero or less creates no executor, and destroy then skips it.
		if (interval > 0) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Starting the back end process which runs every " + interval + " minutes");
			}
			executor = Executors.newSingleThreadScheduledExecutor();			
			// The first run comes one full interval after start, not immediately. With
			// scheduleAtFixedRate, a run that throws stops all later runs.
			executor.scheduleAtFixedRate(new TriggeredMessageBackendProcessor(), 
					interval, interval, TimeUnit.MINUTES);			
		}
	}

	/**
	 * Returns the container already in the repository for this name, or builds one from the
	 * configuration. The JMS type picks a built-in class, or the configured class and classpath
	 * for Custom. Returns null when the name is not configured, when the loaded object is neither
	 * an IDispatcher nor an OfferDispatcher, or when loading fails (logged). An unsupported type
	 * throws IllegalArgumentException outside the try, so it propagates out of the constructor.
	 */
	private DispatcherContainer initializeDispatcher(TriggeredMessageBean configBean, String dispatcherName) throws MonitoringException {
		
		DispatcherContainer dispatcher = compRepository.getDispatcher(dispatcherName);
		if (dispatcher != null) {
			return dispatcher;
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Initializing dispatcher " + dispatcherName);
		}
		DispatcherConfig cfg = configBean.getDispatcherConfig(dispatcherName);
		
		if (cfg == null) {
			_logger.error("Dispatcher " + dispatcherName + " is not configured");
			return null;
		}			
		
		String name = cfg.getName();
		JMSTypes type = cfg.getType();
		Map<String, String> parameters = cfg.getParameters();
		
		String classname = null;
		String classpath = null;
		// Only Custom supplies a classpath; built-in types are loaded with a null classpath.
		switch (type) {
			case Custom: classname = cfg.getClassname();
						 classpath = cfg.getClasspath();
						 break;
			case IBMMQ: 
						 classname = IBMMQDispatcher.class.getName();
						 break;
			case InMemoryQueue:
						 classname = InMemoryQueueDispatcher.class.getName();
						 break;
			case JMSQueueWithJNDI:
						 classname = JndiJMSQueueDispatcher.class.getName();
						 break;
			default: throw new IllegalArgumentException("Unsupported dispatcher type: " + type);
		}

		if (classname != null) {
			try {
				IDispatcher dispatcherImpl = null;
				// As for gateways, a legacy OMO dispatcher is loaded as an object and encapsulated
				Object objDispatcher =
						ReflectionUtils.loadClass(classname, classpath, null, parameters);
				// Any other object type leaves dispatcherImpl null, so nothing is registered and
				// null is returned.
				if (objDispatcher instanceof IDispatcher) {
					dispatcherImpl = (IDispatcher) objDispatcher;
				}
				else if (objDispatcher instanceof OfferDispatcher) {
					dispatcherImpl = new OMODispatcherAdapter((OfferDispatcher) objDispatcher);
				}
				if (dispatcherImpl != null) {
					// The name from the dispatcher's own configuration is set on the
					// implementation and its stats, which makes it visible in monitoring.
					dispatcherImpl.setName(name);
					
					DispatcherStats stats = new DispatcherStats();
					stats.setName(name);
					MonitoringService.getInstance().register(stats);
					
					dispatcher = new DispatcherContainer(dispatcherImpl, stats);
					compRepository.addDispatcher(dispatcher);
				}
			}
			catch (Exception e) {
				_logger.error("Error initialization dispatcher " + name + " which is implemented by class " + classname + " in classpath " + 
						classpath, e);
			}
		}

		return dispatcher;
	}
	

	/**
	 * Works like initializeDispatcher, except the class and classpath always come from the
	 * configuration. A legacy OutboundGateway is wrapped in an adapter that also receives the
	 * configured parameters.
	 */
	private GatewayContainer initializeGateway(TriggeredMessageBean configBean, String gatewayName) throws MonitoringException {

		GatewayContainer gateway = compRepository.getGateway(gatewayName);
		if (gateway != null) {
			return gateway;		
		}
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("Initializing gateway " + gatewayName);
		}
		GatewayConfig cfg = configBean.getGatewayConfig(gatewayName);
		
		if (cfg == null) {
			_logger.error("Gateway " + gatewayName + " is not configured");
			return null;
		}
		
		String name = cfg.getName();
		String classname = cfg.getClassname();
		String classpath = cfg.getClasspath();
		Map<String, String> parameters = cfg.getParameters();
		
		try {
			IGateway gatewayImpl = null;
			
			Object objGateway =
				ReflectionUtils.loadClass(classname, classpath, null, parameters);
			// If a legacy OMO gateway, it will be obtained as an object - and needs to be encapsulated
			if (objGateway instanceof IGateway) {
				gatewayImpl = (IGateway) objGateway;
			}
			else if (objGateway instanceof OutboundGateway) {
				gatewayImpl = new OMOOutboundGatewayAdapter(
						(OutboundGateway) objGateway, parameters);
			}
			 
			// When the loaded object is neither gateway type, nothing is registered and null is
			// returned, so the handler using it is dropped.
			if (gatewayImpl != null) {
				gatewayImpl.setName(name);
				
				GatewayStats stats = new GatewayStats();
				stats.setName(name);
				MonitoringService.getInstance().register(stats);
				
				gateway = new GatewayContainer(gatewayImpl, parameters, stats);
				compRepository.addGateway(gateway);
			}
		}
		catch (Exception e) {
			_logger.error("Error initialization gateway " + name + " which is implemented by class " + classname + " in classpath " + 
					classpath, e);
		}
		
		return gateway;
	}
	
	private void destroy() {
				
		if (executor != null) {
			// Shutdown cancels future periodic runs of the backend processor but does not wait for
			// a run in progress to finish.
			executor.shutdown();
		}
		
		// Let the individual components know that they can do a graceful shutdown
		Map<String, String> shutdownParameters = new HashMap<String, String>();
		
		// Each failure below is logged and the loop continues, so one failing component does not
		// stop the others from shutting down.
		Collection<String> dispatcherNames = compRepository.getAllDispatchers();
		
		for (String dispatcherName : dispatcherNames) {						
			DispatcherContainer dispatcher = compRepository.getDispatcher(dispatcherName);
			if (dispatcher != null) {
				try {
					dispatcher.shutdown();
				}
				catch (CalloutException e) {
					_logger.error("Error shutting down dispatcher " + dispatcherName, e);					
				}
			}
		}

		// Shutdown the gateways
		Collection<String> gatewayNames = compRepository.getAllGateways();
		for (String gatewayName : gatewayNames) {			
			GatewayContainer gateway = compRepository.getGateway(gatewayName);
			if (gateway != null) {
				try {
					gateway.shutdown();
				}
				catch (CalloutException e) {
					_logger.error("Error shutting down gateway " + gatewayName, e);
				}					
			}
		}		
		
		try {
			// The channel selector is shut down last and always receives an empty parameter map.
			ChannelSelectionHelper.shutdown(shutdownParameters);
		}
		catch(CalloutException e) {
			_logger.error("Error shutting down channel selector", e);
		}
	}
	
	
	/**
	 * @return Returns the processingMode.
	 */
	public ProcessingMode getProcessingMode() {
		return processingMode;
	}
	
	/**
	 * Called to persist the given offers for future processing.
	 * @param offers
	 *            List of <code>Offer</code> objects, for which this delivery
	 *            can deliver
	 * @param channelName
	 *            Name of the channel for which this offer has to be delivered
	 * @param handlerParameters
	 * 			  Map of handler names and parameter array.    
	 * @param timeOfDelivery
	 * 			  Timestamp for the message delivery.
	 * @param status
	 * 			  Delivery status of the message
	 * @return the id assigned to the persisted message
	 * @throws InteractException
	 */
	public long persistForFutureProcessing(Collection<Offer> offers, String channelName, 
			Map<String, NameValuePair[]> handlerParameters, Date timeOfDelivery, TriggeredMessageDeliveryStatus status) 
	throws InteractException {

		long id = -1;
		try {
			// A single ID is taken from the bulk allocator. If allocation fails, the error is
			// wrapped in an InteractException and nothing is persisted.
			id = idsByType.getNextBulkIDs(IIDsByTypeDAO.IDType.TRIGGERED_MESSAGE, 1L);
		}
		catch (DataAccessException e) {
			throw new InteractException(e);
		}
		
		PersistedTriggeredMessage msg = 
			new PersistedTriggeredMessage(id, offers, channelName, handlerParameters, timeOfDelivery, status);
		
		if (_logger.isTraceEnabled()) {
			_logger.trace("Persisting triggered message " + msg);
		}
		
		dao.persist(dsConfig, msg);
		
		// The returned ID is the same one stored in the persisted message.
		return id;
	}
	
	/**
	 * This method and the two below delegate directly to the DAO, using the same system-tables
	 * data source.
	 */
	public List<PersistedTriggeredMessage> getTriggeredMessagesForProcessing() throws InteractException {
		return dao.getTriggeredMessagesForProcessing(dsConfig);
	}
	
	public void updateTriggeredMessages(PersistedTriggeredMessage... msgs) throws InteractException {
		dao.updateTriggeredMessagesStatus(dsConfig, msgs);
	}
	
	public void deleteTriggeredMessages(PersistedTriggeredMessage... msgs) throws InteractException {
		dao.deleteTriggeredMessages(dsConfig, msgs);
	}

	/**
	 * Computes the time of delivery from the "delay" parameter. A Long value is taken as an
	 * absolute timestamp, any other number as a delay in seconds from now.
	 * @param parameters
	 * @return the time of delivery, or null for immediate delivery
	 */
	public static Date getTimeOfDelivery(Map<String, Object> parameters) {

		Date timeOfDelivery = null;

		// A missing key, or a value that is not a Number, yields null, which means immediate
		// delivery. A null parameters map throws from get.
		Object obj = parameters.get("delay");
		// Long must be tested before Number because a Long is also a Number and would otherwise be
		// read as seconds.
		if(obj instanceof Long) {
			long delay = ((Number) obj).longValue();
			
			if(delay > 0){
				timeOfDelivery = new Date(((Number) obj).longValue());
				if( timeOfDelivery != null) {
					Date now = new Date();
					// A timestamp already in the past gives null. For example, a Long one minute
					// before now is delivered immediately.
					if( now.after(timeOfDelivery)) {
						if (_logger.isTraceEnabled()) {
							_logger.trace("Scheduled time of delivery " + timeOfDelivery + " already " +
									"passed - will be delivered immediately");
						}
						timeOfDelivery = null;
					}
				}
			}else {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Configured delay" + delay + " is invalid " +
							"- will be delivered immediately");
				}
			}
		}
		else if(obj instanceof Number) {
			// intValue truncates. For example, a Double 2.9 becomes 2 seconds, and an Integer 90
			// at 10:00:00 gives 10:01:30.
			int delay = ((Number) obj).intValue();
			
			// Zero or negative seconds leave the result null, meaning immediate delivery.
			if( delay > 0) {
				Calendar now = new GregorianCalendar();
				now.add(Calendar.SECOND,  delay);
				timeOfDelivery = now.getTime();
			}
			else {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Configured delay" + delay + " is invalid " +
							"- will be delivered immediately");
				}
			}
		}
		
		return timeOfDelivery;
	}
}
