package com.pridaria.interact.flowchart.testrun;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.unica.campaign.core.utils.ExceptionUtil;
import com.unica.campaign.core.utils.HttpXMLUtil;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepCustomMacro;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.flowchart.ProcessMonitor;
import com.pridaria.interact.flowchart.RunStat;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.session.RealTimeAttribute;
import com.pridaria.interact.util.CommonDataCache;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The servlet deals with the communication for flowchart test runs.
 * It parses the request XML, generates and send the corresponding response XML.
 * 
 */
public class TestRunFlowchartServlet extends HttpServlet {

    public static final long serialVersionUID = 1L;

    private static final InteractLogger logger = InteractLogger.getLogger(TestRunFlowchartServlet.class);

    public static final String FLOWCHAT_TEST_RUN_IC = "Flowchat Test Run IC - ";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET requests are handled exactly like POST requests.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The default logging and message locale,
        // user specified locale is treated as optional for "input XML parsing error" scenario.
        Locale userLocale = TestRunConstants.DefaultLogMessageLocale;
        try {
            // This is checked before the request is read, so an uninitialized runtime is reported
            // as a SystemException error response rather than by parsing the request.
            if (!InteractServletContext.getInstance().isInteractInitSuccessful()) {
                Serializable[] args = { InteractServletContext.getInstance().getInteractInitException().getMessage() };
                throw new SystemException(InteractErrorCode.INTERACT_RUNTIME_NOT_INITIALIZED, args);
            }

            // Read XML request and build JDOM tree
            String xmlRequest = HttpXMLUtil.readXmlRequest(request);
            if (logger.isTraceEnabled()) {
                logger.trace("TestRunFlowchartServlet received request:" + xmlRequest);
            }
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs from the request.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = builder.build(new StringReader(xmlRequest));
            Element rootElement = doc.getRootElement();

            // Extract "action", "language" and "country", throw exceptions if missing.
            String action = getChildElement(rootElement, "action").getValue();
            String language = getChildElement(rootElement, "language").getValue();
            String country = getChildElement(rootElement, "country").getValue();
            // From here on, error messages use the locale given in the request. Failures before
            // this point, such as XML parse errors or a missing language or country element, are
            // reported in the default locale.
            userLocale = new Locale(language, country);

            // Handle each "action".
            if ("GetTestRunResult".equals(action)) {
                String testRunID = getChildElement(rootElement, "testRunID").getValue();
                try {
                    RunStat runStat = ProcessMonitor.getInstance().getRunResult(testRunID);
                    // Empty code, message and logMessage values mark this as a success response. A
                    // null runStat omits the runResult block.
                    sendResultResponseXML(response, testRunID, "", "", "", runStat);
                } catch (SystemException se) {
                    logger.error("Error occurred while retrieving test run [run id=" + testRunID +
                            "] result: " + ExceptionUtil.getStackTrace(se));
                    // On failure, runStat is passed as null so no runResult element is written.
                    // The message is localized for the user, and the log message uses the default
                    // locale.
                    sendResultResponseXML(response, testRunID, se.getErrorCodeEnum().getErrorCode(), se
                            .getLocalizedMessage(userLocale), se
                                    .getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale), null);
                }
            } else if ("TestRunFlowchart".equals(action)) {

                // Extract elements from the XML request.
                long flowchartID = new Long(getChildElement(rootElement, "flowchartid").getValue());
                long icID = new Long(getChildElement(rootElement, "icid").getValue());
                // The audience level is lowercased to match the keys built in getAudienceLevels.
                String audienceLevel = getChildElement(rootElement, "audiencelevel").getValue().toLowerCase();
                // This throws SystemException if flowchartxml has no flowchartDefinition child. If
                // flowchartxml itself is absent, getChild returns null before that check can run.
                String flowchartXML = getElementToString(rootElement.getChild("flowchartxml"), "flowchartDefinition");
                List<DepCustomMacro> customMacros = getCustomerMacros(rootElement);
                Map<String, DepAudienceLevel> audienceLevels = getAudienceLevels(rootElement);
                // The profile map XML is taken from the table manager element.
                String profileMapXML = getElementToString(rootElement, "TableManager");
                // RTAs are read before the run is registered, so a malformed RTA leaves no run behind.
                setAvailableRTAttrs(rootElement);

                String runID;
                try {
                    runID = ProcessMonitor.getInstance().registerNewRun(flowchartID);
                } catch (SystemException e) {
                    // failed to register a new run,
                    // then send an error response and return.
                    sendResponseXML(response, "", e.getErrorCodeEnum().getErrorCode(), e
                            .getLocalizedMessage(userLocale), e
                                    .getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale));
                    // No command is created when registration fails. The error response has
                    // already been written.
                    return;
                }

                // Create a deployment cache and an IC for test run with the extracted elements.
                DeploymentCacheTestRun deploymentCache = new DeploymentCacheTestRun(icID, audienceLevel, customMacros,
                        audienceLevels, profileMapXML);
                // Event patterns are set after the cache exists and before the command is built,
                // so the command sees them.
                setAvailableEventPatterns(rootElement, deploymentCache);
                DepInteractChannel depIC = new DepInteractChannel();
                depIC.setId(icID);
                // The millisecond suffix makes each test-run channel name distinct.
                depIC.setName(FLOWCHAT_TEST_RUN_IC + System.currentTimeMillis());
                deploymentCache.setIC(depIC);
                TestRunFlowchartCommand testRunFlowchartCommand = new TestRunFlowchartCommand(flowchartXML, icID,
                        audienceLevel, runID, deploymentCache, userLocale);

                // Fill in test run command object before sending the response.
                ProcessMonitor.getInstance().setTestRunFlowchartCommand(runID, testRunFlowchartCommand);

                // The run ID is sent and the response written before execute() is called, so the
                // client gets its ID without waiting for the run. The command is registered with
                // ProcessMonitor first, so a GetTestRunResult poll that arrives right after the
                // response can already find this run.
                sendResponseXML(response, runID);

                testRunFlowchartCommand.execute();
            } else {
                // This is caught by the SystemException handler below and returned as an error
                // response.
                throw new SystemException(InteractErrorCode.FLOWCHART_TEST_RUN_INVALID_ACTION, new Serializable[] { action });
            }
        } catch (SystemException e) {
            logger.error("Error occurred while parsing test run request: " + ExceptionUtil.getStackTrace(e));
            sendResponseXML(response, "", e.getErrorCodeEnum().getErrorCode(), e.getLocalizedMessage(userLocale), e
                    .getLocalizedMessage(TestRunConstants.DefaultLogMessageLocale));
            // Every failure path writes exactly one error response with an empty testRunID.
            return;
        } catch (IOException e) {
            logger.error("Error occurred while parsing test run request: " + ExceptionUtil.getStackTrace(e));
            // Parse and read failures share one fixed code, and both messages carry the raw
            // exception text, which is not localized.
            sendResponseXML(response, "", "TESTRUN_ERROR_001", e.getMessage(), e.getMessage());
            return;
        } catch (JDOMException e) {
            logger.error("Error occurred while parsing test run request: " + ExceptionUtil.getStackTrace(e));
            sendResponseXML(response, "", "TESTRUN_ERROR_001", e.getMessage(), e.getMessage());
            return;
        } catch (NumberFormatException e) {
            logger.error("Error occurred while parsing test run request: " + ExceptionUtil.getStackTrace(e));
            sendResponseXML(response, "", "TESTRUN_ERROR_001", e.getMessage(), e.getMessage());
            return;
        }

    }

    /**
     * Returns the audience level definitions available to a test run,
     * contained in "audienceLevelDefs" element.
     * 
     * @param parentElement
     * @return
     * @throws SystemException
     */
    private Map<String, DepAudienceLevel> getAudienceLevels(Element parentElement) throws SystemException {
        Map<String, DepAudienceLevel> audienceLevels = new HashMap<String, DepAudienceLevel>();
        Element audienceLevelDefsElement = parentElement.getChild("audienceLevelDefs");

        if (audienceLevelDefsElement != null) {
            // Extract the list of audience level element
            List audienceLevelDefElements = audienceLevelDefsElement.getChildren("audienceLevelDef");

            if (audienceLevelDefElements != null) {
                for (Iterator iter = audienceLevelDefElements.iterator(); iter.hasNext();) {
                    // Extract audience level element
                    Element element = (Element) iter.next();
                    // Extract name
                    String name = getChildElement(element, "name").getValue();
                    // Audience level names and field names are lowercased, so lookups must use
                    // lowercase keys. A duplicate name replaces the earlier level.
                    DepAudienceLevel audienceLevel = new DepAudienceLevel(name.toLowerCase());
                    // Extract fields
                    Element fields = getChildElement(element, "fields");
                    for (Iterator defIter = fields.getChildren("field").iterator(); defIter.hasNext();) {
                        Element defElement = (Element) defIter.next();
                        // Extract field name
                        String defName = getChildElement(defElement, "name").getValue();
                        // Extract field type
                        String defType = getChildElement(defElement, "type").getValue();
                        audienceLevel.addField(new DepAudienceField(defName.toLowerCase(), defType));
                    }
                    // Add audience level into map
                    audienceLevels.put(name.toLowerCase(), audienceLevel);
                }
            }
        }
        return audienceLevels;
    }

    /**
     * The customer macro XML looks like below.
     * <code>
     *  <customMacros>
     *      <customMacro>
     *      <name>Custom_Macro_1</name>
     *      <expression>Customer.acctNum * 10</expression>
     *      </customMacro>
     *  </customMacros>
     * </code>
     * 
     * @param parentElement
     * @return
     * @throws SystemException
     */
    private List<DepCustomMacro> getCustomerMacros(Element parentElement) throws SystemException {
        List<DepCustomMacro> customMacros = new LinkedList<DepCustomMacro>();
        Element customMacrosElement = parentElement.getChild("customMacros");

        if (customMacrosElement != null) {
            // Extract the list of the custom macro
            List customMacroElements = customMacrosElement.getChildren("customMacro");

            if (customMacroElements != null) {
                for (Iterator iter = customMacroElements.iterator(); iter.hasNext();) {
                    // Extract custom macro element
                    Element element = (Element) iter.next();
                    // Extract macro name
                    String name = getChildElement(element, "name").getValue();
                    // Extract macro expression
                    String expression = getChildElement(element, "expression").getValue();
                    DepCustomMacro customMacro = new DepCustomMacro();
                    // Only the name is lowercased. The expression is kept exactly as sent.
                    customMacro.setName(name.toLowerCase());
                    customMacro.setExpression(expression);
                    customMacros.add(customMacro);
                }
            }
        }
        return customMacros;
    }

    /**
     * The available event patterns are contained in an "eventPatterns" element in XML like below.
     * <code>
     *  <eventPatterns>
     *      <prefix>prefix_</prefix>
     *      <eventPattern>
     *          <name>pattern1</name>
     *          <value>1</value>
     *      </eventPattern>
     *      ...
     *  </eventPatterns>
     * </code>
     * 
     * @param parentElement
     * @param deploymentCache
     * @throws SystemException
     */
    private void setAvailableEventPatterns(Element parentElement, DeploymentCacheTestRun deploymentCache)
            throws SystemException {
        Element eventPatternsElement = parentElement.getChild("eventPatterns");

        if (eventPatternsElement != null) {
            String patternPrefix = null;
            Element prefixElement = eventPatternsElement.getChild("prefix");
            if (prefixElement != null) {
                patternPrefix = prefixElement.getValue();
            }
            // An empty prefix element counts as absent and falls back to the default cache's
            // prefix.
            if (patternPrefix == null || patternPrefix.length() == 0) {
                // set the pattern prefix set in the default deployment cache.
                patternPrefix = DeploymentCacheManager.getInstance().getEventPatternPrefix();
            }
            deploymentCache.setEventPatternPrefix(patternPrefix);

            // extract the list of the eventPattern element
            List eventPatternElements = eventPatternsElement.getChildren("eventPattern");

            if (eventPatternElements != null) {
                // Pattern ids count up from the current time.
                long basePatternId = System.currentTimeMillis();
                for (Iterator iter = eventPatternElements.iterator(); iter.hasNext();) {
                    // extract eventPattern element
                    Element element = (Element) iter.next();
                    // extract event pattern name
                    String name = CommonDataCache.getCaseInsensitiveInternedString(getChildElement(element, "name")
                            .getValue());
                    // remove prefix
                    if (name.startsWith(patternPrefix)) {
                        name = name.substring(patternPrefix.length());
                    }
                    String statusStr = getChildElement(element, "value").getValue();
                    byte status;
                    try {
                        // Values outside the byte range (-128..127), as well as non-numeric text,
                        // throw NumberFormatException.
                        status = Byte.parseByte(statusStr);
                    } catch (NumberFormatException e) {
                        // Fall back to "condition not met" when the value is not a number
                        status = EventPatternStatus.CONDITION_NOT_MET.getNumericValue();
                    }
                    EventPatternForTestRun pattern = new EventPatternForTestRun(basePatternId++, name, status);
                    // Each pattern is added to this request's own deployment cache, not to the
                    // shared default cache.
                    deploymentCache.setEventPatterns(false, pattern);
                }
            }
        }
    }

    /**
     * The available real time attributes (RTAs) are contained in an "rtattrs" element in XML like below.
     * <code>
     *  <rtattrs>
     *      <prefix>rta_prefix</prefix>
     *      <rtattr>
     *          <id>1001</id>
     *          <nm>rta1</nm>
     *          <dt>string</dt>
     *          <dvstr>defaultValueForRTA1</dvstr>
     *          <dvnum/>
     *          <dvdttm/>
     *       </rtattr>
     *       ...
     *  </rtattrs>
     * </code>
     * 
     * @param parentElement
     *            The parent element containing the "rtattrs" element
     * @throws SystemException
     */
    private void setAvailableRTAttrs(Element parentElement) throws SystemException {
        Element rtAttrsElement = parentElement.getChild("rtattrs");

        if (rtAttrsElement != null) {
            String rtAttrPrefix = null;
            Element rtAttrPrefixElement = rtAttrsElement.getChild("prefix");
            if (rtAttrPrefixElement != null) {
                rtAttrPrefix = rtAttrPrefixElement.getValue();
            }
            // set rta prefix
            DeploymentCacheManager.getInstance().setRTAttrPrefix(rtAttrPrefix);

            // extract the list of the rtattr element
            List rtAttrElements = rtAttrsElement.getChildren("rtattr");

            if (rtAttrElements != null) {
                // Keys compare case-insensitively, so "RTA1" and "rta1" share one entry and the
                // later element wins.
                Map<String, RealTimeAttribute> rtAttrMap = new TreeMap<String, RealTimeAttribute>(
                        String.CASE_INSENSITIVE_ORDER);
                for (Iterator iter = rtAttrElements.iterator(); iter.hasNext();) {
                    // extract rtattr element
                    Element element = (Element) iter.next();
                    // extract id of RTA
                    String id = getChildElement(element, "id").getValue();
                    // extract name of RTA
                    String name = CommonDataCache.getCaseInsensitiveInternedString(getChildElement(element, "nm")
                            .getValue());
                    // extract data type of RTA
                    String dataType = getChildElement(element, "dt").getValue();
                    // extract default string value of RTA
                    String defValStr = getChildElement(element, "dvstr").getValue();
                    // extract default numeric value of RTA
                    String defValNum = getChildElement(element, "dvnum").getValue();
                    // extract default date time value of RTA
                    String defValDate = getChildElement(element, "dvdttm").getValue();

                    // The strings "null" and "", as well as a missing value, all become a null
                    // default. Any other text must parse as a number, or a NumberFormatException
                    // is thrown to doPost, which reports it as an error response.
                    Double dVNum = (null == defValNum || "null".equals(defValNum) || defValNum.isEmpty()) ? null
                            : Double.parseDouble(defValNum);
                    // A non-empty value is read as epoch milliseconds, for example "0" becomes
                    // 1970-01-01T00:00:00Z. The same unchecked parse rule applies as for dvnum.
                    Date dVDate = (null == defValDate || "null".equals(defValDate) || defValDate.isEmpty()) ? null
                            : new Date(Long.parseLong(defValDate));
                    // The id must be a decimal long. Parse failures are not caught here.
                    RealTimeAttribute rtAttribute = new RealTimeAttribute(Long.parseLong(id), name, dataType,
                            defValStr, dVNum, dVDate);
                    rtAttrMap.put(rtAttribute.getAttributeName(), rtAttribute);
                }

                // set rta global map
                if (!rtAttrMap.isEmpty()) {
                    DeploymentCacheManager.getInstance().setRTAttributeMap(rtAttrMap);
                }
            }
        }
    }

    /**
     * Returns the only child element with the specified tag name, throws exception if such child element
     * does not exist.
     */
    private Element getChildElement(Element parentElement, String tagName) throws SystemException {
        // JDOM getChild returns the first matching child, so any later duplicates are ignored.
        Element childElement = parentElement.getChild(tagName);
        if (childElement == null) {
            throw new SystemException(InteractErrorCode.FLOWCHART_TEST_RUN_MISSING_REQUIRED_ELEMENT,
                    new Serializable[] { tagName });
        }
        return parentElement.getChild(tagName);
    }

    /**
     * Returns a child element as a string with the specified tag name, throws exception if such child element
     * does not exist.
     */
    private String getElementToString(Element parentElement, String tagName) throws SystemException {
        XMLOutputter xmlOutputter = new XMLOutputter();
        return xmlOutputter.outputString(getChildElement(parentElement, tagName));
    }

    /*-------------------------- START Response Generation Utility - Used by Flowchart Test run ----------------------------------*/
    /** Thin wrapper */
    private void sendResponseXML(HttpServletResponse response, String runID) {
        sendResponseXML(response, runID, "", "", "");
    }

    private void sendResponseXML(HttpServletResponse response, String runID, String errorCode, String errorMessage,
            String logMessage) {
        // A blank or null error code means success. Any other value marks the response as an
        // error.
        String status = StringUtil.isBlank(errorCode) ? "success" : "error";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(createStartElement("response"));
        stringBuilder.append(createElement("status", status));
        stringBuilder.append(createElement("code", errorCode));
        stringBuilder.append(createTextElement("message", errorMessage));
        stringBuilder.append(createTextElement("logMessage", logMessage));
        stringBuilder.append(createElement("testRunID", runID));
        stringBuilder.append(createEndElement("response"));
        try {
            HttpXMLUtil.writeXmlResponse(stringBuilder.toString(), response);
        } catch (IOException e) {
            // Swallow the exception for this 2nd level exception handling.
            logger.error("Error occurred while sending test run [run id=" + runID + "] response.");
        }
    }

    /**
     * creates response xml for test run results
     * 
     * @param response
     * @param runID
     * @param errorCode
     * @param errorMessage
     * @param logMessage
     * @param runStat
     */
    private void sendResultResponseXML(HttpServletResponse response, String runID, String errorCode,
            String errorMessage, String logMessage, RunStat runStat) {
        String status = StringUtil.isBlank(errorCode) ? "success" : "error";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(createStartElement("response"));
        stringBuilder.append(createElement("status", status));
        stringBuilder.append(createElement("code", errorCode));
        stringBuilder.append(createTextElement("message", errorMessage));
        stringBuilder.append(createTextElement("logMessage", logMessage));
        stringBuilder.append(createElement("testRunID", runID));
        if (runStat != null) {
            stringBuilder.append(createStartElement("runResult"));
            // The state is sent as the enum ordinal, so reordering the run status constants
            // changes what clients receive.
            stringBuilder.append(createElement("state", String.valueOf(runStat.getRunStatus().ordinal())));
            stringBuilder.append(createElement("code", runStat.getErrorCode()));
            stringBuilder.append(createTextElement("message", runStat.getErrorMessage()));
            stringBuilder.append(createTextElement("logMessage", runStat.getLogMessage()));
            stringBuilder.append(createElement("finishedRows", String.valueOf(runStat.getFinishedRows())));
            stringBuilder.append(createEndElement("runResult"));
        }
        stringBuilder.append(createEndElement("response"));
        try {
            HttpXMLUtil.writeXmlResponse(stringBuilder.toString(), response);
        } catch (IOException e) {
            // only produces log for this 2nd level exception handling.
            logger.error("Error occurred while sending test run [run id=" + runID + "] response.");
        }
    }

    private String createStartElement(String elementName) {
        return "<" + elementName + ">";
    }

    private String createEndElement(String elementName) {
        return "</" + elementName + ">";
    }

    private String createElement(String elementName, String elementValue) {
        // Only &, < and > are escaped, which is enough for element text content.
        return createStartElement(elementName) + escapeXml(elementValue) + createEndElement(elementName);
    }

    private String createTextElement(String elementName, String elementValue) {
        // A "]]>" inside the value would end the CDATA section early, so split it across two sections.
        String cdataValue = elementValue == null ? null : elementValue.replace("]]>", "]]]]><![CDATA[>");
        return createStartElement(elementName) + "<![CDATA[" + cdataValue + "]]>" + createEndElement(elementName);
    }

    private String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // & must be replaced first. Otherwise the & in "&lt;" would itself be escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
