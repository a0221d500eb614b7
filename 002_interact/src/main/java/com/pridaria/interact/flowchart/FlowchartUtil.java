/*
 * Builds an executable Flowchart from flowchart-definition XML, using the deployment cache to
 * resolve audience levels, table mappings, custom macros and real-time attributes. The public
 * createFlowchart overloads parse the XML and hand the parsed document to one private builder.
 * That builder works in a fixed order: it creates the database access objects, then a process box
 * for each item, then the connections between boxes, and finally the user variables. The per-box
 * helpers share the Flowchart's global evaluation context, registering output cells, table names
 * and derived fields in it. Separate static helpers select which deployed flowcharts run for a
 * session and strip session-variable prefixes from names.
 */
package com.pridaria.interact.flowchart;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.BaseTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.DimensionTableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.JoinInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepCustomMacro;
import com.pridaria.Campaign.interact.deployment.model.DepRealTimeAttribute;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.AdvisoryMessageUtil;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.FlowchartRuntimeDBAccess;
import com.pridaria.interact.flowchart.dataaccess.IRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CustomMacro;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.macrolang.storedobjs.UserVariable;
import com.pridaria.interact.flowchart.processbox.AbstractProcessBox;
import com.pridaria.interact.flowchart.processbox.DecisionProcessBox;
import com.pridaria.interact.flowchart.processbox.InteractionProcessBox;
import com.pridaria.interact.flowchart.processbox.PopSegProcessBox;
import com.pridaria.interact.flowchart.processbox.SampleProcessBox;
import com.pridaria.interact.flowchart.processbox.SelectProcessBox;
import com.pridaria.interact.flowchart.processbox.SnapshotProcessBox;
import com.pridaria.interact.flowchart.xsdconfig.ADerivedVariableInfoType;
import com.pridaria.interact.flowchart.xsdconfig.ATablesType;
import com.pridaria.interact.flowchart.xsdconfig.CCellFieldInfoType;
import com.pridaria.interact.flowchart.xsdconfig.CellInfoType;
import com.pridaria.interact.flowchart.xsdconfig.ConnectionType;
import com.pridaria.interact.flowchart.xsdconfig.ConnectionsType;
import com.pridaria.interact.flowchart.xsdconfig.DefaultNumberValueType;
import com.pridaria.interact.flowchart.xsdconfig.DefaultTextValueType;
import com.pridaria.interact.flowchart.xsdconfig.DerivedVariablesType;
import com.pridaria.interact.flowchart.xsdconfig.DimBaseFieldNameType;
import com.pridaria.interact.flowchart.xsdconfig.FactTableType;
import com.pridaria.interact.flowchart.xsdconfig.FieldInfoType;
import com.pridaria.interact.flowchart.xsdconfig.FlowchartDefinitionDocument;
import com.pridaria.interact.flowchart.xsdconfig.FlowchartDefinitionType;
import com.pridaria.interact.flowchart.xsdconfig.GeneralTableType;
import com.pridaria.interact.flowchart.xsdconfig.InteractionConfigType;
import com.pridaria.interact.flowchart.xsdconfig.ItemType;
import com.pridaria.interact.flowchart.xsdconfig.KeyType;
import com.pridaria.interact.flowchart.xsdconfig.OutputInfoType;
import com.pridaria.interact.flowchart.xsdconfig.ParamInfoType;
import com.pridaria.interact.flowchart.xsdconfig.PopulateSegConfigType;
import com.pridaria.interact.flowchart.xsdconfig.ProcessType;
import com.pridaria.interact.flowchart.xsdconfig.ProcessesType;
import com.pridaria.interact.flowchart.xsdconfig.RecordTableType;
import com.pridaria.interact.flowchart.xsdconfig.SCellTableFieldInfoType;
import com.pridaria.interact.flowchart.xsdconfig.SDerivedVariableInfoType;
import com.pridaria.interact.flowchart.xsdconfig.SPSegmentOutputConfigType;
import com.pridaria.interact.flowchart.xsdconfig.SPSegmentSpecificInfoType;
import com.pridaria.interact.flowchart.xsdconfig.SampleConfigType;
import com.pridaria.interact.flowchart.xsdconfig.SegmentConfigType;
import com.pridaria.interact.flowchart.xsdconfig.SegmentInfoType;
import com.pridaria.interact.flowchart.xsdconfig.SelectConfigType;
import com.pridaria.interact.flowchart.xsdconfig.SelectedSourceCellInfoType;
import com.pridaria.interact.flowchart.xsdconfig.SnapshotConfigType;
import com.pridaria.interact.flowchart.xsdconfig.TableManagerType;
import com.pridaria.interact.flowchart.xsdconfig.TableRelationType;
import com.pridaria.interact.flowchart.xsdconfig.TableType;
import com.pridaria.interact.flowchart.xsdconfig.UserTablesType;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.DeploymentCacheValidationOnly;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.RealTimeAttribute;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsing flowchart engine
 */
public class FlowchartUtil {

    /**
     * class logger
     */
    private static final InteractLogger logger = InteractLogger.getLogger(FlowchartUtil.class);

    /**
     * Session Variable prefix
     */
    private static final String SESSIONVAR_PREFIX;

    /**
     * Sampling hash algorithm
     */
    private static final String SAMPLE_HASH_ALGORITHM;


    /**
     * Current schema version -- this is the version that we support.  A flowchart XML that uses a different
     * schema version will not be validated against the schema definition.
     */
    private static final String CURRENT_SCHEMA_VERSION = "7000";

    /**
     * Built once in the static block from the advisory label for persistent derived fields plus a
     * dot; createSnapshotProcessBox strips it from export field names that start with it.
     */
    private static final String PDF_STARTING_KEYWORD;
    /**
     * Matched as whole tokens of a table's pipe-separated flags string by getJoinType, not as
     * substrings.
     */
    private static final String INNER_JOIN_KEYWORD = "INNERJOIN";
    private static final String OUTER_JOIN_KEYWORD = "OUTERJOIN";
    /**
     * Separator for both table join flags (getJoinType) and the requested flowchart-name list
     * (parseFlowchartListIntoMap).
     */
    private static final String FLOWCHART_DELIMITER = "|";

    static {
        // Configuration is read once, when the class is loaded, so the three static finals below
        // keep the values present at that moment for the rest of the JVM's life.
        final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        final FlowchartBean flowchartBean = configurationManager.getFlowchartBean();

        // The prefix is lower-cased and given a trailing dot, so a configured "Session" becomes
        // "session."; getSessionVarName relies on this by lower-casing the name it tests.
        SESSIONVAR_PREFIX = flowchartBean.getSessionVarPrefix().toLowerCase() + ".";
        SAMPLE_HASH_ALGORITHM = flowchartBean.getSampleHashAlgorithm();
        logger.debug("Sample Hash Algorithm:" + SAMPLE_HASH_ALGORITHM);
        PDF_STARTING_KEYWORD = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LABEL_PERSISTENT_DERIVED_FIELD) + ".";
    }

    /**
     * Create a Flowchart object from a flowchart XML file.
     *
     * @param xmlString
     * @param deploymentCache Interact deployment cache.
     * @param icid            Interactive channel ID.
     * @return Flowchart object.
     * @throws FlowchartValidationException
     */
    public static Flowchart createFlowchart(final String xmlString, final DeploymentCache deploymentCache, final long icid) throws FlowchartValidationException, ConfigurationException {
        // Delegates with the JVM default locale, which later governs how sample percentages are
        // parsed.
        return createFlowchart(xmlString, deploymentCache, icid, Locale.getDefault());
    }

    /**
     * Parses the XML string with XmlBeans after removing the real-time attribute prefix, then
     * passes the parsed document to the private builder with the given channel ID and locale.
     */
    public static Flowchart createFlowchart(final String xmlString, final DeploymentCache deploymentCache, final long icid, final Locale userLocale) throws FlowchartValidationException, ConfigurationException {
        final FlowchartDefinitionDocument flowchartDefinitionDocument;
        try {
            final XmlOptions parseOptionsObj = new XmlOptions();
            // Keeps start and end line numbers on the parsed XmlBeans tree so that later errors
            // can point back to the source XML.
            parseOptionsObj.setLoadLineNumbers();
            parseOptionsObj.setLoadLineNumbersEndElement();
            //remove real time attributes prefix
            final String flowchartXML = removeRTAttrPrefix(xmlString);
            // The prefix-stripped text is parsed, not the caller's original string, so attribute
            // names reach the expression layer without the prefix.
            flowchartDefinitionDocument = FlowchartDefinitionDocument.Factory.parse(flowchartXML, parseOptionsObj);
        } catch (XmlException e) {
            // Any XML syntax error becomes a FlowchartValidationException with the read-error code
            // and no message arguments, keeping the parser's exception as the cause.
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_READ_ERROR, null, e);
        }

        return createFlowchart(flowchartDefinitionDocument, deploymentCache, icid, userLocale);
    }

    /**
     * Stream variant that uses the JVM default locale.
     */
    public static Flowchart createFlowchart(final InputStream inputStream, final DeploymentCache deploymentCache) throws FlowchartValidationException, ConfigurationException {
        return createFlowchart(inputStream, deploymentCache, Locale.getDefault());
    }

    /**
     * Unlike the String variant, this path does not strip the real-time attribute prefix, and it
     * builds the flowchart with interactive channel ID 0.
     */
    public static Flowchart createFlowchart(final InputStream inputStream, final DeploymentCache deploymentCache, final Locale userLocale) throws FlowchartValidationException, ConfigurationException {
        final FlowchartDefinitionDocument flowchartDefinitionDocument;
        try {
            final XmlOptions parseOptionsObj = new XmlOptions();
            parseOptionsObj.setLoadLineNumbers();
            parseOptionsObj.setLoadLineNumbersEndElement();
            // The stream is read by XmlBeans but is not closed here; closing it remains the
            // caller's job.
            flowchartDefinitionDocument = FlowchartDefinitionDocument.Factory.parse(inputStream, parseOptionsObj);
        } catch (XmlException xe) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_READ_ERROR, null, xe);
        } catch (IOException ioe) {
            // I/O failures while reading the stream are reported with the same read-error code as
            // malformed XML.
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_READ_ERROR, null, ioe);
        }
        // Channel ID 0 is passed both to the audience lookup and to the runtime DB access and
        // custom macro setup.
        return createFlowchart(flowchartDefinitionDocument, deploymentCache, 0L, userLocale);
    }

    /**
     * Builds the Flowchart in the order its parts depend on. Runtime DB access must be in the
     * global context before any process box is created, because the interaction and snapshot boxes
     * query it. All boxes must exist before connections are resolved by ID. The JEP pool is
     * created only after user variables are added.
     */
    private static Flowchart createFlowchart(final FlowchartDefinitionDocument flowchartDefinitionDocument, final DeploymentCache deploymentCache, final long icid, final Locale userLocale) throws FlowchartValidationException, ConfigurationException {

        final Flowchart flowchart = new Flowchart();

        // No schema validation is performed here for the flowchart XML.

        final FlowchartDefinitionType flowchartDefinitionType = flowchartDefinitionDocument.getFlowchartDefinition();
        // Stores the ID and campaign name first because every validation error below uses them as
        // message arguments.
        flowchart.setFlowchartId(flowchartDefinitionType.getInternalID());
        flowchart.setFlowchartName(flowchartDefinitionType.getCampaignContextConfig().getRwCampName());

        final String audienceLevel = flowchartDefinitionType.getCampaignContextConfig().getRwAudienceLevel();
        flowchart.setAudienceLevel(audienceLevel);
        // The audience level is stored on the flowchart before the blank check, so a blank value
        // still ends in an exception rather than a partly valid flowchart.
        if (StringUtil.isBlank(audienceLevel)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_AUDIENCE_LEVE_NOT_DEFINED, new Serializable[]{flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }
        // Returns null when the deployment cache has no audience level of that name, which is
        // reported here with its own error code.
        final AudienceId audienceLevelDefinition = getAudienceLevelDefinition(icid, audienceLevel, deploymentCache);
        if (audienceLevelDefinition == null) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_CANNOT_FIND_AUDIENCE_LEVEL_DEFINITIONS, new Serializable[]{audienceLevel, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }

        // Table metadata from the XML table manager is always turned into a
        // FlowchartRuntimeDBAccess, even when the runtime later uses a cached access object
        // instead.
        final FlowchartRuntimeDBAccess flowchartDBAccess = createFlowchartDBAccess(flowchart, flowchartDefinitionType.getTableManager(), audienceLevelDefinition, deploymentCache);
        // Chooses between the flowchart's own table mapping and a cached access object built from
        // the deployment's table mapping for this audience level.
        final IRuntimeDBAccess runtimeDBAccess = createRuntimeDBAccess(deploymentCache, icid, audienceLevel, flowchartDBAccess);

        final IGlobalEvalContext globalEvalContext = flowchart.getGlobalEvalContext();
        flowchart.setInteractiveChannelId(icid);

        //Event pattern names
        final Set<String> allEventPatternNames = deploymentCache.getAllEventPatternNames();
        // Every event pattern name known to the deployment is registered, whether or not this
        // flowchart refers to it.
        for (final String patternName : allEventPatternNames) {
            globalEvalContext.addEventPatternName(patternName);
        }

        // Must precede process box creation: createInteractionProcessBox and
        // createSnapshotProcessBox both read getRuntimeDBAccess from this context.
        globalEvalContext.setRuntimeDBAccess(runtimeDBAccess);
        globalEvalContext.setFlowchartDBAccess(flowchartDBAccess);

        // Create instances of interact custom macros from the deployment cache
        assignCustomMacros(deploymentCache, globalEvalContext, icid);

        // Assign the real time attribute objects
        assignRTAttributes(deploymentCache, globalEvalContext);

        // Keyed by the string form of the process ID, because connections name their endpoints as
        // strings; a repeated ID replaces the earlier box in the map.
        final Map<String, AbstractProcessBox> processBoxMap = new HashMap<String, AbstractProcessBox>();

        //Abstract Process Boxes
        final ProcessesType processesType = flowchartDefinitionType.getCampGraph().getProcesses();
        if (processesType != null) {
            for (final ItemType itemType : processesType.getItemArray()) {
                final ProcessType process = itemType.getProcess();
                // The numeric value of the process type enum chooses the factory below; any value
                // other than 1 to 6 aborts the whole flowchart.
                final ProcessType.ProcessType2.Enum processTypeEnum = process.getProcessType();

                if (logger.isDebugEnabled()) {
                    logger.debug("Parsing Process Box item " + itemType.getOrder());
                }

                AbstractProcessBox processBox;
                switch (processTypeEnum.intValue()) {
                    case 1:
                        processBox = createInteractionProcessBox(flowchart, process, globalEvalContext);
                        break;
                    case 2:
                        processBox = createSelectProcessBox(flowchart, process);
                        break;
                    case 3:
                        processBox = createDecisionProcessBox(flowchart, process);
                        break;
                    case 4:
                        processBox = createSampleProcessBox(flowchart, process, userLocale);
                        break;
                    case 5:
                        processBox = createPopSegProcessBox(flowchart, process);
                        break;
                    case 6:
                        processBox = createSnapshotProcessBox(flowchart, process, globalEvalContext);
                        break;
                    default:
                        throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_BOX_TYPE, new Serializable[]{processTypeEnum.toString(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                }
                // Registered after creation so that connection items can find the box by ID.
                processBoxMap.put(String.valueOf(process.getID()), processBox);

                // An interaction box with no input cells is taken as the start box; if several
                // qualify, setRootProcessBox is called for each in item order.
                if (processBox.getInputCellIds().isEmpty()) {
                    if (processBox instanceof InteractionProcessBox) {
                        flowchart.setRootProcessBox(processBox);
                    }
                }

                if (logger.isTraceEnabled()) {
                    logger.trace("Created Process Box: " + processBox);
                }
            }

            // The start-box check runs only when the XML has a process list; a flowchart with no
            // processes passes this step without a root.
            if (flowchart.getRootProcessBox() == null) {
                // We could not find the start process box
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_START_PROCESS_BOX, new Serializable[]{flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
        }


        //Connections
        final ConnectionsType connectionsType = flowchartDefinitionType.getCampGraph().getConnections();
        if (connectionsType != null) {
            // Each connection is checked for both endpoints, for output cells on the source and
            // for input cells on the target before any link is added.
            for (final ItemType item : flowchartDefinitionType.getCampGraph().getConnections().getItemArray()) {
                final ConnectionType connection = item.getConnection();
                String processId = connection.getFromProcess();
                final AbstractProcessBox pb1 = processBoxMap.get(processId);
                if (pb1 == null) {
                    // The unresolved ID is reported with "?" as the box name, since no box exists
                    // to name.
                    throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_IN_CONNECTION, new Serializable[]{processId, "?", item.getOrder(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                }
                processId = connection.getToProcess();
                final AbstractProcessBox pb2 = processBoxMap.get(processId);
                if (pb2 == null) {
                    throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_IN_CONNECTION, new Serializable[]{processId, "?", item.getOrder(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                }
                // The shared cells computed below are the target's input cells that also appear
                // among the source's output cells.
                final Set<String> outputCells = pb1.getOutputCellIds();
                if (outputCells.isEmpty()) {
                    throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_IN_CONNECTION, new Serializable[]{processId, pb1.getName(), item.getOrder(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                }
                final Set<String> inputCells = pb2.getInputCellIds();
                if (inputCells.isEmpty()) {
                    throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_IN_CONNECTION, new Serializable[]{processId, pb2.getName(), item.getOrder(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                }

                // Example: source outputs {"11","12"} and target inputs {"12","13"} give a
                // connection carrying only cell "12"; an empty intersection still adds a
                // connection, with an empty array.
                final Set<String> cells = new HashSet<String>();
                for (final String cell : inputCells) {
                    if (outputCells.contains(cell)) {
                        cells.add(cell);
                    }
                }

                String[] cellArray = new String[cells.size()];
                cellArray = cells.toArray(cellArray);
                // Cell order in the array follows HashSet iteration, so it is not tied to the XML
                // order.
                flowchart.addConnection(pb1, pb2, cellArray);
            }
        }
        // Called once after all connections are added, whether or not the XML had a connection
        // list.
        flowchart.finalizeConnections();

        // One factory is configured once and shared by every user variable parsed below.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // reject DTDs so that user variable values cannot pull in external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (final ParserConfigurationException e) {
            logger.warn("Could not disable DTD processing for user variables: " + e.getMessage());
        }

        //User Variables
        for (final ItemType item : flowchartDefinitionType.getUserVars().getAParams().getItemArray()) {
            final ParamInfoType paramInfoType = item.getParamInfo();
            final ParamInfoType.IDataType.Enum dataType = paramInfoType.getIDataType();
            String name = paramInfoType.getSParamName();
            if (StringUtil.isBlank(name)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_USER_VAR_NAME, new Serializable[]{item.getOrder(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            // Names are lower-cased and prefixed, so a variable "MaxOffers" is registered as
            // "uservar.maxoffers", the same form the snapshot export code builds.
            name = "uservar." + name.toLowerCase();
            UserVariable userVariable = null;
            // Data type 1 reads the default text value; types 2 and 3 both read the default number
            // value and store it as a Double.
            if (dataType.intValue() == 1) {
                final DefaultTextValueType textValue = paramInfoType.getDefaultTextValue();

                try {
                    // toString on the XmlBeans value yields the element's XML text, which
                    // parseUserVariable reparses to pull out the inner value.
                    final String value = parseUserVariable(factory, textValue.toString());
                    userVariable = new UserVariable(name, value);
                } catch (final Exception ex) {
                    logger.error("Error parsing the XML " + textValue + " for UserVar " + name, ex);
                    continue;
                }
            } else if (dataType.intValue() == 2 ||
                    dataType.intValue() == 3) {
                final DefaultNumberValueType numberValue = paramInfoType.getDefaultNumberValue();

                try {
                    final String value = parseUserVariable(factory, numberValue.toString());
                    // A null result from parseUserVariable, or text that is not a number, throws
                    // here and is handled by the catch below, so the variable is skipped.
                    final Double numVal = Double.valueOf(value);
                    userVariable = new UserVariable(name, numVal);
                } catch (final Exception ex) {
                    logger.error("Error parsing the XML " + numberValue + " for UserVar " + name, ex);
                    continue;
                }
            } else {
                // The error message carries the already prefixed, lower-cased name.
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_USER_VAR_TYPE, new Serializable[]{dataType.toString(), name, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            if (userVariable != null) {
                globalEvalContext.addUserVariable(userVariable);
            }
        }

        //Finalize the JEP Pool
        globalEvalContext.createJepPool();

        return flowchart;
    }

    /**
     * Function that strips away the <item> elements from a user variable string.
     *
     * @param factory DocumentBuilderFactory object to parse and create Document object out of the input xml
     * @param xml     String to be parsed
     * @return Actual value of the user variable, without the <item> elements.
     * @throws Exception
     */
    private static String parseUserVariable(final DocumentBuilderFactory factory,
                                            final String xml)
            throws Exception {
        // Reparses the XML text of one XmlBeans value; the text is turned into bytes with the
        // platform default charset.
        final InputStream in = new ByteArrayInputStream(xml.getBytes());
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // Uses the factory with DTDs disallowed, so a value containing a DOCTYPE fails here and
        // its variable is skipped by the caller.
        final Element doc = builder.parse(in).getDocumentElement();
        final NodeList childNodes = doc.getChildNodes();
        final int childSize = childNodes.getLength();

        // An element with no children yields null, which makes a numeric variable fail in
        // Double.valueOf and a text variable hold null.
        if (childSize == 0) {
            return null;
        } else if (childSize == 1) {
            // A single child, usually a text node, gives that node's text directly; for
            // "<v>abc</v>" that is "abc".
            return childNodes.item(0).getTextContent();
        } else {
            // With several children, as when whitespace surrounds an element, the text of the
            // first element child whose name starts with "item" is returned; null if there is
            // none.
            for (int idx = 0; idx < childSize; idx++) {
                final Node child = childNodes.item(idx);
                if (child instanceof Element) {
                    if (child.getNodeName().startsWith("item")) {
                        return ((Element) child).getTextContent();
                    }
                }
            }
        }


        return null;
    }


    /**
     * Assign the custom macros in the deployment cache to the flowchart.
     *
     * @param deploymentCache
     * @param globalEvalContext
     */
    private static void assignCustomMacros(final DeploymentCache deploymentCache, final IGlobalEvalContext globalEvalContext, final long icid) {
        // A null macro list leaves the context without custom macros; the icid parameter is not
        // used in this method.
        final List<DepCustomMacro> customMacros = deploymentCache.getCustomMacroList();

        if (customMacros != null) {
            for (final DepCustomMacro customMacro : customMacros) {
                String nameWithParamNames = customMacro.getName();
                final String expression = customMacro.getExpression();
                String name = null;
                String[] paramNames = new String[0];
                // Example: "score(a, b)" gives name "score" and parameters ["a","b"]. The first
                // '(' and the first ')' are used, so everything after the first ')' is ignored.
                final int paramNameStart = nameWithParamNames.indexOf('(');
                final int paramNameEnd = nameWithParamNames.indexOf(')');
                // If either parenthesis is missing, the whole string is the macro name and the
                // parameter array stays empty.
                if (paramNameStart == -1 || paramNameEnd == -1) {
                    name = nameWithParamNames;
                } else {
                    name = nameWithParamNames.substring(0, paramNameStart);
                    final String paramNamesWithCommas = nameWithParamNames.substring(paramNameStart + 1, paramNameEnd);
                    // "f()" splits "" into one empty parameter name, not an empty array.
                    paramNames = paramNamesWithCommas.split(",");
                    for (int i = 0; i < paramNames.length; i++) {
                        paramNames[i] = paramNames[i].trim();
                    }
                }

                // The expression is passed through as stored in the deployment cache; it is not
                // parsed here.
                final CustomMacro interactCustomMacro = new CustomMacro(name, paramNames, expression);
                globalEvalContext.addCustomMacro(interactCustomMacro);
            }
        }
    }

    /**
     * Assign the Real-Time Attributes objects in the deployment cache to the flowchart for validation use.
     *
     * @param deploymentCache
     * @param globalEvalContext
     */
    private static void assignRTAttributes(final DeploymentCache deploymentCache, final IGlobalEvalContext globalEvalContext) {

        // Validation-only caches carry their own attribute list, which is turned into a map here;
        // any other cache uses the shared map from DeploymentCacheManager.
        if (deploymentCache instanceof DeploymentCacheValidationOnly) {
            final List<DepRealTimeAttribute> rtAttributes = ((DeploymentCacheValidationOnly) deploymentCache).getRTAttributes();
            globalEvalContext.setRtAttributes(createRealTimeAttributes(rtAttributes));
        } else {
            globalEvalContext.setRtAttributes(DeploymentCacheManager.getInstance().getRtAttributeMap());
        }
    }

    private static Map<String, RealTimeAttribute> createRealTimeAttributes(
            final List<DepRealTimeAttribute> rtAttributes) {
        // A case-insensitive TreeMap, so lookups match attribute names in any case; keys are also
        // stored lower-cased.
        final Map<String, RealTimeAttribute> rtAttributeMap = new TreeMap<String, RealTimeAttribute>(String.CASE_INSENSITIVE_ORDER);

        // A null or empty list yields an empty map rather than null.
        if (null != rtAttributes && !rtAttributes.isEmpty()) {
            RealTimeAttribute rta;
            final Iterator<DepRealTimeAttribute> rtaIter = rtAttributes.iterator();
            while (rtaIter.hasNext()) {
                final DepRealTimeAttribute drta = rtaIter.next();
                rta = new RealTimeAttribute(drta.getAttributeId(),
                        drta.getAttributeName(),
                        drta.getDataType(),
                        drta.getDefaultValueString(),
                        drta.getDefaultValueNumeric(),
                        drta.getDefaultValueDate());
                // Names differing only in case share one key, and the later attribute in the list
                // replaces the earlier one.
                rtAttributeMap.put(rta.getAttributeName().toLowerCase(), rta);
            }
        }

        return rtAttributeMap;
    }

    private static IRuntimeDBAccess createRuntimeDBAccess(final DeploymentCache deploymentCache,
                                                          final long icid, final String audienceLevel, final FlowchartRuntimeDBAccess flowchartDBAccess)
            throws ConfigurationException {
        final IRuntimeDBAccess runtimeDBAccess;

        // When the deployment has a table mapping for this audience level, a cached access object
        // built from it serves runtime queries; otherwise the flowchart's own mapping is used.
        final TableMappingInfo tableMappingInfo = deploymentCache.getTableMappingInfo(audienceLevel);
        if (tableMappingInfo == null) {
            runtimeDBAccess = flowchartDBAccess;
        } else {
            runtimeDBAccess = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(tableMappingInfo, getDataSourceConfig(deploymentCache));
        }
        return runtimeDBAccess;
    }

    private static FlowchartRuntimeDBAccess createFlowchartDBAccess(final Flowchart flowchart,
                                                                    final TableManagerType tableManager, final AudienceId audienceLevelDefinition,
                                                                    final DeploymentCache deploymentCache)
            throws FlowchartValidationException, ConfigurationException {
        // Populate tables and columns related data for SQL generation
        final Map<String, TableInfo> tableMapping = new HashMap<String, TableInfo>();
        // tableMapping is keyed by lower-case logical name for SQL generation, while
        // tableIdToInfoMap is keyed by the XML table ID so that join relations can find their
        // dimension table.
        final Map<String, TableInfo> tableIdToInfoMap = new HashMap<String, TableInfo>();
        final DataSourceConfig dataSourceConfig = getDataSourceConfig(deploymentCache);

        final Map<String, List<TableRelationType>> joinRelationsMap = new HashMap<String, List<TableRelationType>>();

        final UserTablesType userTablesType = tableManager.getTables().getTableManager().getUserTables();
        // One counter runs through record, fact and general tables, so each table gets a distinct
        // alias suffix across all three groups.
        int tableIndex = 0;

        // Populate record tables
        for (final RecordTableType recordTable : userTablesType.getRecordTables().getRecordTableArray()) {
            final TableType tableType = recordTable.getRelationsTable().getTable();
            // Record tables are built with the audience definition, which makes them BaseTableInfo
            // objects or null when they belong to another audience level.
            final TableInfo tableInfo = createTableInfo(flowchart, tableType, dataSourceConfig.getAliasPrefix(), tableIndex++, audienceLevelDefinition, dataSourceConfig.getSchemaName());
            // Tables of other audience levels are left out, and so are their join relations.
            if (tableInfo != null) {
                tableMapping.put(tableInfo.getLogicalName(), tableInfo);
                tableIdToInfoMap.put(tableType.getTableID(), tableInfo);
                // Relations are only collected here; they are resolved after all tables exist,
                // because a relation can name a table defined later in the XML.
                for (final TableRelationType tableRelation : recordTable.getRelationsTable().getTableRelations().getTableRelationArray()) {
                    List<TableRelationType> tableRelationList = joinRelationsMap.get(tableInfo.getLogicalName());
                    if (tableRelationList == null) {
                        tableRelationList = new LinkedList<TableRelationType>();
                        joinRelationsMap.put(tableInfo.getLogicalName(), tableRelationList);
                    }
                    tableRelationList.add(tableRelation);
                }
            }
        }

        // Holds the flags strings of fact and general tables by logical name; getJoinType reads
        // the join kind from them.
        final Map<String, String> tableNameToJoinTypeString = new HashMap<String, String>();
        // Populate fact tables
        for (final FactTableType factTableType : userTablesType.getFactTables().getFactTableArray()) {
            final TableType tableType = factTableType.getRelationsTable().getTable();
            // Passing a null audience definition makes createTableInfo return a DimensionTableInfo
            // for fact and general tables.
            final TableInfo tableInfo = createTableInfo(flowchart, tableType, dataSourceConfig.getAliasPrefix(), tableIndex++, null, dataSourceConfig.getSchemaName());
            tableNameToJoinTypeString.put(tableInfo.getLogicalName(), tableType.getFlags());
            if (tableInfo != null) {
                tableMapping.put(tableInfo.getLogicalName(), tableInfo);
                tableIdToInfoMap.put(tableType.getTableID(), tableInfo);
                for (final TableRelationType tableRelation : factTableType.getRelationsTable().getTableRelations().getTableRelationArray()) {
                    List<TableRelationType> tableRelationList = joinRelationsMap.get(tableInfo.getLogicalName());
                    if (tableRelationList == null) {
                        tableRelationList = new LinkedList<TableRelationType>();
                        joinRelationsMap.put(tableInfo.getLogicalName(), tableRelationList);
                    }
                    tableRelationList.add(tableRelation);
                }
            }
        }

        // Populate general tables
        for (final GeneralTableType generalTableType : userTablesType.getGeneralTables().getGeneralTableArray()) {
            // General tables contribute no relations of their own; they can only be joined to from
            // record or fact tables.
            final TableType tableType = generalTableType.getTable();
            final TableInfo tableInfo = createTableInfo(flowchart, tableType, dataSourceConfig.getAliasPrefix(), tableIndex++, null, dataSourceConfig.getSchemaName());
            if (tableInfo != null) {
                tableNameToJoinTypeString.put(tableInfo.getLogicalName(), tableType.getFlags());
                tableMapping.put(tableInfo.getLogicalName(), tableInfo);
                tableIdToInfoMap.put(tableType.getTableID(), tableInfo);
            }
        }

        // Runs once every table is known, so each relation's dimension table ID can be resolved
        // regardless of declaration order.
        for (final Map.Entry<String, List<TableRelationType>> entry : joinRelationsMap.entrySet()) {
            final TableInfo baseTableInfo = tableMapping.get(entry.getKey());
            for (final TableRelationType tableRelation : entry.getValue()) {
                // The dimension table is found by XML table ID, not by name.
                final TableInfo joinTableInfo = tableIdToInfoMap.get(tableRelation.getDimTableID());
                addJoinTableInfo(flowchart, baseTableInfo, joinTableInfo, tableRelation, tableNameToJoinTypeString);
            }
        }

        if (logger.isTraceEnabled()) {
            // Builds the dump only when trace logging is on, since it walks every table.
            final StringBuffer sb = new StringBuffer();
            for (final Map.Entry<String, TableInfo> entry : tableMapping.entrySet()) {
                sb.append("  ").append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
            }
            logger.trace("TableMapping:\n" + sb.toString());
        }

        // The returned object owns the logical-name map; tableIdToInfoMap and the relation lists
        // are not kept.
        return new FlowchartRuntimeDBAccess(tableMapping, dataSourceConfig);
    }

    private static void addJoinTableInfo(final Flowchart flowchart, final TableInfo baseTableInfo,
                                         final TableInfo joinTableInfo, final TableRelationType joinRelation, final Map<String, String> tableNameToJoinTypeString)
            throws FlowchartValidationException {
        final String dimTableID = joinRelation.getDimTableID();
        // A LinkedHashMap keeps the key-column pairs in XML order, so the generated join
        // conditions list columns in that order.
        final Map<String, String> fieldIdToJoinTableFieldIdMap = new LinkedHashMap<String, String>();
        for (final DimBaseFieldNameType dimBaseFieldName : joinRelation.getDimBaseFieldNames().getDimBaseFieldNameArray()) {
            final String dimFieldName = dimBaseFieldName.getDimFieldName();
            // Either half of a key pair being blank rejects the flowchart, naming the dimension
            // table ID and the base table.
            if (StringUtil.isBlank(dimFieldName)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_DIM_FIELD_NAME, new Serializable[]{dimTableID, baseTableInfo.getLogicalName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            final String baseFieldName = dimBaseFieldName.getBaseFieldName();
            if (StringUtil.isBlank(baseFieldName)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_BASE_FIELD_NAME, new Serializable[]{dimTableID, baseTableInfo.getLogicalName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            // Maps dimension-side column to base-side column; a repeated dimension column keeps
            // only its last base column.
            fieldIdToJoinTableFieldIdMap.put(dimFieldName, baseFieldName);
        }
        // The join type comes from the dimension table's flags. It is looked up by logical name
        // among the fact and general tables.
        final String joinTypeString = tableNameToJoinTypeString.get(joinTableInfo.getLogicalName());
        // The join kind comes from the dimension table's flags, looked up by its logical name.
        final int joinType = getJoinType(joinTypeString);

        // Two JoinInfo objects share one column map: one is stored on the dimension table under
        // the base table's name, the other on the base table under the dimension's name.
        final JoinInfo dimensionTableJoinInfo = new JoinInfo(baseTableInfo.getLogicalName(), joinType,
                fieldIdToJoinTableFieldIdMap);

        final JoinInfo baseTableJoinInfo = new JoinInfo(joinTableInfo.getLogicalName(), joinType,
                fieldIdToJoinTableFieldIdMap);

        ((DimensionTableInfo) joinTableInfo).addParentTableMap(baseTableInfo.getLogicalName(), dimensionTableJoinInfo);

        // Registers the join on the base side so that queries on the base table can reach the
        // dimension table.
        baseTableInfo.addDimensionJoinTableMap(joinTableInfo.getLogicalName(), baseTableJoinInfo);
    }

    private static TableInfo createTableInfo(final Flowchart flowchart, final TableType tableType,
                                             final String aliasPrefix, final int tableIndex, final AudienceId audienceLevelDefinition,
                                             String schemaName)
            throws FlowchartValidationException {
        final String tableID = tableType.getTableID();
        // Logical names are lower-cased, so "Customer" and "CUSTOMER" collide in the table maps
        // and later lookups must use lower case.
        final String logicalTableName = tableType.getTableName().toLowerCase();
        if (StringUtil.isBlank(logicalTableName)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_TABLE_NAME_NOT_DEFINED, new Serializable[]{tableID, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }
        // The internal name may be schema-qualified, as in "dbo.Customer".
        String physicalTableName = tableType.getInternalName();
        if (StringUtil.isBlank(physicalTableName)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INTERNAL_TABLE_NAME_NOT_DEFINED, new Serializable[]{tableID, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }
        // For "dbo.Customer" the table becomes "Customer", and "dbo" becomes the schema only when
        // the data source configures none; a configured schema wins.
        int index = physicalTableName.indexOf('.');
        if (index >= 0) {
            if (schemaName == null || schemaName.trim().length() == 0) {
                schemaName = physicalTableName.substring(0, index);
            }
            physicalTableName = physicalTableName.substring(index + 1);
        }
        // The alias is the prefix plus the running index, so with a prefix "T" the third table
        // (index 2) is aliased "T2".
        final String aliasName = aliasPrefix + tableIndex;
        final Map<String, ColumnInfo> columnInfoMap = new HashMap<String, ColumnInfo>();
        // Columns are keyed by lower-case logical name; a field with a blank selection index is
        // skipped rather than rejected.
        for (final FieldInfoType fieldInfo : tableType.getDBBaseTable().getFieldInfoList().getFieldInfoArray()) {
            final String fieldID = fieldInfo.getSelIndex();
            if (StringUtil.isBlank(fieldID)) {
                continue;
            }
            // Drops the first character and parses the rest, so "F12" gives column order 12; a
            // non-numeric remainder throws NumberFormatException.
            final int order = Integer.parseInt(fieldID.substring(1)); // skip the one-character prefix
            final String logicalColumnName = fieldInfo.getFieldName().toLowerCase();
            if (StringUtil.isBlank(logicalColumnName)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_FIELD_NAME_NOT_DEFINED, new Serializable[]{fieldID, tableID, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            final String physicalColumnName = fieldInfo.getInternalFieldName();
            if (StringUtil.isBlank(physicalColumnName)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INTERNAL_FIELD_NAME_NOT_DEFINED, new Serializable[]{fieldID, tableID, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            // Throws for field types that getColumnType does not map, which stops the whole
            // flowchart.
            final int columnType = getColumnType(flowchart, fieldInfo);
            final ColumnInfo columnInfo = new ColumnInfo(logicalColumnName, physicalColumnName, columnType,
                    order);
            columnInfoMap.put(logicalColumnName, columnInfo);
        }

        // Without an audience definition the table is treated as a dimension table, with no key
        // mapping and no audience check.
        if (audienceLevelDefinition == null) {
            final DimensionTableInfo tableInfo = new DimensionTableInfo(logicalTableName, physicalTableName, schemaName, columnInfoMap, aliasName);
            return tableInfo;
        }

        final Map<String, String> audienceIdToFieldIdMap = new HashMap<String, String>();
        // Base table
        String[] keyFieldNames = null;
        final String baseKeyName = tableType.getBaseKeyName();
        // Comparison ignores case; only record tables whose base key names this flowchart's
        // audience level become base tables.
        if (!baseKeyName.equalsIgnoreCase(audienceLevelDefinition.getAudienceLevel())) {
            // This table is associated with a different audience level
            return null;
        }
        // Uses the first key whose name matches the base key name; its field names are taken in
        // XML order.
        for (final KeyType keyType : tableType.getKeyList().getKeyArray()) {
            if (baseKeyName.equalsIgnoreCase(keyType.getKeyName())) {
                keyFieldNames = new String[keyType.getKeyFieldNameArray().length];
                index = 0;
                for (final String keyField : keyType.getKeyFieldNameArray()) {
                    if (StringUtil.isBlank(keyField)) {
                        throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_KEY_FIELD_NAME, new Serializable[]{keyType.getKeyName(), logicalTableName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                    }
                    keyFieldNames[index++] = keyField;
                }
                break;
            }
        }
        // Rejected both when no key matches the base key name and when the key's field count
        // differs from the audience level's component count.
        if (keyFieldNames == null) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_UNDEFINED_KEY_FIELD_MAPPING, new Serializable[]{logicalTableName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }
        if (keyFieldNames.length != audienceLevelDefinition.getComponentNames().size()) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_UNDEFINED_KEY_FIELD_MAPPING, new Serializable[]{logicalTableName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }

        index = 0;
        // Pairs components and key fields by position. With components [CustomerID, HouseholdID]
        // and key fields [CUST_ID, HH_ID], this gives customerid→cust_id and householdid→hh_id.
        for (final String audienceId : audienceLevelDefinition.getComponentNames()) {
            audienceIdToFieldIdMap.put(audienceId.toLowerCase(), keyFieldNames[index++].toLowerCase());
        }

        // The alias is passed to the constructor and also set again through setAliasName.
        final BaseTableInfo tableInfo = new BaseTableInfo(logicalTableName, physicalTableName, schemaName, columnInfoMap, aliasName);
        tableInfo.setAliasName(aliasName);
        for (final Map.Entry<String, String> entry : audienceIdToFieldIdMap.entrySet()) {
            tableInfo.addAudienceIDToLogicalFieldMap(entry.getKey(), entry.getValue());
        }

        return tableInfo;
    }

    /**
     * Returns 2 when the flags contain INNERJOIN, otherwise 3 when they contain OUTERJOIN,
     * otherwise 1; INNERJOIN is checked first, so it wins if both are present.
     */
    private static int getJoinType(final String joinTypeString) {
        // The pipe is escaped because split takes a regex, so "INNERJOIN|INDEXED" splits into
        // ["INNERJOIN","INDEXED"].
        final List<String> types = Arrays.asList(joinTypeString.split("\\" + FLOWCHART_DELIMITER));
        if (types.contains(INNER_JOIN_KEYWORD)) {
            return 2;
        } else if (types.contains(OUTER_JOIN_KEYWORD)) {
            return 3;
        } else {
            return 1;
        }
    }

    private static int getColumnType(final Flowchart flowchart, final FieldInfoType fieldInfo) throws FlowchartValidationException {
        final FieldInfoType.FieldType.Enum fieldType = fieldInfo.getFieldType();
        final int columnType;
        // The date flag takes priority over the field type: any field flagged as a date maps to 3,
        // whatever its type.
        if (fieldInfo.getIsdate().intValue() == 1) {
            columnType = 3;
        } else {
            // Field types 3–7, 9 and 10 map to 2, types 1 and 8 map to 1, and any other type
            // rejects the flowchart.
            switch (fieldType.intValue()) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                    columnType = 2;
                    break;
                case 1:
                case 8:
                    columnType = 1;
                    break;
                default:
                    throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_FIELD_TYPE, new Serializable[]{fieldType.toString(), fieldInfo.getFieldName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }

        }
        return columnType;
    }

    /**
     * Fills in what every box type shares: ID, a required name, description, input cells (only
     * when items are passed) and output cells. It also records each output cell's name and code in
     * the global context.
     */
    private static void setupCommonProcessBox(final Flowchart flowchart, final AbstractProcessBox processBox, final ProcessType process, final ItemType[] inputItems)
            throws FlowchartValidationException {
        final long id = process.getID();
        processBox.setId(id);
        final String name = process.getName();
        if (StringUtil.isBlank(name)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_PROCESS_BOX_NAME, new Serializable[]{id, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }

        processBox.setName(name);
        processBox.setDescription(process.getNote());

        // A null array leaves any input cells the caller already set untouched; the select and
        // populate-segment builders rely on this by setting inputs before calling.
        if (inputItems != null) {
            // Input cells keep XML order in a LinkedHashSet, which the sample box relies on when
            // assigning output cells per input.
            final Set<String> inputCells = new LinkedHashSet<String>();
            for (final ItemType inputItem : inputItems) {
                final long cellID = inputItem.getSCellInfo().getICellID();
                inputCells.add(String.valueOf(cellID));
            }
            processBox.setInputCellIds(inputCells);
        }

        final OutputInfoType outputInfoType = process.getOutputInfo();
        final Set<String> outputCells = new HashSet<String>();
        for (final ItemType outputItem : outputInfoType.getItemArray()) {
            final OutputInfoType outputCellType = outputItem.getOutputInfo();
            final long outputID = outputCellType.getIOutputID();
            final String cellName = outputCellType.getRwName();
            final String cellCode = outputCellType.getRwCellCode();
            outputCells.add(String.valueOf(outputID));
            // Cell ID, name and code are shared through the global context, so any box can resolve
            // an output cell by ID.
            flowchart.getGlobalEvalContext().addCellInfo(String.valueOf(outputID), cellName, cellCode);
        }
        processBox.setOutputCellIds(outputCells);
    }

    /**
     * Builds the box's local derived fields in XML order; a blank name, blank expression or
     * unknown data type rejects the whole flowchart.
     */
    private static Collection<DerivedField> createDerivedFields(final Flowchart flowchart, final long processBoxID, final String processBoxName, final DerivedVariablesType derivedVariablesType)
            throws FlowchartValidationException {
        final ADerivedVariableInfoType aDerivedVariableInfoType = derivedVariablesType.getDerivedVariableInfo().getADerivedVariableInfo();

        final List<DerivedField> derivedVariables = new LinkedList<DerivedField>();
        for (final ItemType item : aDerivedVariableInfoType.getItemArray()) {
            final SDerivedVariableInfoType sDerivedVariableInfoType = item.getSDerivedVariableInfo();
            final String name = sDerivedVariableInfoType.getRwName();
            if (StringUtil.isBlank(name)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_DERIVED_FIELD_NAME, new Serializable[]{processBoxID, processBoxName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }

            final String expression = sDerivedVariableInfoType.getRwExpression();
            if (StringUtil.isBlank(expression)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_DERIVED_FIELD_EXPRESSION, new Serializable[]{processBoxID, processBoxName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }

            // Only a flag value of 1 marks the field persistent.
            final boolean isPersistent = sDerivedVariableInfoType.getBIsPersistent().intValue() == 1;

            final int dataType = sDerivedVariableInfoType.getRwDataType().intValue();

            // Data type 1 gives type 3 when the meta type is non-zero and type 1 otherwise; data
            // type 2 gives type 2.
            final int type;
            if (dataType == 1) {
                if (sDerivedVariableInfoType.getIMetaType() != 0) {
                    type = 3;
                } else {
                    type = 1;
                }
            } else if (dataType == 2) {
                type = 2;
            } else {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_DERIVED_FIELD_TYPE, new Serializable[]{dataType, processBoxID, processBoxName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }


            // Names are lower-cased so that lookups such as the snapshot export's getDerivedField
            // must use lower case.
            final DerivedField derivedField = new DerivedField(name.toLowerCase(), expression, isPersistent);
            derivedField.setType(type);

            derivedVariables.add(derivedField);
        }

        return derivedVariables;
    }

    /**
     * Returns output cell IDs indexed by each item's order, which must run 0 to n-1; an order
     * outside that range throws ArrayIndexOutOfBoundsException, and a gap leaves a null slot.
     */
    private static String[] getOutputCells(final ProcessType process) {
        final OutputInfoType outputInfoType = process.getOutputInfo();
        final String[] outputCells = new String[outputInfoType.sizeOfItemArray()];
        for (final ItemType outputItem : outputInfoType.getItemArray()) {
            final long outputID = outputItem.getOutputInfo().getIOutputID();
            outputCells[outputItem.getOrder()] = String.valueOf(outputID);
        }
        return outputCells;
    }

    /**
     * Returns the lower-cased names of the tables a box may query, in XML order.
     */
    private static List<String> getAvailableTables(final Flowchart flowchart, final long processBoxID, final String processBoxName, final ATablesType aTablesType)
            throws FlowchartValidationException {
        final List<String> availableTables = new LinkedList<String>();
        for (final ItemType item : aTablesType.getItemArray()) {
            // Lower-casing comes before the blank check, so the check applies to the lower-cased
            // name.
            final String tableName = item.getSTableInfo().getRwName().toLowerCase();
            if (StringUtil.isBlank(tableName)) {
                final long tableID = item.getSTableInfo().getITableID();
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_AVAILABLE_TABLE_NAME, new Serializable[]{tableID, processBoxID, processBoxName, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }
            availableTables.add(tableName);
        }

        return availableTables;
    }

    /**
     * Decision boxes read inputs from the segment configuration and add one branch per output
     * configuration, matched to output cells by order.
     */
    private static DecisionProcessBox createDecisionProcessBox(final Flowchart flowchart, final ProcessType process)
            throws FlowchartValidationException {
        final DecisionProcessBox processBox = new DecisionProcessBox();

        final SegmentConfigType segmentConfigType = process.getSegmentConfig();

        final ItemType[] inputItems = segmentConfigType.getListSelectedSourceCellInfo().getACells().getItemArray();
        setupCommonProcessBox(flowchart, processBox, process, inputItems);

        // Only a flag value of 1 makes the branches mutually exclusive.
        processBox.setMutuallyExclusiveBranches(segmentConfigType.getBExclusive().intValue() == 1);

        // Add local derived variables
        processBox.getLocalEvalContext().addDerivedFields(createDerivedFields(flowchart, process.getID(), process.getName(), process.getDerivedVariables()));


        final String[] outputCells = getOutputCells(process);
        // Each output configuration's order indexes the array from getOutputCells, so both lists
        // must use the same ordering.
        for (final ItemType item : segmentConfigType.getListOutputConfig().getAOutputConfig().getItemArray()) {
            final int order = item.getOrder();
            final SPSegmentOutputConfigType spSegmentOutputConfigType = item.getSPSegmentOutputConfig();
            final String cellName = outputCells[order];
            // A select-all branch has no condition and no table list; other branches carry the
            // query predicate and the tables it may use.
            if (1 == spSegmentOutputConfigType.getBSelectAllRecords().intValue()) {
                processBox.addBranchCondition(cellName, null, null);
            } else {
                final String condition = spSegmentOutputConfigType.getRwQueryPredicate();
                final List<String> availableTables = getAvailableTables(flowchart, process.getID(), process.getName(), spSegmentOutputConfigType.getListSelectedTable().getATables());
                processBox.addBranchCondition(cellName, condition, availableTables);
            }
        }
        return processBox;
    }

    /**
     * Interaction boxes have no input cells of their own, which is what lets the main builder pick
     * one as the root.
     */
    private static InteractionProcessBox createInteractionProcessBox(final Flowchart flowchart, final ProcessType process, final IGlobalEvalContext globalEvalContext)
            throws FlowchartValidationException {
        final InteractionProcessBox processBox = new InteractionProcessBox();
        setupCommonProcessBox(flowchart, processBox, process, null);

        final InteractionConfigType interactionConfigType = process.getInteractionConfig();
        final List<String> availableTables = getAvailableTables(flowchart, process.getID(), process.getName(), interactionConfigType.getASelectedTableInfo().getATables());

        // Set up interaction table
        if (availableTables == null || availableTables.size() == 0 || availableTables.size() > 1) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_ONE_MAPPED_TABLE_REQUIRED_FOR_INTERACTION, new Serializable[]{processBox.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }
        // The name is recorded in the global context before the table is checked, so it is set
        // even when the checks below throw.
        globalEvalContext.setInteractionTableName(availableTables.get(0));
        // Looks the table up through the runtime access set earlier in createFlowchart, which may
        // be the cached deployment mapping rather than this flowchart's own tables.
        final TableInfo tableInfo = globalEvalContext.getRuntimeDBAccess().getMappedTable(availableTables.get(0));
        if (tableInfo == null) {
            throw new FlowchartValidationException(InteractErrorCode.PROFILE_TABLE_MISSING, new Serializable[]{availableTables.get(0), flowchart.getFlowchartName()});
        } else if (!(tableInfo instanceof BaseTableInfo)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_MAPPED_TABLE, new Serializable[]{availableTables.get(0), process.getID(), process.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }

        processBox.setSelectAllRecords(interactionConfigType.getBSelectAllRecords().intValue() == 1);
        processBox.setMaxNumberOfRecords(interactionConfigType.getIMaxSize());
        // The box gets the key set of the table's column map, that is, the lower-case logical
        // column names.
        processBox.setColumnsInInteractionTable(tableInfo.getColumnInfoMap().keySet());

        processBox.setAudienceIDToLogicalNameMap(((BaseTableInfo) tableInfo).getAudienceIDToLogicalFieldMap());

        return processBox;
    }

    /**
     * Sets the input cell before the shared setup, which passes null inputs and so keeps it.
     */
    private static SelectProcessBox createSelectProcessBox(final Flowchart flowchart, final ProcessType process)
            throws FlowchartValidationException {
        final SelectProcessBox processBox = new SelectProcessBox();
        final SelectConfigType selectConfigType = process.getSelectConfig();

        final SelectedSourceCellInfoType selectedSourceCellInfoType = selectConfigType.getSelectedSourceCellInfo();
        final long cellID = selectedSourceCellInfoType.getICellID();
        // A non-positive cell ID leaves no input cells; such a select box cannot be a connection
        // target, since connections require input cells on the target.
        if (cellID > 0) {// input cell might be missing in the root-select case
            final Set<String> inputCells = new HashSet<String>();
            inputCells.add(String.valueOf(cellID));
            processBox.setInputCellIds(inputCells);
        }

        setupCommonProcessBox(flowchart, processBox, process, null);

        processBox.setSelectAllIds(selectConfigType.getBSelectAllRecords().intValue() == 1);
        processBox.setSelectExpression(selectConfigType.getQueryInfoQuery());
        // Tables come from the select configuration; derived fields are added after the shared
        // setup so the box already has its ID and name.
        processBox.addAvailableTables(getAvailableTables(flowchart, process.getID(), process.getName(), selectConfigType.getASelectedTableInfo().getATables()));

        // Add local derived variables
        processBox.getLocalEvalContext().addDerivedFields(createDerivedFields(flowchart, process.getID(), process.getName(), process.getDerivedVariables()));

        return processBox;
    }

    /**
     * Each segment entry adds its cell ID as both an input cell and the key of an output segment,
     * so input and output are keyed by the same cell.
     */
    private static PopSegProcessBox createPopSegProcessBox(final Flowchart flowchart, final ProcessType process)
            throws FlowchartValidationException {
        final PopSegProcessBox processBox = new PopSegProcessBox();
        final PopulateSegConfigType populateSegConfigType = process.getPopulateSegConfig();

        for (final ItemType item : populateSegConfigType.getListSelectedSegmentInfo().getASegInfo().getItemArray()) {
            final SPSegmentSpecificInfoType spSegmentSpecificInfoType = item.getSPSegmentSpecificInfo();
            final CellInfoType cellInfoType = spSegmentSpecificInfoType.getCellInfo();
            final SegmentInfoType segmentInfoType = spSegmentSpecificInfoType.getSegmentInfo();
            final String cellName = String.valueOf(cellInfoType.getICellID());
            final String segmentName = segmentInfoType.getSName();
            if (StringUtil.isBlank(segmentName)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_SEGMENT_NAME, new Serializable[]{item.getOrder(), process.getID(), process.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }

            // The segment keeps the XML segment ID and the name, which must not be blank.
            final Segment segment = new Segment(segmentInfoType.getISegmentID(), segmentName);
            processBox.addInputCellId(cellName);
            processBox.addOutputSegment(cellName, segment);
        }

        // Runs after the loop and passes null inputs, so the input cells added above are kept.
        setupCommonProcessBox(flowchart, processBox, process, null);
        return processBox;
    }

    /**
     * Snapshot boxes export fields from their input cells to a named output table. Their available
     * tables are all mapped base tables except that output table.
     */
    private static SnapshotProcessBox createSnapshotProcessBox(final Flowchart flowchart, final ProcessType process, final IGlobalEvalContext globalEvalContext)
            throws FlowchartValidationException {
        final SnapshotProcessBox processBox = new SnapshotProcessBox();

        final SnapshotConfigType snapshotConfigType = process.getSnapshotConfig();
        final ItemType[] inputItems = snapshotConfigType.getListSelectedSourceCellInfo().getACells().getItemArray();
        setupCommonProcessBox(flowchart, processBox, process, inputItems);

        // Add local derived variables
        processBox.getLocalEvalContext().addDerivedFields(createDerivedFields(flowchart, process.getID(), processBox.getName(), process.getDerivedVariables()));


        final String outputTableName = snapshotConfigType.getSelectedTableInfo().getRwName();
        if (StringUtil.isBlank(outputTableName)) {
            throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_OUTPUT_TABLE_NAME, new Serializable[]{process.getID(), process.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }
        processBox.setOutputTableName(outputTableName);
        // The output table name is also recorded globally, so the global context knows every table
        // a snapshot box writes to.
        globalEvalContext.addOutputTableName(outputTableName);

        final IRuntimeDBAccess runtimeDBAccess = globalEvalContext.getRuntimeDBAccess();
        // Copies the mapped names into a LinkedList so that entries can be removed without
        // changing the runtime access's own collection.
        final List<String> mappedTables = new LinkedList<String>(runtimeDBAccess.getMappedTableNames());
        // remove all the dimension table as well as the snapshot output table itself
        for (final Iterator<String> iterator = mappedTables.iterator(); iterator.hasNext(); ) {
            final String mappedTable = iterator.next();
            final TableInfo mappedTableInfo = runtimeDBAccess.getMappedTable(mappedTable);
            // A name with no TableInfo is not treated as a dimension table and stays available
            // unless it is the output table.
            final boolean isDimensionTable = (mappedTableInfo != null) && !mappedTableInfo.getIsBaseTable();
            // The output table is matched against mapped names ignoring case.
            final boolean isSnapshotOutputTable = mappedTable.toLowerCase().equals(
                    outputTableName.toLowerCase());
            if (isSnapshotOutputTable || isDimensionTable) {
                iterator.remove();
            }
        }
        processBox.addAvailableTables(mappedTables);

        // Each export pair maps a source expression or name to a lower-cased output column name.
        for (final ItemType item : snapshotConfigType.getFieldsToExport().getACellTableFields().getItemArray()) {
            final SCellTableFieldInfoType sCellTableFieldInfoType = item.getSCellTableFieldInfo();


            final String origExportFieldName =
                    sCellTableFieldInfoType.getCCellFieldInfo().getRwName();
            // A blank source name is stored as null, with only the target column name.
            if (StringUtil.isBlank(origExportFieldName)) {
                processBox.addExportField(null, sCellTableFieldInfoType.getCTableFieldInfo().getRwName().toLowerCase());
            } else {
                String exportFieldName = origExportFieldName.toLowerCase();
                final CCellFieldInfoType cCellFieldInfoType = sCellTableFieldInfoType.getCCellFieldInfo();
                // Derived export fields are replaced by their local expression, so the box exports
                // the computed value rather than the field name.
                if (cCellFieldInfoType.getBDerived().intValue() == 1) {
                    // Use the expression of the local derived field
                    exportFieldName =
                            processBox.getLocalEvalContext().getDerivedField(exportFieldName)
                                    .getExpr();
                    if (exportFieldName == null) {
                        throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_EXPORT_FIELD_NAME, new Serializable[]{origExportFieldName, process.getID(), process.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
                    }

                } else if (exportFieldName.startsWith(PDF_STARTING_KEYWORD.toLowerCase())) {
                    exportFieldName = exportFieldName.substring(PDF_STARTING_KEYWORD.length());
                } else if (cCellFieldInfoType.getIAdditional().intValue() == 6) {
                    exportFieldName = "uservar" + "." + exportFieldName;
                }
                processBox.addExportField(exportFieldName, sCellTableFieldInfoType.getCTableFieldInfo().getRwName().toLowerCase());
            }
        }

        int tableOperation;
        // The XML operation codes 1, 2 and 3 are shifted down to 0, 1 and 2; any other code
        // rejects the flowchart.
        switch (snapshotConfigType.getITableOperation().intValue()) {
            case 1:
                tableOperation = 0;
                break;
            case 2:
                tableOperation = 1;
                break;
            case 3:
                tableOperation = 2;
                break;
            default:
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_TABLE_OPERATION, new Serializable[]{snapshotConfigType.getITableOperation().intValue(), processBox.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }

        processBox.setTableOperation(tableOperation);
        return processBox;
    }

    /**
     * Sample boxes split each input cell into named samples by percentage. A sample flagged as
     * remaining receives 100 minus the sum of the other samples.
     */
    private static SampleProcessBox createSampleProcessBox(final Flowchart flowchart, final ProcessType process, final Locale userLocale)
            throws FlowchartValidationException {
        final SampleProcessBox processBox = new SampleProcessBox();

        final SampleConfigType sampleConfigType = process.getSampleConfig();
        final ItemType[] inputItems = sampleConfigType.getListSelectedSourceCellInfo().getACells().getItemArray();
        setupCommonProcessBox(flowchart, processBox, process, inputItems);

        // Add local derived variables
        processBox.getLocalEvalContext().addDerivedFields(createDerivedFields(flowchart, process.getID(), process.getName(), process.getDerivedVariables()));


        final String[] outputCells = getOutputCells(process);
        // Starts at 100; each explicit sample's percentage is subtracted below, and the remainder
        // goes to the remaining sample if there is one.
        float remainingPercentage = 100;
        String remainingSampleName = null;
        for (final ItemType item : sampleConfigType.getListSampleOutputSizeConfig().getASampleOutputSizeConfig().getItemArray()) {
            final String sampleName = item.getSampleOutputSizeConfig().getRwSampleName();
            if (StringUtil.isBlank(sampleName)) {
                throw new FlowchartValidationException(InteractErrorCode.FLOWCHART_XML_INVALID_SAMPLE_NAME, new Serializable[]{item.getOrder(), process.getID(), process.getName(), flowchart.getFlowchartId(), flowchart.getFlowchartName()});
            }

            // When several samples are flagged as remaining, the last one wins and earlier ones
            // receive no percentage.
            if (item.getSampleOutputSizeConfig().getBRemaining().intValue() == 1) {
                remainingSampleName = sampleName;
            } else {
                final String sampleSizeStr = item.getSampleOutputSizeConfig().getFSampleSizePercentage();
                final float percentage;
                try {
                    // The XML holds a fraction in the user's locale, which is scaled to a
                    // percentage: "0.25" in English, or "0,25" in German, gives 25.0.
                    percentage = NumberFormat.getNumberInstance(userLocale).parse(sampleSizeStr).floatValue() * 100f;
                } catch (final ParseException e) {
                    throw new FlowchartValidationException(InteractErrorCode.INVALID_DATE_FORMAT, new Serializable[]{sampleSizeStr}, e);
                }

                // Nothing checks that explicit percentages add up to 100 or less, so the remainder
                // can be zero or negative.
                remainingPercentage -= percentage;
                processBox.setSamplePercentage(sampleName, percentage);
            }
        }
        if (remainingSampleName != null) {
            processBox.setSamplePercentage(remainingSampleName, remainingPercentage);
        }

        // Output cells are handed out in blocks, one per input cell, each as long as the number of
        // samples. With two inputs and three samples, the first input gets outputs 0–2 and the
        // second gets outputs 3–5.
        int index = 0;
        for (final String inputCell : processBox.getInputCellIds()) {
            final List<String> outputCellSet = new LinkedList<String>();
            for (int i = 0; i < processBox.getSamplePercentages().size(); i++) {
                outputCellSet.add(outputCells[index]);
                index++;
            }
            processBox.addInputToOutputMap(inputCell, outputCellSet);
        }

        // Timeout and reset parameters
        processBox.setFirstResetDate(sampleConfigType.getIResetDate() * 1000L);
        // Seven reset days give 7 × 24 × 3600 × 1000 = 604,800,000 ms; the long literals keep the
        // product from overflowing int.
        processBox.setResetInterval(sampleConfigType.getIResetDays() * 24L * 3600L * 1000L);  // cast to long!
        processBox.setHashInput(sampleConfigType.getRwHashInput());
        // Every sample box uses the algorithm configured when the class was loaded.
        processBox.setHashAlgorithm(SAMPLE_HASH_ALGORITHM);

        return processBox;
    }

    /*******************************************************************
     * convenience methods                                             *
     *******************************************************************/

    /**
     * Validate the input XML file against the input XML schema.
     *
     * @param document A Flowchart definition object populated from the XMl file.
     * @return True if the XML conforms to the schema; false otherwise.
     */
    private static boolean validate(final FlowchartDefinitionDocument document) {

        /**
         * If the flowchart XML uses a different supported schema version from the current schema version,
         * then we will not perform any validation.
         */
        final String schemaVersion = document.getFlowchartDefinition().getSchemaVersion();
        // A missing schema version counts as invalid and is logged as an error.
        if(schemaVersion == null){
            logger.error("Missing required element <SchemaVersion>" );
            return false;
        }

        // Any version other than "7000" (case ignored) is accepted without validation, with a
        // warning.
        if(!CURRENT_SCHEMA_VERSION.equalsIgnoreCase(schemaVersion)){
            logger.warn("Flowchart XML uses different schema version ["+ schemaVersion +"] from the current schema version ["
                + CURRENT_SCHEMA_VERSION+"].  No schema validation will be performed.");
            return true;
        }

        // Create an XmlOptions instance and set the error listener.
        final XmlOptions validateOptions = new XmlOptions();
        // XmlBeans adds XmlError objects to this list while validating; they are logged one by one
        // only when validation fails.
        final ArrayList errorList = new ArrayList();
        validateOptions.setErrorListener(errorList);

        // Validate the XML.
        final boolean isValid = document.validate(validateOptions);
        if (!isValid) {
            for (final Object anErrorList : errorList) {
                final XmlError error = (XmlError) anErrorList;
                // Each logged error carries the line and column kept by the line-number parse
                // options, plus the XML text at the error position.
                final String errorMessage =
                        "\nLine: " + error.getLine() + "; Column: " + error.getColumn()
                                + "\nMessage: " + error.getMessage()
                                + "\nLocation of invalid XML: "
                                + error.getCursorLocation().xmlText() + "\n";
                logger.error(errorMessage);
            }
        }
        return isValid;
    }


    /**
     * Get the audience level definition from audience level name.
     *
     * @param icID               Interactive channel ID.
     * @param audienceLevelName  Name of the audience level.
     * @param deploymentCache    Interact deployment cache.
     * @return Definition of the corresponding audience level.
     */
    private static AudienceId getAudienceLevelDefinition(final long icID, final String audienceLevelName, final DeploymentCache deploymentCache) {

        // Returns null when the deployment cache lacks this level; the icID parameter is not used.
        final DepAudienceLevel audienceLevel = deploymentCache.getAudienceLevel(audienceLevelName);
        if (audienceLevel == null) {
            return null;
        }

        final AudienceId audienceLevelDefinition = new AudienceId(audienceLevelName);
        for (final DepAudienceField audienceField : audienceLevel.getAudienceFields()) {
            // Text fields get an empty-string component and all other types get 0, so each
            // component's value type follows the deployed field type.
            if ("text".equalsIgnoreCase(audienceField.getType())) {
                audienceLevelDefinition.addAudienceIdComponent(audienceField.getName(), "");
            } else {
                audienceLevelDefinition.addAudienceIdComponent(audienceField.getName(), 0);
            }
        }
        return audienceLevelDefinition;
    }


    /**
     * Reads the data source settings from the deployment cache as they are, with no default when
     * none are set.
     */
    private static DataSourceConfig getDataSourceConfig(final DeploymentCache deploymentCache) throws ConfigurationException {
        final DataSourceConfig dataSourceConfig = deploymentCache.getDataSourceConfig();
        return dataSourceConfig;
    }

    /**
     * Returns the name without the session-variable prefix, or null when it lacks the prefix. With
     * prefix "session.", "Session.Tier" gives "Tier", while "tier" gives null.
     */
    public static String getSessionVarName(final String origName) {
        if (origName.toLowerCase().startsWith(SESSIONVAR_PREFIX)) {
            return origName.substring(SESSIONVAR_PREFIX.length());
        }
        return null;
    }

    /**
     * Returns the deployed flowcharts for the audience level, narrowed to the names in the
     * UACIExecuteFlowchartByName parameter when it is set. Throws when the level has no
     * flowcharts.
     */
    public static List<Flowchart> getFlowcharts(final AdvisoryMessageUtil messages,
                                                final String sessionID, final DeploymentCache deploymentCache, final long icId, final String audienceLevel,
                                                final Map<String, Object> parameters)
            throws SystemException {
        final List<Flowchart> flowchartList = deploymentCache.getRuntimeFlowcharts(audienceLevel);
        if (flowchartList == null || flowchartList.isEmpty()) {
            throw new SystemException(InteractErrorCode.NO_AVAILABLE_FLOWCHART_FOR_THE_SPECIFIED_AUDIENCE_LEVEL);
        }

        if (logger.isDebugEnabled()) {
            final StringBuilder msg = new StringBuilder();
            msg.append("The following flowchart(s) may be executed: ");
            for (final Flowchart fc : flowchartList) {
                msg.append(fc.getFlowchartName()).append(" (").append(fc.getFlowchartId()).append("), ");
            }
            logger.debug(msg.toString());
        }
        // The parameter is cast to String, so a non-string value throws ClassCastException; null
        // or blank means run all flowcharts.
        final String flowchartName = (String) parameters.get("UACIExecuteFlowchartByName");
        if (flowchartName == null || flowchartName.trim().length() <= 0) {
            return flowchartList;
        }
        final Set<String> flowchartNameInASet = parseFlowchartListIntoMap(flowchartName);

        final List<Flowchart> result = new ArrayList<Flowchart>();
        final StringBuilder actualFCsRun = new StringBuilder();
        for (final Flowchart fc : flowchartList) {
            final String name = fc.getFlowchartName();
            // Requested names and flowchart names are both trimmed and upper-cased, so "  Welcome
            // " matches a requested "WELCOME".
            if (flowchartNameInASet.contains(name.trim().toUpperCase())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Recognized flowchart:" + name + " will be run.");
                    // The run list is built only when debug logging is on, and it is used only in
                    // the debug message below.
                    actualFCsRun.append(name + ",");
                }
                result.add(fc);
            }
        }
        // If none of the requested names match, an advisory warning is added and every flowchart
        // for the level runs instead of none.
        if (result.isEmpty()) {
            final String message =
                    AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.SPECIFIED_FLOWCHART_FOR_EXECUTION_DOES_NOT_EXIST, flowchartName, sessionID);
            if (message != null) {
                messages.addAdvisoryMessage(Response.STATUS_WARNING, AdvisoryMessageCodes.SPECIFIED_FLOWCHART_FOR_EXECUTION_DOES_NOT_EXIST, message, "");
            }
            logger.warn(message);
            return flowchartList;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("executing only flowcharts:" + actualFCsRun.toString() + " from specified list:" + flowchartName);
        }
        return result;
    }

    /**
     * Splits a pipe-separated list into a set of trimmed, upper-case names; "web| Mobile ||" gives
     * {"WEB","MOBILE"}, and blank input gives an empty set.
     */
    private static Set<String> parseFlowchartListIntoMap(final String flowchartString) {
        final Set<String> result = new HashSet<String>();

        if (StringUtil.isBlank(flowchartString)) {
            return result;
        }

        // populate FC names into Set
        final StringTokenizer st = new StringTokenizer(flowchartString, FLOWCHART_DELIMITER);
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (!StringUtil.isBlank(token)) {
                result.add(token.trim().toUpperCase());
            }
        }

        return result;
    }

    /** remove Real Time Attributes prefix from flowchart XML */
    private static String removeRTAttrPrefix(String xml){
        // The prefix is read from the shared DeploymentCacheManager at each call, not from the
        // deployment cache passed to createFlowchart.
        final String rtAttrPrefix = DeploymentCacheManager.getInstance().getRTAttrPrefix();
        final String replaceBlank = "";

        // ignore case matching
        if(Pattern.compile(Pattern.quote(rtAttrPrefix), Pattern.CASE_INSENSITIVE).matcher(xml).find()){
            // Removes every case-insensitive occurrence anywhere in the XML text, not only in
            // attribute references; the find check only avoids the replace when nothing matches.
            xml = xml.replaceAll("(?i)" + Pattern.quote(rtAttrPrefix), replaceBlank);

        }
        return xml;

    }
}
