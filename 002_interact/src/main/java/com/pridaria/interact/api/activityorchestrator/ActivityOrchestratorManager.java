/*
 * Process-wide registry that builds activity receivers and inbound gateways from the activity
 * orchestrator configuration and keeps them by name. initialize constructs the single instance,
 * publishes it, and then starts every receiver. shutdown stops receivers before gateways and
 * clears the instance, so initialize can build a new one. Receivers are chosen by JMS type and
 * loaded by reflection. Gateways are also loaded by reflection, wrapped in an
 * InboundGatewayContainer and given a registered GatewayStats. getGateway and getReceiver match
 * names without regard to case.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.ibm.interact.offerorchestration.inboundgateway.InboundGateway;
import com.ibm.interact.offerorchestration.inboundgateway.InboundGateway2;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorBean;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorGatewayConfig;
import com.pridaria.interact.configuration.bean.ActivityOrchestratorReceiverConfig;
import com.pridaria.interact.configuration.bean.DispatcherConfig;
import com.pridaria.interact.eventhandler.triggeredmessage.ComponentRepository;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringService;
import com.pridaria.interact.util.CaseInsensitiveString;
import com.pridaria.interact.util.ReflectionUtils;
import com.pridaria.interact.util.jms.JMSTypes;
import com.pridaria.interact.util.jms.JMSUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class which manages activity orchestrator gateways and receivers.
 */
public class ActivityOrchestratorManager {

	private static final InteractLogger _logger = InteractLogger.getLogger(ActivityOrchestratorManager.class);
	
	/**
	 * Null until initialize succeeds and again after shutdown, so getInstance returns null in
	 * those windows.
	 */
	private static ActivityOrchestratorManager _instance;
	
	public static ActivityOrchestratorManager getInstance() {
		return _instance;
	}
	
	public synchronized static void initialize() throws CalloutException {
	
		// A repeated call does nothing, so receivers are started once per instance.
		if (_instance != null) {
			return;
		}
		
		// If the constructor throws, _instance stays null and a later initialize call retries the
		// whole load.
		ActivityOrchestratorManager mgr = new ActivityOrchestratorManager();
		_instance = mgr;
		
		for(Map.Entry<String, IActivityReceiver> e : mgr.receiverMap.entrySet()) {
			// A receiver that fails to start is logged and skipped. It stays in the map, and the
			// remaining receivers still start.
			try {
				e.getValue().startReceivingActivities();
			}
			catch (CalloutException ex) {
				_logger.error("Error starting receiving activities via " + e.getKey(), ex);
			}
		}
	}
	
	/**
	 * Keys are configured names compared with String.CASE_INSENSITIVE_ORDER. Names that differ
	 * only in case share one entry, and the later one replaces the earlier.
	 */
	private Map<String, InboundGatewayContainer> gatewayMap = new TreeMap<String, InboundGatewayContainer>(String.CASE_INSENSITIVE_ORDER);
		
	private Map<String, IActivityReceiver> receiverMap = new TreeMap<String, IActivityReceiver>(String.CASE_INSENSITIVE_ORDER);
	
	private ActivityOrchestratorManager() throws CalloutException {
		final ActivityOrchestratorBean cfgBean = ConfigurationManager.getInstance().getActivityOrchestratorBean();
		
		// load receivers
		Set<CaseInsensitiveString> receiverNames = cfgBean.getReceiverNames();
		for(CaseInsensitiveString rName : receiverNames) {
			final ActivityOrchestratorReceiverConfig cfg = cfgBean.getReceiverConfig(rName);

			JMSTypes type = cfg.getType();
			
			String classname = null, classpath = null;
			// For Custom, the class and classpath come from the config. Built-in types use a
			// receiver class named here and leave classpath null. Any other type throws before the
			// try block, so it is not wrapped in CalloutException.
			switch(type) {
				case Custom:
					classname = cfg.getClassname();
					classpath = cfg.getClasspath();
					break;
					
				case JMSQueueWithJNDI:
					classname = JndiJMSActivityReceiver.class.getName();
					break;
					
				case IBMMQ:
					classname = IBMMQActivityReceiver.class.getName();
					break;

				default:
					throw new IllegalArgumentException("Unsupported receiver type: " + type);
			}

			// If JMSUtils.isSameQueue matches the receiver with any triggered message dispatcher,
			// the whole load is aborted rather than only that receiver skipped.
			if (classname != null) {
				Collection<String> dispatcherNames = ComponentRepository.getInstance().getAllDispatchers();
				for(String dName : dispatcherNames) {
					DispatcherConfig dCfg = ConfigurationManager.getInstance().getTriggeredMessageBean().getDispatcherConfig(dName);
					if (JMSUtils.isSameQueue(dCfg, cfg)) {
						throw new CalloutException("Error initialization receiver " + rName 
								+ " because it connects to same JMS queue as triggered message dispatcher " + dName);
					}
					
				}
				
				String name = cfg.getName();
				
				try {
					final Map<String, String> parameters = cfg.getParameters();

					// A null result from loadClass leaves the receiver out without an error. Any
					// exception is wrapped in a CalloutException that names the class and
					// classpath.
					IActivityReceiver receiverImpl = ReflectionUtils.loadClass(classname, classpath, IActivityReceiver.class, parameters);
					if (receiverImpl != null) {
						receiverImpl.setName(name);
						receiverMap.put(name, receiverImpl);
					}
				}
				catch (Exception e) {
					throw new CalloutException("Error initialization receiver " + name + " which is implemented by class " + classname + " in classpath " + classpath, e);
				}
			}
		}

		// load gateways
		Set<CaseInsensitiveString> gatewayNames = cfgBean.getGatewayNames();
		for(CaseInsensitiveString gName : gatewayNames) {
			final ActivityOrchestratorGatewayConfig cfg = cfgBean.getGatewayConfig(gName);
			
			String name = cfg.getName();
			final Map<String, String> parameters = cfg.getParameters(); 
			String classname = cfg.getClassname();
			String classpath = cfg.getClasspath();
						
			if (_logger.isDebugEnabled()) {
				_logger.debug(String.format("ActivityOrchestratorManager processing configuration bean:  gatewayName=%s  className=%s  classPath=%s  parameters=[%s]", gName, classname, classpath, "" + parameters));
			}
			try {
				InboundGatewayContainer gatewayImpl = null;
				// No expected interface is passed, so the object's type is tested below. IGateway
				// is tested first, so an object that also implements an InboundGateway interface
				// is treated as IGateway and first receives its config as event mapping and its
				// name.
				Object objGateway = ReflectionUtils.loadClass(classname, classpath, null, parameters);
				if (objGateway instanceof IGateway) {
					((IGateway)objGateway).setEventMapping(cfg);
					((IGateway)objGateway).setName(name);
					gatewayImpl = new InboundGatewayContainer(name, (IGateway)objGateway, parameters);
				}
				else if (objGateway instanceof InboundGateway) {
					gatewayImpl = new InboundGatewayContainer(name, (InboundGateway)objGateway, parameters);
				}
				else if (objGateway instanceof InboundGateway2) {
					gatewayImpl = new InboundGatewayContainer(name, (InboundGateway2)objGateway, parameters);
				}
				else {
					throw new Exception("Gateway did not implement any of the required interfaces: {" + IGateway.class.getSimpleName() + ", " + InboundGateway.class.getSimpleName() + ", " + InboundGatewayContainer.class.getSimpleName() + "}");
				}
				
				if (gatewayImpl != null) {
					// Each gateway gets its own GatewayStats, named after it and registered with
					// MonitoringService before the gateway is put in gatewayMap.
					GatewayStats stats = new GatewayStats();
					stats.setName(name);
					gatewayImpl.setMBean(stats);
					MonitoringService.getInstance().register(stats);
					gatewayMap.put(name, gatewayImpl);
				}
			}
			catch (Exception e) {
				throw new CalloutException("Error initialization gateway " + name + " which is implemented by class " + classname + " in classpath " + classpath, e);
			}
		}		
	}
	
	public synchronized static void shutdown() throws CalloutException {
		if (_instance == null) {
			return;
		}
		// Receivers are shut down before gateways. If any shutdown call throws, the remaining ones
		// are skipped and _instance stays set.
		for(IActivityReceiver r : _instance.receiverMap.values()) {
			r.shutdown(null);
		}
		for(InboundGatewayContainer r : _instance.gatewayMap.values()) {
			r.shutdown();
		}
		_instance = null;
	}
	
	public InboundGatewayContainer getGateway(String name) {
		// An unknown name returns null.
		return gatewayMap.get(name);
	}
	
	public IActivityReceiver getReceiver(String name) {
		return receiverMap.get(name);
	}
}
