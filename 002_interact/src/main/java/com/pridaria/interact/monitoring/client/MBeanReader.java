package com.pridaria.interact.monitoring.client;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.UnicaSaslProvider;
import com.pridaria.interact.monitoring.UserPasswordCallbackHandler;

import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class MBeanReader {
	/**
	 * The logger instance of this class
	 */
	protected final InteractLogger logger = InteractLogger.getLogger(MBeanReader.class);
		
	private static final String RMI_URL_PATTERN = "service:jmx:rmi:///jndi/rmi://{0}:{1}/interact";
	private static final String JMXMP_URL_PATTERN = "service:jmx:jmxmp://{0}:{1}"; 

	/**
	 * The connection to the MBeans
	 */
	private MBeanServerConnection connection;
	
	/**
	 * Poll beans of the given java package whose name matches this name 
	 */
	private String classNamePattern = null;
	
	/**
	 * The host name of the MBean server
	 */
	private String hostName = "localhost";
	
	/**
	 * The port number of the MBean server
	 */
	private String portNum = "9998";
	
	/**
	 * The JMX connection protocol - jmxmp or rmi
	 */
	private String protocol = "jmxmp";
	
	/**
	 * The username of the MBean server, if protected
	 */
	private String username = null;
	
	/**
	 * The password of the MBean server, if protected
	 */
	private String password = null;
	
	/**
	 * Resets the MBeans to start with fresh statistics
	 */
	private boolean reset = false;
	
	private List<String> polledBeanNames = new ArrayList<String>();
	
	/**
	 * The messages for output
	 */
	private List<String> messages = new ArrayList<String>();
	
	private Map<ObjectName, Map<String, Object>> resultsMap = new HashMap<ObjectName, Map<String, Object>>();

	private Map<ObjectName, MBeanAttributeInfo[]> beanAttributesMap = new HashMap<ObjectName, MBeanAttributeInfo[]>();
	
	/**
	 * An instance of JMXConnector
	 */
	JMXConnector connector = null;
	
	private Set<ObjectInstance>allMBeans = null;
	
	public MBeanReader(String hostName, String portNum, String protocol, boolean resetOnStart, String classNamePattern) throws Exception {
		this(hostName, portNum, protocol, null, null, resetOnStart, classNamePattern);
	}
	
	/**
	 * Constructor for the MBeanReader class
	 * @param hostName the name of the host of MBean server
	 * @param portNum the port number of the MBean server
	 * @param protocol the connection protocol 
	 * @param username the username of the MBean server, if protected
	 * @param password the password of the MBean server, if protected
	 * @param resetOnStart set to true to reset any bean at the beginning
	 * @param classNamePattern poll the MBeans whose class name starts with this pattern
	 * @throws Exception for invalid arguments
	 */
	public MBeanReader(String hostName, String portNum, String protocol, String username, String password, boolean resetOnStart, String classNamePattern) throws Exception { 
		this.hostName = hostName;
		this.portNum = portNum;
		this.protocol = protocol;
		this.username = username;
		this.password = password;
		this.reset = resetOnStart;
		this.classNamePattern = classNamePattern;
	}

	/**
	 * Start polling
	 * @throws Exception if polling fails
	 * (i.e. MBean query and connection exceptions are not caught
	 *  inside IOExceptions are logged to console)
	 */
	public void start() throws Exception {
		logger.debug("Polling started...");
		
		String jmxURL = null;
		if(this.username != null) {
			this.username = this.username.trim();
		}
		// A username of only blanks counts as no username, so env stays null and the connection is
		// made without credentials.
		boolean securityEnabled = (this.username != null && this.username.length() > 0);
		Map<String, Object> env = null;
		if(securityEnabled) {
			env = new HashMap<String, Object>();
			if(this.password != null) {
				this.password = this.password.trim();
			} else {
				// A missing password is sent as an empty string so the credentials array never
				// holds null.
				this.password = "";
			}
			// Add authentication info Credentials Map
			env.put("jmx.remote.credentials", new String[]{ this.username, this.password });
		}

		if (protocol.equalsIgnoreCase("jmxmp")) {
			jmxURL = MessageFormat.format(JMXMP_URL_PATTERN, hostName, portNum);
			if(securityEnabled) {
				// The SASL provider must be registered before connect() so the "SASL/UNICA_SASL"
				// profile can be resolved.
				Security.addProvider(new UnicaSaslProvider());
				env.put("jmx.remote.profiles", "SASL/UNICA_SASL");
				env.put("jmx.remote.sasl.callback.handler", new UserPasswordCallbackHandler(this.username, this.password));
			}
		} else {
			// Any protocol value other than "jmxmp" falls through to the RMI URL.
			jmxURL = MessageFormat.format(RMI_URL_PATTERN, hostName, portNum);
		}
		logger.debug("Connecting to JMX URL: " + jmxURL);
		JMXServiceURL url = new JMXServiceURL(jmxURL);
		// With a null env the connector uses its default settings.
		connector = JMXConnectorFactory.connect(url, env);
		logger.debug("Connection established");

		connection = connector.getMBeanServerConnection();

		// All registered beans are fetched and then filtered by shouldPoll; each selected bean's
		// attribute list is captured once here and reused for every poll.
		allMBeans = connection.queryMBeans(null, null);
		for (ObjectInstance oi : allMBeans) {
			ObjectName objectName = oi.getObjectName();
			String className = oi.getClassName();
			if (shouldPoll(objectName, className)) {
				MBeanInfo mbeanInfo = connection.getMBeanInfo(objectName);
				beanAttributesMap.put(objectName, mbeanInfo.getAttributes());
			} 
		}	
		if (reset){
			logger.debug("Resetting...");
			for (Map.Entry<ObjectName, MBeanAttributeInfo[]> entry : beanAttributesMap.entrySet() ){
				ObjectName name = entry.getKey();
				try{
					// The "reset" operation is invoked with no parameters; a bean without it only
					// adds a failure line to messages, and start() continues.
					connection.invoke(name, "reset", null, null);
					messages.add("[" + name + "]" + " Reset...COMPLETED!");
				}catch (Exception e) {
					messages.add("[" + name + "]" + " Could not be reset." + e);
				}
			}
		}
	}

	public void stop() throws Exception {
		
		if ( connector != null)
				connector.close();
		logger.debug("Polling complete");
	}
	
	/**
	 * Record. Store the MBean attributes for the interested MBean
	 * @throws Exception if reading MBean attributes fails
	 */
	public void record() throws Exception {
		for (Map.Entry<ObjectName, MBeanAttributeInfo[]> entry : beanAttributesMap.entrySet() ){
			ObjectName objectName = entry.getKey();
			Map<String, Object> namevalues = resultsMap.get(objectName);			
	    	// The per-bean map is reused and cleared each poll, so an attribute that fails this
	    	// time is absent rather than keeping an old value.
	    	if(namevalues == null) {
	    		namevalues = new HashMap<String, Object>();
	    		resultsMap.put(objectName, namevalues);
	    	} else {
	    		namevalues.clear();
	    	}
	    	for (MBeanAttributeInfo info : entry.getValue() ) {
	        	try {
				    Object attrValue = connection.getAttribute(objectName, info.getName());
				    namevalues.put(info.getName(), attrValue);
	        	} catch(Exception e) {
	        		// Attributes the bean reports as unsupported are logged at info level; any
	        		// other failure is logged as an error, and the poll continues with the next
	        		// attribute.
	        		if (e instanceof RuntimeMBeanException && (e.getCause() instanceof UnsupportedOperationException))
	        			logger.info("Unsupported attribute: " + info.getName() + " in MBean " + objectName.getCanonicalName());
					else
	        			logger.error("Exception getting value of " + info.getName() + " in MBean " + objectName.getCanonicalName(), e);
	        	}
	        }	
		}
	}

	/**
	 * Returns the live map that record() mutates, not a snapshot.
	 */
	public Map<ObjectName, Map<String, Object>> getResultMap() {
		return resultsMap;
	}
	
	/**
	 * Filled only by start(); empty before it runs.
	 */
	public Map<ObjectName, MBeanAttributeInfo[]> getBeanAttributeMap() {
		return beanAttributesMap;
	}

	public void setPolledBeanNames(List<String> polledBeanNames) {
		this.polledBeanNames = polledBeanNames;
	}

	public Set<ObjectInstance> getAllBeans(){
		return allMBeans;
		
	}

	public List<String> getMessages(){
		return messages;
	}

	/**
	 * Whether we want to poll a particular MBean
	 * @param objectName the object name of the MBean to poll
	 * @param className the class name of the MBean
	 * @return true if the MBean name string contains any of the polled 
	 * MBean names or its simple class name is one of them, or if the MBean class name starts with the given pattern
	 */
	private boolean shouldPoll(ObjectName objectName, String className) {
		String objectNameStr = objectName.toString();
		for (String beanName : polledBeanNames) {
			// Matching is a case-insensitive substring test on the full object name, so
			// "flowchart" matches any bean whose name contains "Flowchart"; a simple class name such
			// as "FlowchartEngineStats" matches the beans of that class.
			if (objectNameStr.toLowerCase().indexOf(beanName.toLowerCase()) != -1 || className.endsWith("." + beanName)) {
				return true;
			}
		}
		// The class-name test is a case-sensitive prefix match, for example "com.unica" matches
		// every class in that package tree.
		if (classNamePattern != null && className.startsWith(classNamePattern)) {
			return true;
		}
		return false;
	}

}
