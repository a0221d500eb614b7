package com.pridaria.interact.samples.externalcallout;

import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.ISessionDataRootNode;
import com.pridaria.interact.session.SessionDataUtils;
import com.pridaria.interact.session.profiledataservice.AudienceNotFoundException;
import com.pridaria.interact.session.profiledataservice.IInteractProfileDataService;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis2.AxisFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * This class wraps the DataProfileService, generated from the DataProfileService.wsdl
 * file, and implements the IInteractProfileDataService.  The class delegates the 
 * method calls to the generated DataProfileService.
 */
public class ExternalProfileDataService implements IInteractProfileDataService {
	/** Reference to the actual profile data service. */
	private DataProfileServiceStub stub;
	
	public ExternalProfileDataService()
	{
		stub = null;
	}
	
  /**
	 * Initialize the external callouts for customer profile data. This
	 * method may create additional resources such as creating a database
	 * connection or reading some property file needed by the callout.
	 * 
	 * This initialize method gets called for the following conditions:
	 * 
	 * <ul>
	 * <li>When an Interact Runtime server with pooling activated starts up.
	 * <li>When a client accesses Interact Runtime for a deployed
	 * interactive channel.
	 * <li>When the Interact Configuration Server sends configuration refresh
	 * event to Interact Runtime server.
	 * </ul>
	 * 
	 * When implementing the initialization logic make sure that you
	 * handle the switching of the parameters between versions of 
	 * Interact runtime server properly (i.e. remove all unused
	 * parameters).
	 * 
	 * @param configurationData a non-null map containing the configuration
	 *        data for the given Interact server instance, interactive 
	 *        channel deployment, and a per-call basis.  Make sure that
	 *        the external callout can handle empty values for many of
	 *        the parameters.
	 *        
	 * @throws CalloutException indicate that there is a problem initializing
	 *         the server's data source.
	 */
  public void initialize(Map<String, String> configurationData) throws CalloutException {
  	try {
			// A new stub is created on each initialize, replacing any earlier one.
			stub = new DataProfileServiceStub();
			
      DataProfileServiceStub.Initialize initRequestData = new DataProfileServiceStub.Initialize();
      initRequestData.setConfigurationData(getConfigurationDataAsDocument(configurationData));

      DataProfileServiceStub.InitializeE initializeRequest = new DataProfileServiceStub.InitializeE();
      initializeRequest.setInitialize(initRequestData);

      // The response is read only to complete the call; its content is not used.
      DataProfileServiceStub.InitializeResponseE initializeResponse = stub.initialize(initializeRequest);
      initializeResponse.getInitializeResponse();
  	} catch (AxisFault e) {
  		e.printStackTrace();
			// The cause is only printed; the CalloutException thrown carries no message or cause.
			throw new CalloutException();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new CalloutException();
		}
  }

	/**
	 * Indicate that the external callout can shutdown it's connection
	 * to the customer profile data source.
	 * This destroy method gets called for the following conditions:
	 * 
	 * <ul>
	 * <li>When an Interact Runtime server with pooling activated shuts down.
	 * <li>When a client performs an inactive deployment on one of the
	 * interactive channels.
	 * <li>When the Interact Configuration Server sends configuration refresh
	 * event to Interact Runtime server.
	 * </ul>
	 * 
	 * The destroy function is the only place where the
	 * configuration data map for this specific profile data service instance.
	 * As such, if there are global resources defined in the configuration data
	 * map, they need to be cleaned up or destroyed appropriately.  Any 
	 * resources stored in the private fields of this object will be
	 * garbage collected.
	 * 
	 * Note: the destroy method may not be called to shutdown the Interact server, so
	 * do not perform any cleanup activity here that is crucial for the server's
	 * startup.
	 * 
	 * @param configurationData a non-null map containing the same 
	 *        configuration data passed to the initialize method.
	 */
  public void shutdown(Map<String, String> configurationData) throws CalloutException {
  	try {
	    DataProfileServiceStub.Shutdown shutDownRequestData = new DataProfileServiceStub.Shutdown();
	    shutDownRequestData.setConfigurationData(getConfigurationDataAsDocument(configurationData));
	
	    DataProfileServiceStub.ShutdownE shutDownRequest = new DataProfileServiceStub.ShutdownE();
	    shutDownRequest.setShutdown(shutDownRequestData);
	
	    // shutdown requires an earlier successful initialize, since stub is null otherwise.
	    DataProfileServiceStub.ShutdownResponseE shutDownResponse = stub.shutdown(shutDownRequest);
	    shutDownResponse.getShutdownResponse();
	    // Clearing the stub means loadData after shutdown fails until initialize runs again.
	    stub = null;
  	} catch (AxisFault e) {
  		e.printStackTrace();
			throw new CalloutException();
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new CalloutException();
		}
  }

	/**
	 * Load the customer profile attributes based on the given 
	 * session data input parameters specified and audience 
	 * identifier. The property map may contain the necessary information to access external data source (e.g. 
	 * JDBC driver, connection string, username, password, 
	 * etc).  The values of the property map can be configured
	 * at these levels: Interact server, interactive channel,
	 * and individual request messages.  However, they will 
	 * all be merged into a single property map passed to 
	 * the external profile data service callout.
	 * 
	 * @param audienceId is the audience ID used for looking up 
	 *        customer profile data.
	 * @param sessionData is the immutable input parameters
	 *        that are passed for processing with the call.
	 * @param configurationData is the configuration data 
	 *        that an implementing profile service may need to use.
	 *        It may contain JDBC driver and database 
	 *        connection information, or any other data needed
	 *        to access the customer profile data.
	 *        This map having at least one entry - the audience
	 *        level.  Other entries may be present depending
	 *        on how the parameters were configured for the 
	 *        call or deployment.
	 *        
	 * @return the customer record retrieved for the given audience
	 *         ID.  The record is returned as a tree structure that
	 *         may contain the audience ID and input parameters to
	 *         accommodate future design of profile attributes.
	 * @throws AudienceNotFoundException when a customer 
	 *         record cannot be found for the given audience ID.
	 * @throws CalloutException indicate that there is error 
	 *         during the profile data retrieval.
	 */
   public ISessionDataRootNode loadData(AudienceId audienceId,
			                                  IInteractSessionData sessionData,
	                                       Map<String,String> configurationData)
			throws CalloutException, AudienceNotFoundException {
  	ISessionDataRootNode rootDataNode = null;
  	try {
	    DataProfileServiceStub.LoadData loadDataRequestData = new DataProfileServiceStub.LoadData();
	    loadDataRequestData.setConfigurationData(
	    		                            getConfigurationDataAsDocument(configurationData));
	    loadDataRequestData.setAudienceID(getAudienceIdAsDocument(audienceId));
	    loadDataRequestData.setSessionData(getSessionDataAsDocument(sessionData));
	
	    DataProfileServiceStub.LoadDataE loadDataRequest = new DataProfileServiceStub.LoadDataE();
	    loadDataRequest.setLoadData(loadDataRequestData);
	
	    DataProfileServiceStub.LoadDataResponseE loadDataResponse = stub.loadData(loadDataRequest);
	    
	    rootDataNode = createSessionData(loadDataResponse.getLoadDataResponse().get_return());
  	} catch (AxisFault e) {
  		e.printStackTrace();
  		// The service answers a missing customer with a fault (see DataProfileService.wsdl). A
  		// transport failure has no fault code and is reported as CalloutException, so callers can
  		// tell an outage from a missing customer.
  		if (e.getFaultCode() != null) {
  			throw new AudienceNotFoundException();
  		}
  		throw new CalloutException();
		} catch (RemoteException e) {
			e.printStackTrace();
  		throw new CalloutException();
		}
    return rootDataNode;
  }
   
   private ISessionDataRootNode createSessionData(String customerInfo) throws AudienceNotFoundException {
   	   	   	
   	// A null response string yields a null root node rather than an exception.
   	if (customerInfo == null) {
   		return null;
   	}
   	Document doc = null;
   	try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations so no external entities get resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(new ByteArrayInputStream(customerInfo.getBytes("UTF-8")));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new AudienceNotFoundException();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
			throw new AudienceNotFoundException();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new AudienceNotFoundException();
		} catch (SAXException e) {
			e.printStackTrace();
			throw new AudienceNotFoundException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new AudienceNotFoundException();
		}
   	   	   	
		ISessionDataRootNode root = null;
		Element rootElem = doc.getDocumentElement();
		
		NodeList recordList = rootElem.getChildNodes();
		int recordCount = recordList.getLength();
		
		for (int idx=0; idx<recordCount; idx++){
			Node node = recordList.item(idx);
			// Only direct children named record are read; when several exist, each replaces the
			// root and the last one wins.
			if (node.getNodeName().equals("record")){
				Element record = (Element) node;
				// Assuming the XML contains exactly one of each field
				Double customerId = Double.valueOf(((Text) (record.getElementsByTagName("CustomerID").item(0).getFirstChild())).getData());
				String name = ((Text) (record.getElementsByTagName("Name").item(0).getFirstChild())).getData();
				Double age = Double.valueOf(((Text) (record.getElementsByTagName("Age").item(0).getFirstChild())).getData());
				String zip = ((Text) (record.getElementsByTagName("Zip").item(0).getFirstChild())).getData();
				
				root = SessionDataUtils.createRootNode("customer_profile");
				// CustomerID is parsed as a Double yet stored under the String type, so it reaches
				// the session as a Double value.
				SessionDataUtils.createLeafNode(root, "CustomerID", InteractDataType.String, Arrays.asList((Object)customerId));
				SessionDataUtils.createLeafNode(root, "Name", InteractDataType.String, Arrays.asList((Object)name));
				SessionDataUtils.createLeafNode(root, "Age", InteractDataType.Double, Arrays.asList((Object)age));
				SessionDataUtils.createLeafNode(root, "Zip", InteractDataType.String, Arrays.asList((Object)zip));
			}
		}
		
    return root;
   }
   
	/**
	 * Creates XML document in the following format, which can be used by the profile service
	 * to get audience id:
	 * 
	 * This XML document consists of an AudienceLevel and a list of audience components.
	 * Each component contains the following information:
	 *  1. Component name.
	 *  2. Component value.
	 *  3. Component type (given by "datetime" or "numeric" or "string").
	 *   
	 * Format:
	 * <code><audienceId_data>
	 *  <AudienceLevel>AUDIENCE LEVEL</AudienceLevel>
	 *  <Components>
	 *    <record>
	 *      <Name>COMPONENT NAME 1</Name>
	 *      <Value>COMPONENT VALUE 1</Value>
	 *      <Type>COMPONENT TYPE 1</Type>	 
	 *    </record>
	 *    ...
	 *    <record>
	 *      <Name>COMPONENT NAME N</Name>
	 *      <Value>COMPONENT VALUE N</Value>
	 *      <Type>COMPONENT TYPE N</Type>	 
	 *    </record>
	 *  </Components>
	 * </audienceId_data></code>
	 */
	private String getAudienceIdAsDocument(AudienceId audienceId) {
		StringBuilder custXML = new StringBuilder();
		custXML.append("<audienceId_data> \r\n");
		custXML.append("  <AudienceLevel>").append(escapeXml(String.valueOf(audienceId.getAudienceLevel()))).append("</AudienceLevel>\r\n");
		custXML.append("  <Components> \r\n");
		
		for (String componentName : audienceId.getComponentNames()) {
			custXML.append("    <record> \r\n");
			custXML.append("      <Name>").append(escapeXml(componentName)).append("</Name>\r\n");
			Object component = audienceId.getComponentValue(componentName);
			// Values are escaped because names and values may contain markup characters; a null
			// component value throws here.
			custXML.append("      <Value>").append(escapeXml(component.toString())).append("</Value>\r\n");
			String componentType;
			// Only Date and Double map to specific types; every other value type is sent as
			// "string".
			if (component instanceof Date)
				componentType = "datetime";
			else if (component instanceof Double)
				componentType = "numeric";
			else
				componentType = "string";
			custXML.append("      <Type>").append(componentType).append("</Type>\r\n");
			custXML.append("    </record> \r\n");
		}
		custXML.append("  </Components> \r\n");
		custXML.append("</audienceId_data> \r\n");
		return custXML.toString();
	} 
	
	/**
	 * Creates XML document in the following format, which can be used by the profile service
	 * to get configuration information:
	 * 
	 * This XML document consists of key value pairs.
	 * Each pair contains the following information:
	 *  1. Configuration key.
	 *  2. Configuration value.
	 * 
	 * Format:
	 * <code><configuration_data>
	 *    <record>
	 *      <Name>CONFIG KEY 1</Name>
	 *      <Value>CONFIG VALUE 1</Value>
	 *    </record>
	 *    ...
	 *    <record>
	 *      <Name>CONFIG KEY N</Name>
	 *      <Value>CONFIG VALUE N</Value>
	 *    </record>
	 * </configuration_data></code>
	 */
	private String getConfigurationDataAsDocument(Map<String, String> configurationData) {
		StringBuilder custXML = new StringBuilder();
		custXML.append("<configuration_data> \r\n");
		for (String configuration : configurationData.keySet()) {
			custXML.append("  <record> \r\n");
			custXML.append("    <Name>").append(escapeXml(String.valueOf(configuration))).append("</Name>\r\n");
			// String.valueOf turns a null configuration value into the text "null" instead of
			// failing.
			custXML.append("    <Value>").append(escapeXml(String.valueOf(configurationData.get(configuration)))).append("</Value>\r\n");
			custXML.append("  </record> \r\n");
		}
		custXML.append("</configuration_data> \r\n");
		return custXML.toString();
	} 
	
	/**
	 * Creates XML document in the following format, which can be used by the service
	 * to get runtime data that is provided for the current invocation:
	 * 
	 * This XML document consists of parameter name and value pairs.
	 * Each pair contains the following information:
	 *  1. Parameter name.
	 *  2. Parameter value.
	 *  3. Parameter data type.
	 * 
	 * Format:
	 * <code><session_data>
	 *    <record>
	 *      <Name>PARAM NAME 1</Name>
	 *      <Value>PARAM VALUE 1</Value>
	 *      <Type>PARAM DATATYPE 1</Type>
	 *    </record>
	 *    ...
	 *    <record>
	 *      <Name>PARAM NAME N</Name>
	 *      <Value>PARAM VALUE N</Value>
	 *      <Type>PARAM DATATYPE N</Type>
	 *    </record>
	 * </session_data></code>
	 * 
	 * @param sessionData is the session data to be used to get information
	 *        to be used in the session data definition XML document.  Note
	 *        that the method only uses the input parameters.  It does not
	 *        use any of the input attributes of the data profile service.
	 */
   private String getSessionDataAsDocument(IInteractSessionData sessionData) {
      StringBuilder custXML = new StringBuilder();
      custXML.append("<session_data> \r\n");
      
      Set<String> params = sessionData.getParameterNames();
      
      for(String paramName : params) 
      {
         custXML.append("  <record> \r\n");
         custXML.append("    <Name>").append(escapeXml(paramName)).append("</Name>\r\n");
         // Session parameter values must be non-null, since toString is called on them directly.
         custXML.append("    <Value>").append(escapeXml(sessionData.getValue(paramName).toString())).append("</Value>\r\n");
         custXML.append("    <Type>").append(escapeXml(sessionData.getDataType(paramName).name())).append("</Type>\r\n");
         custXML.append("  </record> \r\n");
      }
      custXML.append("</session_data> \r\n");
      return custXML.toString();         	
   }

   /**
    * Escapes the five XML predefined entities, for example a<b becomes a&lt;b; a null text throws.
    */
   private static String escapeXml(String text) {
      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
}
