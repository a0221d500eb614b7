/*
 * Serves one GET endpoint that collects JMX attribute values for four fixed domain patterns and
 * returns them as one JSON object under "stats.jmx". getJMXStatistics loads the monitoring
 * configuration into the static bean field. getJMXInfo then reads host, port and protocol from
 * that field, so the bean must be set before getJMXInfo runs. For each pattern, getJMXInfo opens
 * an MBeanReader, turns each attribute value into a string and stops the reader. The bean field is
 * static, so all instances share it, and each request reassigns it.
 */
package com.pridaria.interact.webservices.rest.v1;

import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.MonitoringBean;
import com.pridaria.interact.monitoring.client.MBeanReader;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.ObjectName;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * @exclude 
 * This class contains RESTful APIs for getting statistics related to Interact runtime and customer interactions.
 */
@Path("/v1/stats")
public class InteractRTStatisticsService {
	
	private static Logger LOGGER = Logger.getLogger(InteractRTStatisticsService.class);	
	
	/* The monitoring bean - holds parameters needed to read JMX attributes */
	private static MonitoringBean bean = null;
	
	/** 
     * Default constructor
     */
    public InteractRTStatisticsService() {
    	LOGGER.debug( "Object created for class: "+ InteractRTStatisticsService.class.getSimpleName() );
    }
	
	/**
	 * This API is used to get JMX statistics for <b>com.pridaria</b>, <b>java.lang</b>, <b>sun</b>, and <b>net.sf.ehcache</b>
	 * 
	 * @param username (optional) - Interact administrator user name, used for JMX security
	 * @param password (optional) - Interact administrator user password, used for JMX security
	 * 
	 * @return An HTTP {@code (200)} response containing JMX statistics for <b>com.pridaria</b>, <b>java.lang</b>, <b>sun</b>, and <b>net.sf.ehcache</b>
	 */
	@GET
    @Path("/jmx")
    @Produces({ "application/json" })
    public Response getJMXStatistics(@HeaderParam("m_user_name") String username, @HeaderParam("m_user_password") String password) {
		JSONObject jmxStat = new JSONObject();
		JSONArray stats = new JSONArray();
		try {
			// The configuration is initialized on every request before the bean is read. A
			// ConfigurationException or EnvironmentException from either step becomes a 500 error
			// response carrying the exception message.
			ConfigurationManager.initialize();
			bean = ConfigurationManager.getInstance().getMonitoringBean();
			
			boolean enableSecurity = bean.getEnableSecurity();
			// Only the username is checked here; a blank password is still passed on to the
			// reader. The 500 response is returned before any JMX connection is attempted.
			if (enableSecurity && StringUtils.isBlank(username)) {
				String errorResponse = "JMX security is enabled, so Interact username and password are required.";
				return RestAPIUtility.sendErrorResponse(errorResponse);
			}
			// Each call adds one list to the stats array, in this fixed order. A failure inside
			// getJMXInfo turns into a one-entry error list for that pattern rather than an
			// exception, so every request that reaches this point produces four elements.
			stats.put(getJMXInfo("com.pridaria",username, password));
			stats.put(getJMXInfo("java.lang", username, password));
			stats.put(getJMXInfo("sun", username, password));
			stats.put(getJMXInfo("net.sf.ehcache", username, password));

			// Resulting shape: {"stats.jmx":[[{"name":...,"information":{...}},...], ...]}, with
			// one inner array per pattern.
			jmxStat.put("stats.jmx",stats);
		}
		catch (ConfigurationException | EnvironmentException | JSONException e) { 
        	return RestAPIUtility.sendErrorResponse(e, LOGGER);
        }
		// jmxStat has no "statusCode" key, so sendResponse(JSONObject) answers 200 here.
		return RestAPIUtility.sendResponse(jmxStat);
    }
	
	/**
	 * Returns one map per MBean matched by the pattern, with "name" set to the ObjectName string
	 * and "information" mapping attribute names to string values. Any exception while connecting
	 * or reading replaces the whole result with a single map holding "error".
	 */
	private List<Object> getJMXInfo(String pattern, String username, String password) {
		List<Object> infoList = new ArrayList<>();
		boolean bReset = false;
		try {
            int port = bean.getPort();
            // A non-blank system property overrides the configured port. An unparsable value such
            // as "abc" falls back to the configured port.
            String definedPort = System.getProperty("interact.jmx.monitoring.port");
            if(StringUtils.isNotBlank(definedPort)){
            	final int envPort = port;
            	try{
            		port = Integer.parseInt(definedPort);
            	}
            	catch(Exception e){
            		port=envPort;
            	}
            }
            // get the JMX info
            MBeanReader reader = new MBeanReader(bean.getHost(), String.valueOf(port), bean.getProtocol(), username,
                    password, bReset,pattern);
            try {
	            // The reader is started, then recorded, before its maps are read. The finally
	            // block stops it even if reading throws.
	            reader.start();
	            reader.record();
	            Map<ObjectName, MBeanAttributeInfo[]> beanAttributesMap = reader.getBeanAttributeMap();
	            
	            for (Map.Entry<ObjectName, MBeanAttributeInfo[]> entry : beanAttributesMap.entrySet()) {
	            	Map<String, Object> infoMap = new HashMap<>();
	            	
	                // If results has no entry for this ObjectName, the get below throws a
	                // NullPointerException. It is caught per attribute, and its text becomes the
	                // value.
	                Map<ObjectName, Map<String, Object>> results = reader.getResultMap();
	                ObjectName objectName = entry.getKey();
	                String name = objectName.toString();
	                Map<String, Object> information = new HashMap<>();
	                for (MBeanAttributeInfo info : entry.getValue()) {
	                    String attrValue = null;
	                    try {
                            Object attrValueObj = results.get(objectName).get(info.getName());
                            if (attrValueObj != null) {
                                if (attrValueObj instanceof ObjectName) {
                                	attrValue = ((ObjectName) attrValueObj).toString();
                                } else if (attrValueObj instanceof ObjectName[]) {
                                    StringBuilder builder = new StringBuilder();

                                    ObjectName[] objects = (ObjectName[]) attrValueObj;

                                    // An ObjectName array becomes "ARRAY: " followed by its
                                    // elements joined with " | ". For example, two names a and b
                                    // give "ARRAY: a | b", and an empty array gives "".
                                    if (objects.length > 0) {
                                        builder.append("ARRAY: ");
                                        builder.append(objects[0].toString());
                                        for (int x = 1; x < objects.length; x++) {
                                            builder.append(" | ").append(objects[x].toString());
                                        }
                                    }
                                    attrValue = builder.toString();
                                } else if (attrValueObj instanceof String[]) {
                                    // A String array uses the same format. A null element throws
                                    // here, and the exception text is recorded as the value.
                                    StringBuilder builder = new StringBuilder();
                                    String[] objects = (String[]) attrValueObj;
                                    if (objects.length > 0) {
                                        builder.append("ARRAY: ");
                                        builder.append(objects[0].toString());
                                        for (int x = 1; x < objects.length; x++) {
                                            builder.append(" | ").append(objects[x].toString());
                                        }
                                    }
                                    attrValue = builder.toString();
                                } else {
                                	attrValue = attrValueObj.toString();
                                }
                            }
                        }
                        catch (Exception e) {
                        	// A failure on one attribute is stored as that attribute's value, so
                        	// the other attributes and MBeans are still reported.
                        	attrValue = e.toString();
                        }
	                    
	                    // Null, empty and whitespace-only values are turned into "", so every
	                    // attribute name still appears in the map.
	                    if (StringUtils.isBlank(attrValue)) {
	                    	attrValue = "";
	                    }
	                    information.put(info.getName(),attrValue);
	                }
			        infoMap.put("name",name);
	                infoMap.put("information",information);
					infoList.add(infoMap);
	            }
			} finally {
				if (reader != null) {
					reader.stop();
				}			
			}
        } 
		catch (Exception e) {
				// handle error
	        	Map<String, Object> errorInfoMap = new HashMap<>();
	        	// The error list replaces any partial results gathered for this pattern.
	        	// e.getMessage() may be null, in which case "error" maps to null.
	        	errorInfoMap.put("error",e.getMessage());
	        	List<Object> errorInfoList = new ArrayList<>();
	        	errorInfoList.add(errorInfoMap);
	        	return errorInfoList;
        }   
		return infoList;
     }	
}
