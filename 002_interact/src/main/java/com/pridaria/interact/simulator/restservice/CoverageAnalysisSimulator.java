package com.pridaria.interact.simulator.restservice;

import com.unica.manager.utils.i18n.I18nUtility;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.Campaign.interact.simulator.SimulatorStatusCodes;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.InteractServiceWorker;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.SimulatorBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.InternalReservedFields;
import com.pridaria.interact.util.Pair;
import com.pridaria.interact.util.dbaccess.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

/**
 * Simulator to perform coverage analysis.
 * <p>
 * To run a coverage analysis simulation:
 * <ul>
 * <li>First, call {@link #runSimulation(long, long, Locale)}, specifying the ID of the scenario whose settings
 * determine how the simulation is to be conducted, and the ID of the user who initiates the simulation.</li>
 * <li>The scenario is marked as running</li>
 * <li>A thread pool is created</li>
 * <li>The result table and the attribute table are verified, the schemas are created, or truncated if necessary</li>
 * <li>The profile DB is queried for all audience IDs matching the audience condition of the scenario</li>
 * <li>For each audience ID:
 * <ul>
 * <li>Start Interact session</li>
 * <li>Call <b>getProfile</b> if profile data is wanted</li>
 * <li>Call <b>getOffers</b> for each interaction point</li>
 * <li>End Interact session</li>
 * <li>Record the results in a queue</li>
 * </ul>
 * </li>
 * <li>If the queue size is above or equals the flushing threshold, flush the results to a data source for persistence:
 * 
 * <pre>
 * For each result of up to the insert batch size
 *     Write a new row with the profile attributes
 *     For each recommended offer
 *         Write a new row inserting the offer
 * COMMIT
 * </pre>
 * 
 * </li>
 * <li>Mark the scenario has stopped running, with the timestamp</li>
 * </ul>
 * <p>
 * To cancel a running coverage analysis simulation: call {@link #cancelSimulation(long, Locale)}.
 * <p>
 * To check a simulation is running: call {@link #isSimulationRunning(long, Locale)}.
 * 
 */
public class CoverageAnalysisSimulator {
    private static InteractLogger _logger = InteractLogger.getLogger(CoverageAnalysisSimulator.class);
    
    /**
     * The prefix of the default table name to save simulation results.
     */
    private static final String DEFAULT_RESULT_TABLE_PREFIX = "UACI_SimResults_";
    
    /**
     * The suffix of the default table name to save profile attributes.
     */
    private static final String DEFAULT_ATTRIBUTE_TABLE_SUFFIX = "_Attr";
    
    /**
     * Resource bundle named.
     */
    private static final String RESOURCE_BUNDLE = "interactmessages";

    /**
     * Mandatory fields of the result table.
     * 
     * <ul>
     * <li>Segment ID is an optional number.</li>
     * <li>Zone is an optional number.</li>
     * <li>Offer ID is an optional number.</li>
     * </ul>
     */
    private static final String[] resultTableFields = { "SegmentID", "ZoneID", "OfferID" };
    
    /**
     * Mandatory fields of the attribute table.
     * 
     * <ul>
     * <li>Attributes is an optional memo.</li>
     * </ul>
     */
    private static final String [] attributeTableFields = { "Attributes" };

    /**
     * Running simulations keyed by the scenario ID.
     */
    private static ConcurrentMap<Long, CoverageAnalysisSimulator> runningSimulations = new ConcurrentHashMap<Long, CoverageAnalysisSimulator>();

    /**
     * Tries to run a simulation.
     * 
     * @param scenarioId
     *            the ID of the scenario the simulation is based on. Will be used to retrieve settings to run a
     *            simulation.
     * @param userId
     *            the ID of the user who initiates this simulation. To be recorded for auditing purpose.
     * @param locale
     *            the locale to present error messages in. {@code null} means to use the default locale.
     * @return the response with the status of the simulation
     */
    public static Response runSimulation(long scenarioId, long userId, Locale locale) {
        Long sID = scenarioId;
        CoverageAnalysisSimulator simulator = new CoverageAnalysisSimulator(locale);
        // putIfAbsent makes sure only one simulation runs per scenario at a time. It returns the
        // simulator already registered, if any, and otherwise registers this one atomically, so
        // two concurrent requests for the same scenario cannot both start.
        CoverageAnalysisSimulator runningSimulator = runningSimulations.putIfAbsent(sID, simulator);
        if (null == runningSimulator) {
            // Done only when we know for sure we can put it in the map
            try {
                // The run executes on the calling thread and returns only when the simulation
                // ends. The map entry is removed in the finally block, so a run that fails or
                // throws never blocks later runs of the same scenario.
                return simulator.runCoverage(scenarioId, userId);
            } finally {
                // remove regardless
                runningSimulations.remove(sID);
            }
        } else {
            _logger.info("Simulation " + (null == runningSimulator ? "N/A" : Long.toString(simulator.runId)) + " is running");
            // The running simulation is left untouched; the caller only gets
            // SIMULATION_ALREADY_RUNNING.
            return getLocalizedMessage(scenarioId, SimulatorStatusCodes.SIMULATION_ALREADY_RUNNING, null, null, locale);
        }
    }

    /**
     * Tells whether a simulation is running for the given scenario ID. Note that this is not interlocked with starting
     * a simulation.
     * 
     * @param scenarioId
     *            the scenario ID
     * @param locale
     *            the locale to be used in error messages. Value null means using the default locale.
     * @return the response telling whether a simulation is running for the scenario
     */
    public static Response isSimulationRunning(long scenarioId, Locale locale) {
        Long sID = scenarioId;
        CoverageAnalysisSimulator simulator = runningSimulations.get(sID);
        return getLocalizedMessage(scenarioId,
                                simulator == null ? SimulatorStatusCodes.SIMULATION_NOT_RUNNING : SimulatorStatusCodes.SIMULATION_RUNNING, null,
                                null, locale);
    }

    /**
     * Cancel the simulation based on the scenario ID.
     * 
     * @param scenarioId
     *            the ID of the scenario the simulation is based on. Will be used to retrieve the simulation previously
     *            started.
     * @param locale
     *            the locale to be used in error messages. Value null means using the default locale.
     * @return the response telling whether the request to cancel was accepted or no simulation is running
     */
    public static Response cancelSimulation(long scenarioId, Locale locale) {
        Long sID = scenarioId;
        CoverageAnalysisSimulator simulator = runningSimulations.get(sID);
        if (null == simulator || simulator.abort) {
            return getLocalizedMessage(scenarioId, SimulatorStatusCodes.SIMULATION_NOT_FOUND, null, null, locale);
        } else {
            // abort is raised before the status update, so loading and waiting stop even if
            // updating the status fails. A second cancel sees abort already set and gets
            // SIMULATION_NOT_FOUND.
            simulator.abort = true;
            // update status
            try {
                // CANCELING is temporary. markComplete later writes CANCELED when the run ends.
                simulator.updateStatus(SimulatorStatusCodes.CANCELING);
            } catch (SimulatorException e) {
                return simulator.buildResponse(SimulatorStatusCodes.ERROR_UPDATE_RESULT, e);
            }
            return getLocalizedMessage(scenarioId, SimulatorStatusCodes.CANCELING, null, null, locale);
        }
    }
    
    /**
     * Get a localized message based on status code, logs it and wraps it in a JSON response.
     * 
     * @param runId
     *            The ID used to identify the simulation in the log.
     * @param msgCode
     *            The status code to retrieve the message for. Cannot be null.
     * @param msgParams
     *            The parameters needed to construct the message. May be null.
     * @param t
     *            The exception thrown or any relative option data for analysis. Can be null.
     * @param locale
     *            The locale to be used to construct the message.
     * @return The response with the localized message and the HTTP status of the status code.
     */
    private static Response getLocalizedMessage(long runId, SimulatorStatusCodes msgCode, Object[] msgParams,
                                                Throwable t, Locale locale) {
        // The formatter always gets an array. A null parameter list becomes an empty one.
        Object [] params = msgParams == null ? new Object[0] : msgParams;        
        String msg = I18nUtility.format(msgCode.getMessageKey(), params, RESOURCE_BUNDLE, locale);
        
        // The status code's severity selects the log level.
        _logger.log(LogLevel.getLevel(String.valueOf(msgCode.getSeverity())), "Simulation " + runId + ": " + msg, t);
        
        try {
            JSONObject json = new JSONObject();
            json.put("statusCode", msgCode.getCode());
            json.put("msg", msg);
            return Response.status(msgCode.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(json.toString()).build();
        } catch (JSONException e) {
            _logger.error("Error creating response in JSON format", e);
            // Used only when building the JSON object fails. It keeps the same HTTP status and
            // code, and inserts the message text as is.
            String msgFormat = "{\"statusCode\":%d,\"msg\":\"%s\"}";
            return Response.status(msgCode.getHttpStatus()).type(MediaType.APPLICATION_JSON).entity(String.format(msgFormat, msgCode.getCode(), msg)).build();
        }        
    }
    
    private String icName = null;

    /**
     * Simulation parameters to run a simulation.
     * <p>
     * Specifically, simulation parameters include
     * 
     * <ul>
     * <li>Zones in the interactive channel to get recommended offers</li>
     * </ul>
     */
    private SimulationRequest request = null;
    
    /**
     * Cached interaction points in the interactive channel to be included for each call to the DT getOffers method.
     */
    private List<String> interactionPoints = new ArrayList<String>();
    
    private Locale locale;
    private long runId;
    private int insertBatchSize;
    /**
     * Counts audiences submitted but not yet finished by their worker. Reaching zero triggers a
     * flush.
     */
    private AtomicInteger audienceLeft = new AtomicInteger(0);
    /**
     * Written by worker threads and read by the thread running the simulation, hence volatile.
     */
    private volatile SimulatorException globalError;
    /**
     * Written by the cancelling request thread and read by the loading and waiting loops on the
     * running thread, hence volatile.
     */
    private volatile boolean abort = false;    
    private SqlTypeTranslator sqlTypeTranslator;

    /**
     * Queue to hold simulator task results.
     */
    private BlockingQueue<SimulationResult> resultQ = new LinkedBlockingQueue<SimulationResult>();

    /**
     * Worker to persist results to the given result table.
     */
    private ResultPersister persister;


    /**
     * Constructs a response object based on exception.
     * 
     * @param ex
     *            the simulator exception
     * @return response object corresponding to the exception
     */
    private Response buildResponse(SimulatorException ex) {
        SimulatorStatusCodes msgCode = ex.getCode();
        Object[] msgParams = ex.getParameters();
        return getLocalizedMessage(runId, msgCode, msgParams, ex, locale);
    }

    /**
     * Constructs a response object based on code.
     * 
     * @param msgCode
     *            the message code
     * @param t
     *            the throwable error behind the exception
     * @return response object corresponding to the exception
     */
    private Response buildResponse(SimulatorStatusCodes msgCode, Throwable t) {
        return getLocalizedMessage(runId, msgCode, null, t, locale);
    }


    /**
     * Constructor.
     * 
     * @param locale
     *            the locale to be used in error messages. Value null means using the default locale.
     */
    public CoverageAnalysisSimulator(Locale locale) {
        this.locale = locale;
    }

    /**
     * Runs a simulation for the scenario and by the requesting user.
     * @param scenarioId the ID of the scenario the simulation based on
     * @param userId ID of the user who initiates the simulation
     * @return HTTP response with the outcome of the simulation
     */
    public Response runCoverage(long scenarioId, long userId) {
        /*
         * Attempt to run and determine results. Complete or update status even on exceptions
         */
        SimulatorStatusCodes code = null;
        Response response;
        // -1 is what gets recorded as AudienceProcessed when executeSimulation throws before
        // returning a count.
        int audienceProcessed = -1;
        Object [] errorDetails = null;          
        try {
            audienceProcessed = executeSimulation(scenarioId, userId);
            // On cancel, any error captured by a worker is dropped so the response reports
            // CANCELED. Otherwise the response carries the worker's error when there is one.
            code = globalError != null ? globalError.getCode() : SimulatorStatusCodes.SUCCESS;
            if (abort) {
                code = SimulatorStatusCodes.CANCELED;
                globalError = null;
            } else {
                code = SimulatorStatusCodes.SUCCESS;
            }
            response = globalError != null ? buildResponse(globalError) : buildResponse(code, null);  
        } catch (SimulatorException simEx) {
            // expected exceptions
            code = simEx.getCode();
            errorDetails = simEx.getParameters();
            response = buildResponse(simEx);
        } catch (Throwable t) {
            // unexpected errors are considered GENERIC_ERROR
            code = SimulatorStatusCodes.GENERIC_ERROR;
            errorDetails = new Object[] { t.getLocalizedMessage() };
            response = buildResponse(code, t); 
        } finally {
            try {
                // Runs in the finally block so the history row always gets an end time and a final
                // status, even after unexpected errors. If this update fails, its error replaces
                // the response. An error caused by DataAccessException keeps its own status code.
                markComplete(code, audienceProcessed, errorDetails);
            } catch (SimulatorException simEx) {
                // A DataAccessException cause is reported with the exception's own code; any other
                // failure is reported as ERROR_UPDATE_RESULT.
                response = simEx.getCause() instanceof DataAccessException ? buildResponse(simEx) : buildResponse(SimulatorStatusCodes.ERROR_UPDATE_RESULT, simEx);
            }
        }
        
        return response;
    }
    
    /**
     * Constructs the placeholder for the message parameters based on the given message parameters contexts.
     * @param errorDetail
     *            The message parameters to the message. Can be <code>null</code> or empty.
     * @return Custom JSON string representing the message parameters to the message. Can be <code>null</code>.
     */
    private String constructMessageParameters(Object[] errorDetail) {
        // With no details, Summary is stored as null.
        if (errorDetail == null || errorDetail.length == 0) {
            return null;
        }
        StringBuilder msg = new StringBuilder();
        // For parameters "a" and 5, this builds {\n"msgParams": ["a","5"]\n}.
        msg.append("{\n\"").append("msgParams").append("\": [");
        boolean isFirst = true;
        // append all parameters
        for (Object p : errorDetail) {
            if (isFirst) {
                isFirst = false;
            } else {
                msg.append(",");
            }
            msg.append("\"").append(String.valueOf(p)).append("\"");
        }
        // complete the pair structure of JSON to close it
        msg.append("]\n").append("}");
        return msg.toString();
    }


    /**
     * Updates the simulation as complete.
     * 
     * @param code
     *            the completion code
     * @param audienceProcessed
     *            the number of audience IDs processed
     * @param errorDetail
     *            other information to communicate error message
     * @throws SimulatorException
     */
    private void markComplete(SimulatorStatusCodes code, int audienceProcessed, Object [] errorDetail) throws SimulatorException {
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        Connection conn = null;
        try {
            conn = getConnection(TargetDatabase.Scenario).getLeft();
            // Auto-commit makes the single update visible without an explicit commit. markStart
            // and updateStatus do the same.
            conn.setAutoCommit(true);
            PreparedStatement stmt = conn.prepareStatement("update UACI_SimulationHistory set EndTime=?, Status=?, AudienceProcessed=?, Summary=? where " + "RunID=?");
            stmt.setTimestamp(1, endTime);
            stmt.setInt(2, code.getCode());
            stmt.setInt(3, audienceProcessed);
            DataSourceUtil.setString(stmt, 4, constructMessageParameters(errorDetail));           
            stmt.setLong(5, runId);

            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SimulatorException(SimulatorStatusCodes.ERROR_UPDATE_RESULT, e);
        } finally {
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    /**
     * Updates the simulation as started.
     * 
     * @param userId
     *            the ID of the user who initiates the simulation.
     * @throws SimulatorException
     */
    private void markStart(long userId) throws SimulatorException {
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        Connection conn = null;
        try {
            conn = getConnection(TargetDatabase.Scenario).getLeft();
            conn.setAutoCommit(true);
            PreparedStatement stmt = conn.prepareStatement("update UACI_SimulationHistory set StartTime=?, RunBy=?, Status=? where RunID=?");
            stmt.setTimestamp(1, startTime);
            stmt.setLong(2, userId);
            stmt.setInt(3, SimulatorStatusCodes.RUNNING.getCode());
            stmt.setLong(4, runId);
            
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SimulatorException(SimulatorStatusCodes.ERROR_UPDATE_RESULT, e);
        } finally {
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    /**
     * Updates the simulation status.
     * 
     * @param status
     *            the new status of the simulation.
     * @throws SimulatorException
     */
    private void updateStatus(SimulatorStatusCodes status) throws SimulatorException {
        Connection conn = null;
        try {
            conn = getConnection(TargetDatabase.Scenario).getLeft();
            conn.setAutoCommit(true);
            PreparedStatement stmt = conn.prepareStatement("update UACI_SimulationHistory set Status=? where RunID=?");
            stmt.setInt(1, status.getCode());
            stmt.setLong(2, runId);
            
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SimulatorException(SimulatorStatusCodes.ERROR_UPDATE_RESULT, e);
        } finally {
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    /**
     * Executes a simulation.
     * 
     * @param scenarioId the ID of the scenario
     * @param userId the ID of the user who runs this simulation
     * 
     * @return the number of audiences processed
     * 
     * @throws SimulatorException if any error occurs during the simulation
     */
    private int executeSimulation(long scenarioId, long userId) throws SimulatorException {
        SimulatorBean cfgBean = ConfigurationManager.getInstance().getSimulatorBean();
        
        // Without a scenario data source, the simulator counts as not enabled.
        if (cfgBean == null || cfgBean.getScenarioDataSource() == null) {
            throw new SimulatorException(SimulatorStatusCodes.NOT_ENABLED);
        }

        // This size is both the flush threshold and the maximum number of results written per
        // flush.
        insertBatchSize = cfgBean.getInsertBatchSize();

        DatabaseType dbType = DatabaseType.getDatabaseType(ConfigurationManager.getInstance().getSimulatorBean()
                .getScenarioDataSource().getType());
        sqlTypeTranslator = new SqlTypeTranslator(dbType);

        // The connection is closed in the finally block of the following try.
        Connection connCampaign = getConnection(TargetDatabase.Scenario).getLeft();

        String details = null;
        String parameters = null;
        String resultTable = null;
        try {
            // Picks the newest history row of this scenario that has not started and whose status
            // is null or 6. Only the first row is read. Once markStart sets StartTime, the row no
            // longer matches, so the same run cannot be started twice.
            String sql = "SELECT ic.Name, s.Details, s.ResultTable, h.runId, h.Parameters"
                    + " FROM UACI_IntChannel ic" + " join UACI_SimulationScenario s on ic.ICID = s.ICID"
                    + " join UACI_SimulationHistory h on s.ScenarioID = h.ScenarioID"
                    + " where s.ScenarioType = 3 and s.ScenarioID = ?" + " and h.StartTime is NULL"
                    + " and (h.Status IS NULL or h.Status = 6)"
                    + "order by h.RunID desc";
            PreparedStatement stmt = connCampaign.prepareStatement(sql);
            stmt.setLong(1, scenarioId);
            
            ResultSet rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SimulatorException(SimulatorStatusCodes.SCENARIO_NOT_FOUND);
            }
            
            icName = rs.getString("Name");
            details = rs.getString("Details");
            resultTable = rs.getString("ResultTable");
            // runId is assigned only here. Errors raised before this point report run 0.
            runId = rs.getLong("runId");
            parameters = rs.getString("Parameters");
            
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            throw new SimulatorException(SimulatorStatusCodes.ERROR_RETRIEVE_SCENARIO, ex);
        } finally {
            DataSourceUtil.closeConnection(connCampaign, true);
        }
        
        // update start time and user        
        markStart(userId);

        // cache scenario-related data to simulation request
        try {
            // Parsing happens after markStart, so an invalid scenario still leaves the row
            // started. markComplete then records the error.
            request = new SimulationRequest(icName, resultTable, details, parameters);
        } catch (JSONException ex) {            
            throw new SimulatorException(SimulatorStatusCodes.INVALID_SCENARIO, ex);
        }

        // populate interaction point names and verify the zone IDs
        DeploymentCacheManager deploymentCacheMgr = DeploymentCacheManager.getInstance();
        DeploymentCache depCache = deploymentCacheMgr.getDeploymentCache(icName);
        
        if (depCache == null) {
            // no deployment is cached for the interactive channel
            throw new SimulatorException(SimulatorStatusCodes.ERROR_INVALID_IC);
        }
        
        Set<Long> invalidZones = new HashSet<Long>();
        
        // Each zone contributes one interaction point name. Zones missing from the deployment, or
        // without interaction points, are all collected so every invalid zone is reported
        // together.
        for (Long zoneId : request.getZones()) {
            DepZone zone = depCache.getZone(zoneId);
            if (zone == null) {
                invalidZones.add(zoneId);
                continue;
            }
            
            // use any interaction point's name in the zone
            Set<DepIntPoint> ips = zone.getIntPoints();
            if (ips == null || ips.isEmpty()) {
                invalidZones.add(zoneId);
                continue;
            }
            // Only one interaction point per zone is used. Which one depends on the set's
            // iteration order.
            String ipName = ips.iterator().next().getName();
            
            interactionPoints.add(ipName);
        }
        
        if (!invalidZones.isEmpty()) {
            throw new SimulatorException(SimulatorStatusCodes.INVALID_ZONES, invalidZones);
        }
        
        // thread pool        
        BlockingQueue<Runnable> audienceQ = new LinkedBlockingQueue<Runnable>(1000);
        // The pool has a fixed size. Its work queue holds at most 1000 tasks. With
        // CallerRunsPolicy, a full queue makes the loading thread run the worker itself, which
        // slows down reading of audience IDs instead of rejecting tasks.
        ExecutorService executor = new ThreadPoolExecutor(cfgBean.getNumberOfThreads(), cfgBean.getNumberOfThreads(),
                0L, TimeUnit.SECONDS, audienceQ, new ThreadPoolExecutor.CallerRunsPolicy());

        /*
         * Verify the table's schema
         */
        // get the result table and the attribute table info
        String audienceLevel = request.getAudienceLevel();
        DeploymentCache deploymentCache = deploymentCacheMgr.getDeploymentCache(icName);
        TableMappingInfo tableMappingInfo = deploymentCache.getTableMappingInfo(audienceLevel);
        DepAudienceLevel audienceDef = deploymentCacheMgr.getAudienceLevel(audienceLevel);
        // get the fields of the audience auto sorted by the field name
        Set<DepAudienceField> audienceFields = new TreeSet<DepAudienceField>(new Comparator<DepAudienceField>() {
            @Override
            public int compare(DepAudienceField o1, DepAudienceField o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }            
        });
        // The set is sorted by name ignoring case. Table columns and insert columns are both built
        // from it, so their order agrees. Two fields whose names differ only in case count once.
        audienceFields.addAll(audienceDef.getAudienceFields());
        
        String resultTableName = request.getResultTable();
        
        // verify/create the result table and the attribute table
        if (StringUtils.isBlank(resultTableName)) {
            // With no result table configured, scenario 42 uses UACI_SimResults_42, and its
            // attribute table is UACI_SimResults_42_Attr.
            resultTableName = DEFAULT_RESULT_TABLE_PREFIX + scenarioId;
            request.setResultTable(resultTableName);
        }
        String attributeTableName = resultTableName + DEFAULT_ATTRIBUTE_TABLE_SUFFIX;
        // The tables must exist and be emptied before the persister is built and any worker
        // inserts rows.
        createResultTable(resultTableName, attributeTableName, audienceFields);
        
        persister = new ResultPersister(dbType, resultTableName, attributeTableName, audienceFields);
        /*
         * Query database for audience IDs
         */
        Connection connProfile = getConnection(TargetDatabase.Profile).getLeft();
        try {
            List<String> audienceIdFields = new ArrayList<String>();
            StringBuilder audience = new StringBuilder();
            boolean isFirstField = true;
            // The SELECT list follows the audience level's own field order, not the sorted set.
            // For example, fields CustID and Region give "SELECT CustID, Region FROM <profile
            // table>".
            for (DepAudienceField audienceField : audienceDef.getAudienceFields()) {
                audienceIdFields.add(audienceField.getName());
                if (isFirstField) {
                    isFirstField = false;
                } else {
                    audience.append(", ");
                }
                audience.append(audienceField.getName());
            }                        
            String profileTable = tableMappingInfo.getProfileTableInfo().getPhysicalName();
            // The audience condition is appended as given, as the WHERE clause. A blank condition
            // selects every profile row.
            String sqlProfile = "SELECT " + audience.toString()
                    + " FROM " + profileTable
                    + (StringUtils.isBlank(request.getAudienceCondition()) ? "" : " WHERE " + request.getAudienceCondition());
            
            _logger.info("Using the SQL to retrieve audience IDs for simulation:\n\t" + sqlProfile);
            
            // filter audience IDs by the audience condition
            ResultSet rs = connProfile.createStatement().executeQuery(sqlProfile);
            
            int audienceLoaded = 0;
            int audienceProcessed = 0;
            Queue<Pair<SimulatorWorker, Future<Void>>> results = new LinkedList<Pair<SimulatorWorker, Future<Void>>>();
            // Cancelling stops loading further audience IDs. Already submitted tasks are cancelled
            // in the waiting loop.
            while (!abort && rs.next()) {
                List<NameValuePairImpl> audienceId = new ArrayList<NameValuePairImpl>();
                for (DepAudienceField audienceField : audienceDef.getAudienceFields()) {
                    String name = audienceField.getName();
                    String type = audienceField.getType();
                    Object value = null;
                    // Numeric fields are read as double, and string or text fields as string, with
                    // "text" normalized to "string". Any other type keeps its name and gets a null
                    // value.
                    if ("numeric".equals(type)) {
                        value = rs.getDouble(name);
                        type = "numeric";
                    } else if ("string".equals(type) || "text".equalsIgnoreCase(type)) {
                        value = rs.getString(name);
                        type = "string";
                    }
                    NameValuePairImpl nvp = new NameValuePairImpl(name, type, value);
                    audienceId.add(nvp);
                }
                
                SimulatorWorker worker = new SimulatorWorker(audienceId.toArray(new NameValuePairImpl[0]));
                
                // trace point
                audienceLoaded++;
                
                if (_logger.isDebugEnabled()) {
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Loaded audience: " + audienceId);
                    }
                    if (audienceLoaded % 1000 == 0) {
                        _logger.debug("Started processing " + audienceLoaded + " audience IDs");
                    }
                }
                
                // submit the worker and remember the result                
                audienceLeft.incrementAndGet();
                // audienceLeft is raised before submit. Loading and processing overlap, so if
                // workers catch up with the loader the count can fall to zero more than once. Each
                // time this only causes an extra flush of whatever is queued.
                Future<Void> f = executor.submit(worker);
                results.offer(new Pair<SimulatorWorker, Future<Void>>(worker, f));
            }
            rs.close();
            
            /*
             * Wait for the tasks, cancelling them on abort or when they stall
             */
            long now = System.currentTimeMillis();
            
            // Waits for the tasks in round-robin order with no sleep. A finished task is checked
            // for errors and counted. On abort, each remaining task is cancelled as it is polled.
            // A task whose worker has not started yet is requeued with no time limit. A started
            // task is cancelled with interrupt once it has run for more than 1000 ms. Any other
            // task is requeued. Cancelled tasks are never requeued and are not counted.
            for (Pair<SimulatorWorker, Future<Void>> p = results.poll(); p != null; p = results.poll()) {
                Future<Void> f = p.getRight();
                SimulatorWorker w = p.getLeft();
                now = System.currentTimeMillis();
                
                if (f.isDone()) {
                    // finished -- assume if no exception thrown, we did okay
                    try {
                        // A task that threw, including one whose flush failed, surfaces here as
                        // ExecutionException and ends the whole simulation with GENERIC_ERROR.
                        f.get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new SimulatorException(SimulatorStatusCodes.GENERIC_ERROR, e);
                    }
                    
                    /*
                     * Debugging: flag each successful task
                     */
                    audienceProcessed++;
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Finished simulation for audience: " + Arrays.asList(w.getAudienceId()));
                    }
                } else if (abort) {
                    f.cancel(true);
                } else if (w.getStartTime() == 0l) {
                    // startTime is still 0, so the worker has not begun. It is requeued without
                    // applying the time limit.
                    results.offer(p);
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Has not started simulation for audience: " + Arrays.asList(w.getAudienceId()));
                    }
                } else if ((now - w.getStartTime()) > 1000) {
                    // simulations must finish within a second to be successful
                    f.cancel(true);
                    /*
                     * Debugging
                     */
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Simulation for audience: " + Arrays.asList(w.getAudienceId()) + " taking too long - abort");
                    }
                } else {
                    /*
                     * Debugging: flag each unfinished task and checked back later
                     */
                    results.offer(p);
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Still running simulation for audience: " + Arrays.asList(w.getAudienceId()));
                    }
                }
            }
            
            // Counts only tasks that completed without an exception. Cancelled or timed-out tasks
            // are excluded.
            return audienceProcessed;
        } catch (SQLException ex) {
            throw new SimulatorException(SimulatorStatusCodes.ERROR_RETRIEVE_AUDIENCE, ex);
        } finally {
            DataSourceUtil.closeConnection(connProfile, true);
            // shutdown does not wait for running tasks; they were completed or cancelled by the
            // loop above.
            executor.shutdown();
        }
    }

    /**
     * Target database of a connection.
     * 
     */
    private enum TargetDatabase {
        Scenario, Profile
    }

    /**
     * Get a connection to the database.
     * 
     * @param target
     *            the target database, cannot be null.
     * @return a pair, where the left is the connection, the right the corresponding data source configuration. Cannot
     *         be null.
     * @throws SimulatorException
     *             if an error occurs making the connection
     */
    private Pair<Connection, DataSourceConfig> getConnection(TargetDatabase target) throws SimulatorException {
        com.pridaria.interact.configuration.bean.DataSourceConfig dsCfgBean = null;
        // Only Profile and Scenario are handled; the data source bean is chosen per target.
        if (target == TargetDatabase.Profile) { // profile database
            dsCfgBean = ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource();
        } else if (target == TargetDatabase.Scenario) { // scenario database
            dsCfgBean = ConfigurationManager.getInstance().getSimulatorBean().getScenarioDataSource();
        }

        String schema = dsCfgBean.getSchema();
        
        DataSourceConfig dsCfg = new DataSourceConfig(
                dsCfgBean.getJndiName(), "", schema, dsCfgBean.getType(), dsCfgBean.getConnectionRetryPeriod(),
                dsCfgBean.getConnectionRetryDelay(), "");

        Connection conn = null;
        
        try {
            conn = DataSourceUtil.getConnectionWithRetries(dsCfg);
        } catch (Exception ex) {            
            // The error reports the target database name and the run ID.
            throw new SimulatorException(SimulatorStatusCodes.ERROR_CONNECT_DATABASE, ex, target.name(), runId);
        }
        
        return new Pair<Connection, DataSourceConfig>(conn, dsCfg);
    }


    /**
     * Tells whether a table to be created then. An existing compatible table is emptied.
     * 
     * @param conn
     *            the connection
     * @param dsCfg
     *            the data source configuration
     * @param tableName
     *            the table name to check
     * @param audienceFields
     *            the definition of the audience fields
     * @param isResultTable
     *            whether the given table is to work as a result table
     * @return true if the table is to be created, false if it already exists and has been emptied
     * @throws SimulatorException
     *             if the table cannot be checked or emptied, or its schema is incompatible
     */
    private boolean verifyTableSchema(Connection conn, DataSourceConfig dsCfg, String tableName,
            Set<DepAudienceField> audienceFields, boolean isResultTable) throws SimulatorException {
        boolean toCreateTable = false;

        Statement stmt = null;
        try {
            try {
                // true only when the table does not exist. An existing table is either emptied and
                // gives false, or rejected with an exception.
                toCreateTable = !DataSourceUtil.doesTableExist(conn, dsCfg, tableName);
                if (_logger.isDebugEnabled())
                    _logger.debug("To create table " + tableName + "? " + toCreateTable);
            } catch (Exception e) {
                _logger.warn("Error checking the existence of table " + tableName, e);
                
                throw new SimulatorException(SimulatorStatusCodes.ERROR_CREATE_RESULT_TABLE, e);
            }

            if (!toCreateTable) {
                if (_logger.isDebugEnabled())
                    _logger.debug("Verifying table schema: " + tableName);

                boolean toTruncateTable = true;
                // check if the schema of the existing table is compatible to what is expected as follows
                // - each field has a corresponding column in the table
                // - the table must have the mandatory fields
                stmt = conn.createStatement();

                // Column names match regardless of the case the database reports them in.
                Map<String, Integer> colTypes = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
                ResultSet rs = null;
                try {
                    // The condition 1=2 returns no rows; only the column metadata is used.
                    rs = stmt.executeQuery("select * from " + tableName + " where 1=2");
                    ResultSetMetaData metadata = rs.getMetaData();
                    int colCount = metadata.getColumnCount();
                    for (int idx = 1; idx <= colCount; idx++) {
                        String columnName = metadata.getColumnName(idx);
                        int columnType = metadata.getColumnType(idx);
                        if (_logger.isDebugEnabled())
                            _logger.debug(tableName + "." + columnName + ": " + columnType);
                        colTypes.put(columnName, columnType);
                    }
                } catch (SQLException ex) {
                    _logger.warn("Error checking the schema of table " + tableName, ex);
                    
                    toTruncateTable = false;
                    throw new SimulatorException(SimulatorStatusCodes.ERROR_CREATE_RESULT_TABLE, ex);
                } finally {
                    DataSourceUtil.closeResultSet(rs);
                }

                // verify that each column for each field in the audience table has a corresponding database column in
                // the given table
                for (DepAudienceField af : audienceFields) {
                    // Extra columns in an existing table are allowed. Only a missing audience
                    // column or a missing mandatory column makes the table incompatible.
                    String fName = af.getName();
                    Integer dbColType = colTypes.get(fName);
                    if (dbColType == null) {
                        _logger.info("Column " + fName + " in table " + tableName + " does not exist");
                        toTruncateTable = false;
                        break;
                    }
                }

                if (_logger.isDebugEnabled())
                    _logger.debug("To truncate table " + tableName + "? " + toTruncateTable);

                // see if there are the other mandatory fields in a table
                if (toTruncateTable) {
                    if (isResultTable) {                    
                        for (String af : resultTableFields) {
                            Integer dbColType = colTypes.get(af);
                            if (dbColType == null) {
                                _logger.info("Column " + af + " in table " + tableName + " does not exist");
                                toTruncateTable = false;
                                break;
                            }
                        }
                    } else {
                        for (String af : attributeTableFields) {
                            Integer dbColType = colTypes.get(af);
                            if (dbColType == null) {
                                _logger.info("Column " + af + " in table " + tableName + " does not exist");
                                toTruncateTable = false;
                                break;
                            }
                        }                    
                    }
                }

                if (toTruncateTable) {
                    // empty the table's data when the expected schema is compatible with the existent one
                    try {
                        // DB2 empties the table with ALTER TABLE ... ACTIVATE NOT LOGGED INITIALLY
                        // WITH EMPTY TABLE. Other databases use TRUNCATE.
                        if ("DB2".equals(dsCfg.getDbType())) {
                            stmt.execute("ALTER TABLE " + tableName + " ACTIVATE NOT LOGGED INITIALLY WITH EMPTY TABLE");    
                        } else {
                            stmt.execute("truncate table " + tableName);
                        }                        
                    } catch (SQLException ex) {
                        _logger.warn("Error truncating table " + tableName, ex);
                        
                        throw new SimulatorException(SimulatorStatusCodes.ERROR_CREATE_RESULT_TABLE);
                    }
                } else {
                    _logger.warn("Incompatible table " + tableName);
                    
                    throw new SimulatorException(SimulatorStatusCodes.ERROR_CREATE_RESULT_TABLE);
                }
            }
        } catch (SQLException ex) {
            _logger.warn("Error verifying the schema of table " + tableName, ex);
            throw new SimulatorException(SimulatorStatusCodes.ERROR_CREATE_RESULT_TABLE, ex);
        } finally {
            DataSourceUtil.closeStatement(stmt);
        }
        
        // this answers the question _if_ the table is to be created from scratch
        return toCreateTable;
    }


    /**
     * Creates the result and the attribute tables if needed.
     * 
     * @param resultTblName
     *            the result table name
     * @param attributeTblName
     *            the attribute table name
     * @param audienceFields
     *            the audience fields sorted by name
     * @throws SimulatorException
     */
    private void createResultTable(String resultTblName, String attributeTblName, Set<DepAudienceField> audienceFields) throws SimulatorException {
        _logger.info("For simulation run " + runId + ", use result table: " + resultTblName + ", attribute table: " + attributeTblName);

        Connection conn = null;
        try {
            Pair<Connection, DataSourceConfig> connInfo = getConnection(TargetDatabase.Scenario);
            conn = connInfo.getLeft();
            
            // verify whether to need to create result table or attribute table
            DataSourceConfig dsCfg = connInfo.getRight();
            // The result table is checked, and possibly emptied, before the attribute table. If
            // the attribute table then turns out incompatible, the result table has already been
            // emptied.
            boolean toCreateResultTable = verifyTableSchema(conn, dsCfg, resultTblName, audienceFields, true);
            boolean toCreateAttributeTable = verifyTableSchema(conn, dsCfg, attributeTblName, audienceFields, false);
            
            if (_logger.isDebugEnabled()) {
                _logger.debug("Create result table " + resultTblName + "? " + toCreateResultTable + "; create attribute table " + attributeTblName + "? " + toCreateAttributeTable);
            }
            
            // Both tables exist and were emptied, so there is nothing to create.
            if (!(toCreateResultTable || toCreateAttributeTable)) {
                // both tables exist and have been emptied
                return;
            }
            
            StringBuilder sqlResultTbl = new StringBuilder();
            sqlResultTbl.append("create table ").append(resultTblName).append("\n(");
            StringBuilder sqlAttributeTbl = new StringBuilder();
            sqlAttributeTbl.append("create table ").append(attributeTblName).append("\n(");

            for (DepAudienceField af : audienceFields) {
                int sqlType = sqlTypeTranslator.getSqlType(af.getType());
                // Audience columns are not null in both tables, with length 100 for string types.
                // For example, a numeric field CustID becomes "CustID float not null,".
                sqlResultTbl.append("\n\t").append(af.getName()).append(" ")
                        .append(sqlTypeTranslator.getSqlTypeName(sqlType, 100)).append(" not null,");
                sqlAttributeTbl.append("\n\t").append(af.getName()).append(" ")
                        .append(sqlTypeTranslator.getSqlTypeName(sqlType, 100)).append(" not null,");
            }
            
            for (String fld : resultTableFields) {
                // SegmentID, ZoneID and OfferID are nullable BIGINT columns.
                sqlResultTbl.append("\n\t").append(fld).append(" ").append(sqlTypeTranslator.getSqlTypeName(Types.BIGINT, 0)).append(",");                
            }
            
            // remove the last comma
            sqlResultTbl.deleteCharAt(sqlResultTbl.length() - 1);
            // The result table always has its three extra columns, so the last character removed
            // above is always a comma.
            sqlResultTbl.append("\n)");
            
            for (String fld: attributeTableFields) {
                // Attributes is a 4000-character string, for example varchar2(4000) on Oracle and
                // nvarchar(4000) on SQL Server.
                sqlAttributeTbl.append("\n\t").append(fld).append(" ").append(sqlTypeTranslator.getSqlTypeName(Types.NVARCHAR, 4000)).append(",");                
            }
            // remove the last comma
            sqlAttributeTbl.deleteCharAt(sqlAttributeTbl.length() - 1);            
            sqlAttributeTbl.append("\n)");
            
            if (_logger.isDebugEnabled()) {
                if (toCreateResultTable) {
                    _logger.debug("Creating table " + resultTblName + " in a database of type "
                            + sqlTypeTranslator.dbType + ":\n" + sqlResultTbl.toString());                    
                }
                if (toCreateAttributeTable) {
                    _logger.debug("Creating table " + attributeTblName + " in a database of type "
                            + sqlTypeTranslator.dbType + ":\n" + sqlAttributeTbl.toString());
                }
            }
            
            Statement stmt = conn.createStatement();
            // Only tables that were found missing are created.
            if (toCreateResultTable) {
                stmt.execute(sqlResultTbl.toString());
            }
            if (toCreateAttributeTable) {
                stmt.execute(sqlAttributeTbl.toString());
            }
        } catch (SQLException ex) {
            throw new SimulatorException(SimulatorStatusCodes.ERROR_CREATE_RESULT_TABLE, ex);
        } finally {
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    /**
     * Translate SQL types of various databases.
     * <p>
     * What needs to be translated are:
     * <ul>
     * <li>Long</li>
     * <li>Double</li>
     * <li>String</li>
     * <li>DateTime</li>
     * </ul>
     * 
     */
    private class SqlTypeTranslator {
        /**
         * The target database
         */
        private final DatabaseType dbType;

        /*
         * Constructor.
         * 
         * @param dbType the target database
         */
        public SqlTypeTranslator(DatabaseType dbType) {
            this.dbType = dbType;
        }


        /**
         * Gets the {@code java.sql.Types} equivalent of a data type of an audience field in Interact.
         * 
         * @param type
         *            data type of an audience field defined in Interact
         * @return the matching {@code java.sql.Types} type
         */
        public int getSqlType(String type) {
            // "numeric", "string" and "datetime" must match exactly, while "text" matches in any
            // case. Anything else maps to OTHER.
            if ("numeric".equals(type)) {
                return Types.DOUBLE;
            } else if ("string".equals(type) || "text".equalsIgnoreCase(type)) {
                return Types.NVARCHAR;
            } else if ("datetime".equals(type)) {
                return Types.TIMESTAMP;
            } else {
                // this is considered "Other" type -- we have to rely on the JDBC layer or the database column
                // definition to convert its type to a type Java understands
                return Types.OTHER;
            }
        }


        /**
         * Gets the native type name to be used in SQL statements.
         * 
         * @param sqlType
         *            the SQL type to be translated
         * @param length
         *            the length of a {@code java.sql.Types.VARCHAR} type field
         * @return the native type name to be used in SQL statements
         */
        public String getSqlTypeName(int sqlType, int length) {
            String dbTypeName = null;

            // Database types not listed in a switch leave the name null. The method also returns
            // null for SQL types other than BIGINT, DOUBLE, NVARCHAR, VARCHAR and TIMESTAMP.
            if (sqlType == Types.BIGINT) {
                switch (dbType) {
                    case SQLServer:
                        // fall thru
                    case MYSQL:
                    case DB2:
                        dbTypeName = "bigint";
                        break;
                    case Oracle:
                        dbTypeName = "number(19)";
                        break;
                }
            } else if (sqlType == Types.DOUBLE) {
                // DOUBLE maps to float on every database.
                dbTypeName = "float";
            } else if ((sqlType == Types.NVARCHAR) || (sqlType == Types.VARCHAR)) {
                switch (dbType) {
                    case SQLServer:
                        // On SQL Server a length of 0 or less becomes nvarchar(max).
                        dbTypeName = "nvarchar(" + (length > 0 ? length : "max") + ")";
                        break;
                    case MYSQL:
                    case DB2:
                        dbTypeName = "varchar(" + length + ")";
                        break;
                    case Oracle:
                        // 'varchar2' is preferable to the deprecated 'varchar'
                        // nvarchar2, or nclob for unicode data not investigated
                        dbTypeName = "varchar2(" + length + ")";
                        break;
                }
            } else if (sqlType == Types.TIMESTAMP) {
                switch (dbType) {
                    case Oracle:
                        dbTypeName = "timestamp";
                        break;
                    case SQLServer:
                        dbTypeName = "datetime";
                        break;
                    case MYSQL:
                    case DB2:
                        dbTypeName = "timestamp";
                        break;
                }
            }

            return dbTypeName;
        }
    }


    /**
     * Persists audience IDs and the corresponding simulation results to the result table.
     * 
     */
    private class ResultPersister {
        /**
         * The prepared statement to insert profile attributes to the attribute table.
         */
        private final String insertAttributeSQL;
        /**
         * The prepared statement to insert recommended offers to the result table.
         */
        private final String insertResultSQL;
        /**
         * The fields for the primary key.
         */
        private final Set<DepAudienceField> audienceFields;
        /**
         * The database type.
         */
        private final DatabaseType dbType;


        /**
         * Builds an insert statement for a given table. The primary key has the fields of the audience level. The other
         * columns in the result table are {@code SegmentID}, {@code ZoneID}, and {@code OfferID}.
         * 
         * @param tblName
         *            the name of the table
         * @param otherColumns
         *            the column names other than the audience fields in the table. These columns will be added following
         *            the primary key columns.
         * 
         * @return the insert SQL statement
         */
        private String buildInsertSQL(String tblName, String... otherColumns) {
            StringBuilder insertSQLBuf = new StringBuilder();
            insertSQLBuf.append("insert into ").append(tblName).append(" (");
            boolean isFirstColumn = true;
            // add the primary key columns
            for (DepAudienceField df : audienceFields) {
                if (isFirstColumn) {
                    isFirstColumn = false;
                } else {
                    insertSQLBuf.append(", ");
                }

                insertSQLBuf.append(df.getName());
            }

            // add the other mandatory columns
            for (String col : otherColumns) {
                insertSQLBuf.append(", ").append(col);
            }
            // The first placeholder is written here, so the loop below starts at 1. For fields
            // CustID and Region with the result columns, this gives "insert into T (CustID,
            // Region, SegmentID, ZoneID, OfferID) values (?,?,?,?,?)".
            insertSQLBuf.append(") values (?");
            
            // hold room for the parameter of each column
            for (int idx = 1; idx < audienceFields.size() + otherColumns.length; idx++) {
                insertSQLBuf.append(",?");
            }
            
            // close the insert statement
            insertSQLBuf.append(")");
            
            return (insertSQLBuf.toString());
        }


        /**
         * Constructor.
         * 
         * Constructs the prepared statements for inserting to the result table and the attribute table.
         * 
         * @param dbType
         *            the type of the database the tables are to be added
         * @param resultTblName
         *            the result table name
         * @param attributeTblName
         *            the attribute table name
         * @param audienceFields
         *            the audience fields sorted by the name
         */
        public ResultPersister(DatabaseType dbType, String resultTblName, String attributeTblName, Set<DepAudienceField> audienceFields) {
            this.audienceFields = audienceFields;
            this.dbType = dbType;
            // Both statements share the same sorted audience columns first, followed by the
            // table's mandatory columns.
            insertResultSQL = buildInsertSQL(resultTblName, CoverageAnalysisSimulator.resultTableFields);
            insertAttributeSQL = buildInsertSQL(attributeTblName, CoverageAnalysisSimulator.attributeTableFields);            
        }


        /**
         * Persists the results to the tables. This is called when the result queue has more than the flush queue size
         * results, or when all processed audiences are done.
         * 
         * @throws SimulatorException
         *             if an SQL error occurs when inserting to the database
         */
        public void persistResults() throws SimulatorException {
            // fetch from the queue the number of results to flush out
            List<SimulationResult> resultsToPersist = new ArrayList<SimulationResult>(insertBatchSize);

            // Takes at most insertBatchSize results, and each queued result goes to exactly one
            // flush. Results left in the queue wait for a later flush. Drained results are not put
            // back if the insert fails.
            resultQ.drainTo(resultsToPersist, insertBatchSize);

            if (resultsToPersist.isEmpty()) {
                // nothing to do
                return;
            }

            Connection connCampaign = null;
            try {
                connCampaign = getConnection(TargetDatabase.Scenario).getLeft();

                /*
                 * # of audiences x # of recommended offers
                 */
                PreparedStatement resultStmt = connCampaign.prepareStatement(insertResultSQL);
                PreparedStatement attributeStmt = connCampaign.prepareStatement(insertAttributeSQL);

                // add results to the batch
                for (SimulationResult result : resultsToPersist) {
                    if (_logger.isTraceEnabled())
                        _logger.trace("Persisting result: " + result);

                    // Parameters are bound in the iteration order of this set. The insert columns
                    // follow the name-sorted audience fields, so the two orders must agree or
                    // values land in the wrong columns.
                    Set<NameValuePair> audienceIdFields = result.getAudienceId();

                    // the profile attributes of the audience
                    String profileAttributes = result.getAllAttributes();
                    // prepared statement parameter indexes are 1-based
                    int paramIdx = 1;
                    for (NameValuePair nvp : audienceIdFields) {
                        Object value = nvp == null ? null : NVPUtil.getValue(nvp); 

                        int sqlType = sqlTypeTranslator.getSqlType(nvp.getValueDataType());
                        setParameter(attributeStmt, paramIdx++, value, sqlType);
                    }
                    // The Attributes value takes the index right after the audience fields.
                    setParameter(attributeStmt, paramIdx, profileAttributes, Types.NVARCHAR);

                    // append the row to the batch
                    attributeStmt.addBatch();

                    /*
                     * Insert recommended offers
                     */
                    List<SimulationResult.SimulationOffer> offers = result.getAllOffers();
                    // One result row is written per recommended offer. An audience with no offers
                    // gets only its attribute row.
                    for (SimulationResult.SimulationOffer col : offers) {
                        // prepared statement parameter indexes are 1-based
                        paramIdx = 1;
                        for (NameValuePair nvp : audienceIdFields) {
                            Object value = nvp == null ? null : NVPUtil.getValue(nvp);
                            int sqlType = sqlTypeTranslator.getSqlType(nvp.getValueDataType());
                            setParameter(resultStmt, paramIdx++, value, sqlType);
                        }
                        setParameter(resultStmt, paramIdx++, col.getSegmentId(), Types.BIGINT);
                        setParameter(resultStmt, paramIdx++, col.getZoneId(), Types.BIGINT);
                        setParameter(resultStmt, paramIdx++, col.getOfferId(), Types.BIGINT);

                        resultStmt.addBatch();
                    }
                }
                // execute the batches: 1 for all results and another for all attributes
                resultStmt.executeBatch();
                // Both batches run on the same connection, the result rows first and then the
                // attribute rows. One commit below covers both.
                attributeStmt.executeBatch();


                connCampaign.commit();
            } catch (Exception ex) {
                // An unexpected error such as SQL exception is to be captured here
                throw new SimulatorException(SimulatorStatusCodes.ERROR_PERSIST_RESULT, ex);
            } finally {
                DataSourceUtil.closeConnection(connCampaign, true);
            }
        }


        /**
         * Sets a parameter to a statement given the index, the value, and the type.
         * <p>
         * XXX: the correct way is to check the target column's vendor type, and convert to a JDBC type
         * 
         * @param stmt
         *            the statement to set the value to. Cannot be null.
         * @param paramIndex
         *            the index, starting from 1
         * @param value
         *            the value
         * @param sqlType
         *            the SQL type
         * @throws SQLException
         */
        private void setParameter(PreparedStatement stmt, int paramIndex, Object value, int sqlType) throws SQLException {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Setting prepared statement parameter " + paramIndex + " with value " + value + " and SQL type " + sqlType + " in database " + dbType);
            }
                        
            // ugly but these checks are necessary
            if (value == null) {
                // outside SQL Server, a null unicode string is set as null using Types.VARCHAR
                if (dbType != DatabaseType.SQLServer && sqlType == Types.NVARCHAR) {
                    // Outside SQL Server, a null Unicode string is bound as VARCHAR.
                    stmt.setNull(paramIndex, Types.VARCHAR);
                } else {
                    stmt.setNull(paramIndex, sqlType);
                }
            } else {
                switch (sqlType) {
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        // String types expect a String value; any other value type fails the cast.
                        stmt.setString(paramIndex, (String) value);
                        break;
                    
                    case Types.BIGINT:
                    case Types.INTEGER:
                        // Numeric values are converted through Number, so Long, Integer and Double
                        // are all accepted.
                        stmt.setLong(paramIndex, ((Number) value).longValue());
                        break;
                    
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        stmt.setDouble(paramIndex, ((Number) value).doubleValue());
                        break;
                        
                    default:
                        // Types not listed, including OTHER, are passed to the driver through
                        // setObject with that type.
                        stmt.setObject(paramIndex, value, sqlType);
                        break;
                }
            }
        }
    }


    /**
     * Worker to simulate an audience ID.
     * 
     */
    private class SimulatorWorker implements Callable<Void> {
        /**
         * The audience ID to be simulated.
         */
        private final NameValuePairImpl[] audienceId;

        /**
         * Constructor.
         * 
         * @param audienceId
         *            the audience ID name-values to be simulated. Cannot be null.
         */
        public SimulatorWorker(NameValuePairImpl [] audienceId) {
            this.audienceId = audienceId;
        }

        /**
         * Simulate the given audience ID.
         * <p>
         * The simulation runs a batch of Direct-Touch commands:
         * <ol>
         * <li>Start session</li>
         * <li>Get profile</li>
         * <li>Get offers in each interaction point</li>
         * <li>End session</li>
         * </ol>
         * 
         * @return null
         */
        @Override
        public Void call() throws SimulatorException {
            // Set before anything else. The waiting loop reads 0 as "not started" and times the
            // task from this value.
            startTime = System.currentTimeMillis();

            SimulatorBean cfgBean = ConfigurationManager.getInstance().getSimulatorBean();

            Set<String> profileFields = request.getProfileFields();
            boolean saveProfileFields = (profileFields != null && !profileFields.isEmpty());
            
            List<Command> commands = new ArrayList<Command>();

            // Start session
            CommandImpl cmdStartSession = new CommandImpl();
            cmdStartSession.setMethodIdentifier("startSession");
            cmdStartSession.setInteractiveChannel(icName);
            cmdStartSession.setAudienceLevel(request.getAudienceLevel());
            cmdStartSession.setAudienceID(audienceId);
            
            // Instruct the server not to check any existing session
            cmdStartSession.setDebug(false);
            // The batch always starts a new session rather than reusing one.
            cmdStartSession.setRelyOnExistingSession(false);
            
            // this parameter marks the session as a simulation round
            List<NameValuePair> sessionParams = new ArrayList<NameValuePair>();
            // Marks the session as a simulation. Scenario parameters are added after it.
            sessionParams.add(new NameValuePairImpl(InternalReservedFields.IsSimulation.name(), "numeric", 1.0));
            sessionParams.addAll(request.getParameters());
            
            if (saveProfileFields) {                
                StringBuilder fieldNames = new StringBuilder();
                for (String pf : profileFields) {
                    fieldNames.append(pf).append("|");
                }
                // Field names are joined with "|" and the trailing separator is removed. For
                // example, Age and Income give "Age|Income".
                sessionParams.add(new NameValuePairImpl("UACIProfileFields", "string", fieldNames.substring(0, fieldNames.length() - 1)));
            }
            cmdStartSession.setEventParameters(sessionParams.toArray(new NameValuePairImpl[0]));
            commands.add(cmdStartSession);

            // Get profile if profile fields are to be saved
            if (saveProfileFields) {
                CommandImpl cmdGetProfile = new CommandImpl();
                cmdGetProfile.setMethodIdentifier("getProfile");
                commands.add(cmdGetProfile);
            }

            // Get offers
            for (String ip : interactionPoints) {
                CommandImpl cmdGetOffers = new CommandImpl();
                cmdGetOffers.setMethodIdentifier("getOffers");
                cmdGetOffers.setInteractionPoint(ip);
                // Each interaction point asks for at most the configured maximum number of offers.
                cmdGetOffers.setNumberRequested(cfgBean.getMaxOffersToInclude());

                commands.add(cmdGetOffers);
            }

            // End session
            CommandImpl cmdEndSession = new CommandImpl();
            cmdEndSession.setMethodIdentifier("endSession");
            commands.add(cmdEndSession);

            // session ID built from the hash code of the audience ID array and the current time
            String sessionId = "Coverage-" + audienceId.hashCode() + "-" + System.currentTimeMillis();
                        
            // run batch
            if (_logger.isTraceEnabled()) {
                _logger.trace("Starting simulation session " + sessionId + " for audience ID " + Arrays.asList(audienceId));
            }
            
            BatchResponse response = null;
            try {
                // All commands run as one batch under a session ID built from the audience array's
                // hash code and the current time.
                response = (new InteractServiceWorker()).executeBatch(sessionId, commands.toArray(new Command[0]));
            } catch (Exception e1) {
                _logger.warn("Error running batch for audience ID " + Arrays.asList(audienceId), e1);
                throw new SimulatorException(SimulatorStatusCodes.GENERIC_ERROR, e1);
            }
            
            if (_logger.isTraceEnabled()) {
                _logger.trace("Finished simulation session " + sessionId + " for audience ID " + Arrays.asList(audienceId));
            }
            
            // gather data and offers from the responses
            com.pridaria.interact.api.Response [] cmdResponses = response.getResponses();
            // sanity: must match
            if (cmdResponses.length == commands.size()) {
                // Responses are matched to commands by position. If the counts differ, no result
                // is queued for this audience, but audienceLeft is still decremented below.
                SimulationResult result = null;
                for (int idx = 0; idx < commands.size(); idx++) {
                    Command cmd = commands.get(idx);                    
                    com.pridaria.interact.api.Response res = cmdResponses[idx];
                    // startSession is always the first command, so result is created here before
                    // any getProfile or getOffers response is handled.
                    if ("startSession".equals(cmd.getMethodIdentifier())) {
                        // startSession: instantiate audience ID for which results are gathered for
                        result = new SimulationResult(audienceId);
                    } else if ("getProfile".equals(cmd.getMethodIdentifier())) {
                        // getProfile: save profile info
                        NameValuePair [] profileAttributes = res.getProfileRecord();
                        result.setProfileAttributes(profileAttributes);
                        if (_logger.isTraceEnabled()) {
                            _logger.trace("Profile attributes for audience ID " + Arrays.asList(audienceId));
                        }
                    } else if ("getOffers".equals(cmd.getMethodIdentifier()) && res.getOfferList() != null) {
                        // getOffers: cache (zone, offer) pairs into the result
                        Offer[] offers = res.getOfferList().getRecommendedOffers();
                        if (offers != null && offers.length > 0) {                                                                
                            for (Offer o : offers) {
                                // Only OfferImpl offers are recorded, because only they expose
                                // zone, segment and offer IDs.
                                if (o instanceof OfferImpl) {
                                    OfferImpl internalOffer = (OfferImpl) o;
                                    result.addOffer(internalOffer.getZoneId(), internalOffer.getSegmentId(), internalOffer.getOfferId());
                                    if (_logger.isTraceEnabled()) {
                                        _logger.trace("Get offer " + internalOffer.getOfferId() + " for audience ID " + Arrays.asList(audienceId) + " with segment " + internalOffer.getSegmentId() + " and zone " + internalOffer.getZoneId());
                                    }
                                }
                            }
                        }                            
                    }
                }
                
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Retrieved result: " + result);
                }
    
                // A result is queued only when the response count matched.
                resultQ.offer(result);
            }

            // Determine whether to persist results in order to free up memory            
            int numberOfResultsToBePersisted = audienceLeft.decrementAndGet();

            // The decrement comes after the result is queued, so the worker that brings the count
            // to zero flushes with its own result already in the queue.
            if (_logger.isTraceEnabled()) {
                _logger.trace("ResultQ size: " + resultQ.size() + ", numberOfResultsToBePersisted: "
                        + numberOfResultsToBePersisted);
            }

            // flush the queue if necessary after adding the result
            if ((resultQ.size() >= insertBatchSize) || (numberOfResultsToBePersisted <= 0)) {
                try {
                    persister.persistResults();
                } catch (SimulatorException e) {
                    // The error is kept in globalError so runCoverage can report it. It is also
                    // rethrown, so the task's future fails and the waiting loop ends the run with
                    // GENERIC_ERROR.
                    globalError = e;
                    throw e;
                }
            }

            return null;
        }

        /**
         * Gets the audience ID processed.
         * 
         * @return the audienceId. Can be null.
         */
        public NameValuePairImpl [] getAudienceId() {
            return audienceId;
        }
        
        /**
         * The time when the worker starts to simulate the audience.
         */
        private long startTime;
        
        /**
         * Gets the {@link System#currentTimeMillis()} when the worker starts to run.
         * 
         * @return the start time
         */
        public long getStartTime() {
            return startTime;
        }
    }
}
