package com.pridaria.interact.monitoring;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.MonitoringBean;
import com.pridaria.interact.exceptions.MonitoringException;
import com.pridaria.interact.logging.InteractLogger;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.lang.StringUtils;

/**
 * Singleton that exposes monitoring MBeans over JMX through either an RMI or a JMXMP connector
 * server. It groups aggregatable objects by base name and refreshes each group's aggregate every
 * 30 seconds.
 */
public class MonitoringService {
	
	private static InteractLogger _logger = InteractLogger.getLogger(MonitoringService.class);
	
	/**
	 * Indicates that the group created by a particular IAggregatableMonitorObject to host it self
	 * will be unnamed.
	 */
	public static final String EMPTY_GROUP = "";
	
	/**
	 * The singleton instance that is getting accessed by the classes within the
	 * com.pridaria.interact.monitoring package to dump statistics.
	 */
	private static MonitoringService _singleton = new MonitoringService();
	/**
	 * Static so that cleanupRegistry can stop a connector left over from an earlier
	 * initialization.
	 */
	private static JMXConnectorServer cs = null; // the running JMX connector server

	/**
	 * Monitor groups keyed by their grouping base name.
	 */
	private HashMap<String, MonitorGroup> _groups;
	
	/**
	 * The task to be scheduled to do the periodic data collection.
	 */
	private MonitorTimerTask _timerTask;
	
	/**
	 * The timer that will run the timer task to do the collecting
	 */
	private Timer _timer;
	
	/**
	 * The local MBeanServer instance
	 */
	private MBeanServer _mbeanServer;
	
	/**
	 * This flag is used to determine if the service has already been initialized.
	 */
	private boolean _initialized = false;

	/**
	 * The Collection of ObjectNames that are currently registered with JMX
	 */
	private Map<ObjectName, Object> registeredNames;
	private static Registry rmiRegistry;	// the rmiRegistry if protocol = RMI
	private static String _protocol;
	private static String _host;
	private static int _port;
	private static boolean _enableSecurity;
	
	/**
	 * Domain name for JMX MBeans.
	 */
	private static final String JMX_BASE = "com.pridaria.interact";
	public static final String RMI_URL_PREFIX = "service:jmx:rmi";

	/**
	 * Used to build the Object Name for an MBean with a name property
	 */
	private static final String onameTemplateWithName =  "%s:type=%s,group=%s,name=%s" ;
	
	/**
	 * Used to build the Object Name for an MBean that has no name property.
	 */
	private static final String onameTemplateWithoutName = "%s:type=%s,group=%s" ;
	
	
	/**
	 * This class is used here to managed groups of members. A group is to be a collection of monitored
	 * objects that provide the same set of statistics. There must also exist an AggregatableMonitorObject
	 * that will serve as the object to expose to JMX.
	 * 
	 *  Currently, there is almost no difference between this and a HashMap. Any additional group management
	 *  functionality can go here.
	 *
	 */
	private static class MonitorGroup {
		
		/**
		 * The monitored objects that will be aggregated.
		 */
		public HashMap<UUID, IAggregatableMonitorObject> _groupMembers;
		
		/**
		 * The object into which the aggregation is stored.
		 */
		public IAggregatableMonitorObject _aggregateObject;
		
		/**
		 * Kept alongside _groupMembers and changed only under its lock; replacing a member with
		 * the same id does not raise it.
		 */
		private int numberOfMembers = 0;
		
		public MonitorGroup(IAggregatableMonitorObject aggregateData) {
			_groupMembers = new HashMap<UUID, IAggregatableMonitorObject>();
			_aggregateObject = aggregateData;
		}
		
		public int getNumberOfMembers() {
			return this.numberOfMembers;
		}
		
		public void add(IAggregatableMonitorObject monitoredData) {
			if (monitoredData == null) {
				return; 
			}
			IMonitorObject obj;
			synchronized (this._groupMembers) {
				// put returns the previous value for the same id, so a replacement leaves the
				// count unchanged.
				obj = _groupMembers.put(monitoredData.getId(), monitoredData);	
				if (obj == null) {
					this.numberOfMembers++;
				}
			}
		}
		
		/**
		 * Remove a monitoring object from this group. If it was removed successfully it will be returned to
		 * the caller.  Othewise null will be returned.
		 * @param monitoredData
		 * @return the removed object, or null
		 */
		public IAggregatableMonitorObject remove(IAggregatableMonitorObject monitoredData) {
			IAggregatableMonitorObject obj;
			synchronized (this._groupMembers) {
				// Removing an id that is not present returns null and leaves the count unchanged.
				obj = _groupMembers.remove(monitoredData.getId());
				if (obj != null) {
					this.numberOfMembers--;
				}
			}
			return obj;
		}
	}
	
	private static class MonitorTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread while holding no lock on the singleton.
			MonitoringService._singleton.pollRegisterdDataSources();
		}
	}
	
	private MonitoringService() {
		_groups = new HashMap<String, MonitoringService.MonitorGroup>();
		_timer = new Timer("MonitoringService");
		_timerTask = new MonitorTimerTask();
	}
	
	public static boolean isInitialized() {
		// The _singleton field is assigned when the class loads, so the null branch only guards
		// the expression.
		return _singleton == null ? false : _singleton._initialized;
	}

	/**
	 * Initialize an instance to service JMX monitor requests, using the monitoring configuration.
	 */
	public static void initializeSingleton() throws MonitoringException {
		MonitoringBean configBean = ConfigurationManager.getInstance().getMonitoringBean();

		// Check to see if a system property overrides the configured port
		int port = configBean.getPort();
		// A blank value or one that is not a number leaves the configured port in effect.
		String definedPort = System.getProperty("interact.jmx.monitoring.port");
		if (StringUtils.isNotBlank(definedPort)) {
			int envPort = port;
			try {
				envPort = Integer.parseInt(definedPort);
				port = envPort;
			}
			 catch(Exception e) {
				 // not a number - keep the configured port
			 }
		}

		initializeSingleton
			(
				configBean.getProtocol(),
				configBean.getHost(),
				port,
				configBean.getEnableSecurity(),
				"interact"
			); 
	}

	/**
	 * Overloaded version of initializeSingleton which requires the initialization parameters be passed in.
	 */
	public static void initializeSingleton(String protocol, String host, int port, boolean enableSecurity, String appName) throws MonitoringException {	
		// These statics are overwritten on every call, even when the service is already
		// initialized and the call returns early.
		_protocol = protocol;
		_host = host;
		_port = port;
		_enableSecurity = enableSecurity;
		
		// Locks on the singleton, so concurrent initialization and stopService calls are
		// serialized.
		synchronized (_singleton) {
			if (_singleton._initialized) {
				return;
			}
			// Replaced with an empty map on each initialization, so names tracked by a previous
			// run are no longer known here.
			_singleton.registeredNames = new ConcurrentHashMap<ObjectName, Object>();
			
			// Declare these outside of the 'try' blocks below so that they can be included in the exception messages when errors get thrown
			JMXServiceURL jurl = null;
			try 
			{
				_singleton._mbeanServer = ManagementFactory.getPlatformMBeanServer();
				Map<String, Object> environment = new HashMap<String, Object>();
				if (_enableSecurity) {
					// RMI connections are checked with a JMXAuthenticator; any other protocol uses
					// a SASL profile backed by a security provider that is added for the whole
					// JVM.
					if (_protocol.equalsIgnoreCase("RMI")) {
						// If the "RMI" protocol has been chosen, use the JMXAuthenticator
						JMXAuthenticator authenticator = new JMXAuthenticatorImpl();
						environment.put("jmx.remote.authenticator", authenticator);
					} else {
						// If the "JMXMP" protocol has been chosen then use the "UnicaSaslProvider"
						Security.addProvider(new UnicaSaslProvider());
						environment.put("jmx.remote.profiles", "SASL/UNICA_SASL");
					}
				}
				
				// First, make sure everything was cleaned up OK (if this is not the first instantiation of the instance)
				cleanupRegistry();
				
				
				// Now, create the JMXServiceURL based on the desired protocol
				String urlPath;
				if (_protocol.equalsIgnoreCase("RMI")) {
					// RMI requires a "JNDIStub"
					urlPath = "/jndi/rmi://" + _host + ":" + _port + "/" + appName;
					jurl = new JMXServiceURL("rmi", null, 0, urlPath);
					
					// explicitly create an RMI registry on the configured port
					try {
						// If the port is already exported, the error is only logged and startup
						// continues, relying on a registry that is already running there.
						rmiRegistry = LocateRegistry.createRegistry(_port );
					} 	catch (ExportException e) {
						_logger.error("Failed creating the RMI registry with port " + _port + ".The registry may already be running or the port is in used by another service.");
					}

				} else {
					// JMXMP has been specified so use it in the URL
					jurl = new JMXServiceURL("jmxmp", _host, _port);
				}
				

				// Finally, create the JMXConnector using the mbeanServer to serve the MBeans and use the configured JMXServiceURL
				cs = JMXConnectorServerFactory.newJMXConnectorServer(jurl, environment, _singleton._mbeanServer);
				// Any failure from here up is rethrown as a MonitoringException, and _initialized
				// stays false.
				cs.start();							
				
				// Log the JMXServiceURL address clients need to connect.
				_logger.info("Monitoring Service available at URL: " + jurl.toString());
			} 
			catch (Exception e) {
				_logger.error("An error occured starting the MBean server at URL: " + jurl, e);
				throw new MonitoringException(InteractErrorCode.INIT_MONITORING_SERVICE_ERROR, null, e);
			}
			
			
			try {
			    // After stopService the timer is cancelled and set to null, and a cancelled Timer
			    // cannot be reused, so a fresh timer and task are needed.
			    if (_singleton._timer == null) {
			        _singleton._timer = new Timer("MonitoringService");
			        _singleton._timerTask = new MonitorTimerTask();
			    }
			    // Starts polling immediately, then repeats every 30000 ms.
			    _singleton._timer.schedule(_singleton._timerTask, 0, 30000);
			    
			    LocaleConfig localeConfig = new LocaleConfig();
			    _singleton.doRegistration(localeConfig, _singleton.buildObjectName(localeConfig));
			    
			    InteractExceptionMonitorObject exceptionMonitor = InteractExceptionMonitorObject.getInstance();
			    _singleton.doRegistration(exceptionMonitor, _singleton.buildObjectName(exceptionMonitor));
			    
			    Log4jConfig log4jConfig = new Log4jConfig();
			    _singleton.doRegistration(log4jConfig, _singleton.buildObjectName(log4jConfig));
			    
			    // Started last, after the built-in beans are registered.
			    JMXStatsMessageManager.initialize(); // start the periodic usage publisher
			} catch (Exception e) {
				_logger.error("An error occured registering the Locale MBean.", e);
				throw new MonitoringException(InteractErrorCode.INIT_MONITORING_SERVICE_ERROR, null, e);
			}
			// Set only when every step has succeeded.
			_singleton._initialized = true;
		}
	}
	
	private static void cleanupRegistry() {
		if (cs != null) {
			try {
				cs.stop();
			} catch (IOException e) {
				_logger.error("Error stopping connector server",e);
			}
			cs = null;
		}
		if (_protocol.equalsIgnoreCase("RMI")) {
			if (rmiRegistry != null) {
				_logger.debug("Shutting down RMI registry");
				try {
					UnicastRemoteObject.unexportObject(rmiRegistry, true);
				} 	catch (NoSuchObjectException e) {
					_logger.error("Error stopping RMI registry",e);
				}
				rmiRegistry = null;
			}
		}
	}
	/**
	 * Stop the monitoring service: timer, stats publisher, registered MBeans, connector server and RMI registry.
	 */
	public void stopService() {
		// Locks on the singleton, the same monitor used by initialization.
		synchronized (_singleton) {
			if (! _singleton._initialized) {
				return;
			}
			
			// Shutdown the timer...stop collection
			_logger.debug("Shutting down timer");
			_singleton._initialized = false;
			_singleton._timer.cancel();
			_singleton._timer = null;		
			_singleton._timerTask = null;
			
			if (_singleton._groups != null) {
				_singleton._groups.clear();
			}
			
			JMXStatsMessageManager.shutdown();

			// Unregister all MBeans
			_logger.debug("Unregistering MBeans");
			// stopService never clears rmiRegistry unless the protocol is RMI, since no other
			// protocol creates one.
			for (ObjectName name :  _singleton.registeredNames.keySet()) {
				try {
					_singleton._mbeanServer.unregisterMBean(name);
				} catch (Exception e) {
					_logger.error("error unregistering mbean " + name.getCanonicalName(), e);
				}
			}
			_singleton.registeredNames.clear();
			_logger.debug("Shutting down JMX server");
			if (cs != null) {
				try {
					cs.stop();
				} catch (IOException e) {
					_logger.error("Error stopping connector server",e);
				}
				cs = null;
			}
			if (_protocol.equalsIgnoreCase("RMI")) {
				if (rmiRegistry != null) {
					_logger.debug("Shutting down RMI registry");
					try {
						UnicastRemoteObject.unexportObject(rmiRegistry, true);
					} 	catch (NoSuchObjectException e) {
						_logger.error("Error stopping RMI registry",e);
					}
					rmiRegistry = null;
				}
			}
			
		}
	}
	
	/**
	 * Get the singleton instance of the MonitoringService.
	 * 
	 * @return The singleton instance.
	 * @throws IllegalStateException if the MonitoringService has not been initialized
	 */
	public static MonitoringService getInstance() {
		// Fails for every caller until initializeSingleton has completed, and again after
		// stopService.
		synchronized (_singleton) {
			if (! _singleton._initialized) {
				throw new IllegalStateException("Instance must be initialized first.");
			}
			return _singleton;
		}
	}
	
	/**
	 * Add a new instance of an IMonitorObject to the monitor service and register it with JMX.
	 * Aggregatable objects are also added to their group, whose aggregate is refreshed each time
	 * the MonitoringService's timer expires.
	 * 
	 * @param monitoredData The instance that has the knowledge about how to collect its own data.
	 */
	public void register(IMonitorObject monitoredData) throws MonitoringException {
		if (monitoredData == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("A null IMonitorObject was received."); 
			}
			return;
		}
		// Removing any earlier registration first lets the same object be registered again without
		// an InstanceAlreadyExistsException.
		this.unregister(monitoredData);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Registering IMonitorObject: " + monitoredData.getClass().getName()); 
		}
		if (monitoredData instanceof IAggregatableMonitorObject) {	
			String groupingBase = ((IAggregatableMonitorObject)monitoredData).getBaseNameForGrouping();
		
			MonitorGroup groupInfo = null;
			// Creates the group on the first member seen for a base name; that member also builds
			// the aggregate object.
			synchronized (_groups) {
				groupInfo = _groups.get(groupingBase);
				if (groupInfo == null) {
					IAggregatableMonitorObject aggregateObject = ((IAggregatableMonitorObject)monitoredData).newInstanceForAggregation();
					groupInfo = new MonitorGroup(aggregateObject); 
					_groups.put(groupingBase, groupInfo);
				}
				
				groupInfo.add((IAggregatableMonitorObject) monitoredData);
			}
			
			// The group's aggregate MBean appears only once two or more members exist; a single
			// member is exposed only as itself.
			if (groupInfo != null && groupInfo.getNumberOfMembers() > 1) {
				// Register the groups aggregating MBean..but only if this is the 2nd entry for the group
				try {
					ObjectName objectName = buildObjectName(groupInfo._aggregateObject);	
					if(!_mbeanServer.isRegistered(objectName))
						doRegistration(groupInfo._aggregateObject, objectName);
				}
				catch (Exception e) {
					_logger.error("Error Registering group monitored object[" + monitoredData.getName() + "] with JMX", e);
					final Serializable[] args = { monitoredData.getName() };
					throw new MonitoringException(InteractErrorCode.REGISTERING_MONITORING_SERVICE_BEAN_ERROR, args, e);
				}
			}
		}
		ObjectName objName = null;
		try {
			objName = buildObjectName(monitoredData);	
			doRegistration(monitoredData, objName);
		}
		catch (Exception e) {
			_logger.error("Error Registering monitored object[" + monitoredData.getName() + "] with JMX:" + objName, e);
			final Serializable[] args = { monitoredData.getName() };
			throw new MonitoringException(InteractErrorCode.REGISTERING_MONITORING_SERVICE_BEAN_ERROR, args, e);
		}		
	}

	private void doRegistration(Object object, ObjectName name) throws InstanceAlreadyExistsException, NotCompliantMBeanException, MBeanRegistrationException {
		// A name that is already registered is skipped and is not added to registeredNames.
		if(_mbeanServer.isRegistered(name))
			return; // already ok
		
		_mbeanServer.registerMBean(object, name);
		registeredNames.put(name, object);
		
	}

	/**
	 * Tell the MonitoringService to no longer collect data for a particular
	 * IMonitorObject instance.
	 * 
	 * @param monitoredData The instance that has the knowledge on how to collect its own data.
	 */
	public void unregister(IMonitorObject monitoredData) throws MonitoringException {
		if (monitoredData == null) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("A null IMonitorObject was received."); 
			}
			return;
		}
		if (_logger.isDebugEnabled()) {
			_logger.debug("Unregistering IMonitorObject: " + monitoredData.getClass().getName());
		}	
		
		// Unregister from JMX first, before the group cleanup.
		try {
			
			ObjectName objectName =  buildObjectName(monitoredData);
			
			// Only names this service registered are removed. Unknown objects return early and
			// skip the group cleanup below.
			if(!registeredNames.containsKey(objectName))
				return; // bean not registered
			
			_mbeanServer.unregisterMBean(objectName);
			registeredNames.remove(objectName);
		} catch (Exception e) {
			_logger.error("Error Unregistering monitored object[" + monitoredData.getName() + "] with JMX", e);
			final Serializable[] args = { monitoredData.getName() };
			throw new MonitoringException(InteractErrorCode.UNREGISTERING_MONITORING_SERVICE_BEAN_ERROR, args, e);
		}
		if (monitoredData instanceof IAggregatableMonitorObject) {
			synchronized (_groups) {
				String groupName = ((IAggregatableMonitorObject) monitoredData).getBaseNameForGrouping();
				MonitorGroup group = _groups.get(groupName);
				if (group != null) {
					IAggregatableMonitorObject removedData = group.remove(((IAggregatableMonitorObject) monitoredData)); 
					if ((removedData == null) && _logger.isDebugEnabled()) {
						_logger.debug("Group: " + groupName + " did not contain member [" + monitoredData.getName() + ", " + monitoredData.getId() + "]");
					}
					
					
					// Drops the aggregate MBean once one or no members remain, matching the
					// two-member threshold in register.
					if (group._groupMembers.size() <= 1) {
						try {
							ObjectName oName = buildObjectName(group._aggregateObject);	
							if(_mbeanServer.isRegistered(oName)) {
								_mbeanServer.unregisterMBean(oName);
								registeredNames.remove(oName);
							}
						} catch (Exception e) {
							_logger.error("Error Unregistering monitored object[" + group._aggregateObject.getName() + "] with JMX", e);
							final Serializable[] args = { group._aggregateObject.getName() };
							throw new MonitoringException(InteractErrorCode.UNREGISTERING_MONITORING_SERVICE_BEAN_ERROR, args, e);
						}
					
						// The group entry itself is deleted only once it is empty.
						if (group._groupMembers.size() <= 0) {
							_groups.remove(groupName);
							if (_logger.isDebugEnabled()) {
								_logger.debug("Removed group: " + (groupName.equals(EMPTY_GROUP) ? "<empty group>" : groupName));
							}
						}
					}
				}
				else {
					_logger.debug("No group found for monitored object: " + monitoredData.getName() + " in group: " + groupName);
				}
			}
		}
	
		
	}
	/**
	 * Currently does nothing.
	 *  
	 * @param monitoredObject
	 */
	public void setJMXNotification(IMonitorObject monitoredObject) {
	}
		
	public void aggregate() {
		this.pollRegisterdDataSources();
	}
	
	private ObjectName buildObjectName(IMonitorObject obj) throws MalformedObjectNameException {
		if (obj == null) {
			throw new NullPointerException("IMonitorObject must not be null");
		}
		String pkgName = obj.getClass().getPackage().getName();
		String name = null;
		int lIdx = pkgName.lastIndexOf(".");
		// With no type name, the last segment of the package name is used as the type; with no
		// group name, the class's simple name is used.
		String type = StringUtils.isBlank(obj.getTypeName()) ? pkgName.substring(lIdx + 1) : obj.getTypeName();
		String group = StringUtils.isBlank(obj.getGroupName()) ? obj.getClass().getSimpleName() : obj.getGroupName();
		int index = pkgName.indexOf(JMX_BASE);
		// Classes under com.pridaria.interact share that domain; any other class uses its package
		// minus the last segment as the domain.
		String base = index == 0 ? JMX_BASE : pkgName.substring(0, lIdx);
		if (StringUtils.isBlank(obj.getName())) {
			// Objects with no name use the template without a name key, so two such objects with
			// the same type and group map to the same ObjectName.
			name = String.format(onameTemplateWithoutName, base, type, group);
		}
		else {
			name = String.format(onameTemplateWithName, base, type, group, obj.getName());
		}
		return new ObjectName(name);
	}
	
	private void pollRegisterdDataSources() {
		// Reads _groups under its lock, the same lock register and unregister use to change it.
		synchronized (_groups) {
		Iterator<MonitorGroup> groupIt = _groups.values().iterator();
		while(groupIt.hasNext()) {
			MonitorGroup group = groupIt.next();
			// Groups with a single member are not aggregated, which matches when the aggregate
			// MBean is registered.
			if (group != null && group.getNumberOfMembers() > 1) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Aggregating data for group: " + group._aggregateObject.getBaseNameForGrouping());
				}
				group._aggregateObject.aggregate(group._groupMembers.values());
			}
		}
		}
	}
	/**
	 * @return all the object names registered by this service
	 */
	public Collection<ObjectName> getRegisteredMBeanNames() {
		// A read-only live view of the keys, not a copy.
		return Collections.unmodifiableCollection(registeredNames.keySet());
	}

	/**
	 * Returns the MBean implementation object for a given ObjectName
	 * @param oName
	 * @return the registered object, or null
	 */
	public Object getMBeanImplementation(ObjectName oName) {
		return registeredNames.get(oName);
	}
	
	/**
	 * Return a dump of the data encapsulated by the monitored objects.
	 * 
	 * @return A map keyed by the canonical names of the monitored objects.
	 *         The values are maps of the statistics that each represent.
	 */
	public  Map<String, Map<String, Object>> getJMXSweep()  {
		
		Collection<ObjectName> mbeansToDump = registeredNames.keySet();
		Map<String, Map<String, Object>> interactStats = null;
		try {
			interactStats = new TreeMap<String, Map<String, Object>>();        
			// The first failing MBean or attribute stops the whole sweep; whatever was collected
			// before it is still returned.
			for (ObjectName oName : mbeansToDump)
			{
				MBeanInfo mbean = _mbeanServer.getMBeanInfo(oName);
				MBeanAttributeInfo[] attributes = mbean.getAttributes();
				// MBeans with no attributes are left out of the result.
				if (attributes == null || attributes.length == 0) {
					continue;
				}
			    Map<String, Object> attributeMap = new TreeMap<String, Object>();
		
			    for (MBeanAttributeInfo ai : attributes) {
			        String aName = ai.getName();
			        Object attrValue =  _mbeanServer.getAttribute(oName, aName);
			        attributeMap.put(aName, attrValue);
			      }
			    // The TreeMaps order the output by canonical name and attribute name.
			    interactStats.put(oName.getCanonicalName(), attributeMap);
			}
		} catch (Exception e) {
			_logger.error("Error retrieving JMX stats - not included in the dump", e);		
		}
	    return interactStats;
	}
}
