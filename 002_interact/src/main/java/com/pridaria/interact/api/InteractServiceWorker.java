/*
 * Runs client API commands against a visitor session: executeBatch takes the session lock through
 * the session manager, sends each command by method name to startSession, getOffers, postEvent and
 * the others, and closes the manager when done. Commands in one batch share the instance's session
 * manager and cached session. prepareSession loads that session on first need and checks it
 * against the current deployment of its interactive channel. Audience changes go through
 * processAudience, which loads profile data while two static executor pools load pattern states
 * and table-driven offers. Commands catch runtime exceptions and report them, like validation
 * failures, as advisory messages on the response.
 */
package com.pridaria.interact.api;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.unica.campaign.core.exceptions.unchecked.BugException;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffersBySQLKey;
import com.pridaria.interact.cache.CacheStatsBean;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.ConfigurationSettingsHolder;
import com.pridaria.interact.configuration.bean.OffersByRawSQLBean;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.EventProcessor;
import com.pridaria.interact.eventhandler.eventactions.ConditionalEventAction;
import com.pridaria.interact.eventhandler.eventpatterns.ConditionalEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.IEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.IStatefulEventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.offersuppression.OfferSuppressionType;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.eventhandler.eventpatterns.state.reset.EventPatternResetManager;
import com.pridaria.interact.exceptions.AudienceIDNotFoundException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartUtil;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LoggingUtils;
import com.pridaria.interact.macrolang.OfferInclusionRuleParserImpl;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.InteractServletContext;
import com.pridaria.interact.runtime.InternalReservedFields;
import com.pridaria.interact.runtime.OffersBySQLManager;
import com.pridaria.interact.runtime.types.EventType;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.session.InteractSessionData;
import com.pridaria.interact.session.InteractSessionManager;
import com.pridaria.interact.treatment.OfferCodeCellCodeKey;
import com.pridaria.interact.treatment.TreatmentManager;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IScoreOverride;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.util.CaseInsensitiveHashMap;
import com.pridaria.interact.util.InteractExecutor;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * The interface to Interact functionality.
 * 
 */

public class InteractServiceWorker {

    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property is set to
     * "true", ignoring case. When true, a visitor whose audience ID is missing from the profile
     * table gets only a debug log instead of a warning message on the response.
     */
    private static final boolean suppressWarningOnAnonymousUser = Boolean.getBoolean("com.pridaria.interact.suppressWarningOnAnonymousUser");
    /**
     * When the system property is "true", executeBatch logs one info line per batch with the
     * command list, session ID, audience and the start and finish times.
     */
    private static final boolean logTimeInfoPerSession = Boolean.getBoolean("com.ibm.interact.logTimeInfoPerSession");
    /**
     * Session ID written into the thread name by getVersion, which runs without a session.
     */
    private static final String SESSIONID_NA = "N/A";
    
    private static InteractLogger logger = InteractLogger.getLogger(InteractServiceWorker.class);
    /**
     * Pools shared by every worker: processAudience submits pattern state loading here and
     * table-driven offer loading to the next pool. Each stays null when its configured thread
     * count is zero or less; initialize creates them and the reinit methods create or resize them.
     */
    private static ExecutorService patternStateLoaderExecutor = null;
    private static ExecutorService tableOffersLoaderExecutor = null;

    /**
     * Set by the first initialize so that later calls return without taking the class lock.
     */
    private static AtomicBoolean _initialized = new AtomicBoolean(false);
    /**
     * Creates the two loader pools from configuration once per JVM. The flag is checked outside
     * the lock and set inside it; two threads can both pass the check, but a pool is only created
     * while it is still null, so the second thread creates nothing new.
     */
    public static void initialize() {
        if (_initialized.get()) {
            return;
        }
        synchronized (InteractServiceWorker.class) {
            // A configured thread count of zero or less leaves the pool null.
            if (patternStateLoaderExecutor == null) {
                int patternLoadingThreads = ConfigurationManager.getInstance().getServicesBean().getPatternStateLoadingThreads();
                if (patternLoadingThreads > 0) {
                    patternStateLoaderExecutor = Executors.newFixedThreadPool(patternLoadingThreads);
                }
            } 
            if (tableOffersLoaderExecutor == null) {
                int offerLoadingThreads = ConfigurationManager.getInstance().getProfileBean().getOfferLoadingThreads();
                if (offerLoadingThreads > 0) {
                    tableOffersLoaderExecutor = Executors.newFixedThreadPool(offerLoadingThreads);
                }
            }
            _initialized.set(true);
        }
    }

	/**
	 * Opened per batch by executeBatch from the batch's session ID and used by every command for
	 * getSession, createSession, updateSession and removeSession; it is not opened when the
	 * session ID is null.
	 */
	private InteractSessionManager sessMgr = null;
	/**
	 * Session cached on the worker and shared by the commands of a batch: startSession sets it,
	 * and prepareSession fetches it from the session manager only while it is null, so later
	 * commands in the same batch reuse the loaded object.
	 */
	InteractSession session = null;
	
	/*
	 * Interact Messages should be generated if match found in mapping in this object.
	 * In Runtime StatusCode values can be suppressed or forced to overwrite the default StatusCodes.
	 * 
	 * The values will be in to:
	 *  **clientAPI method name associated with the InteractMsgCode
	 *  **Runtime InteractMsgCode
	 *  **The StatusCode override value expected
	 */
  static Map<String, HashMap<Integer,Integer>> interactMsgCodeMap = new TreeMap<String, HashMap<Integer,Integer>>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Counts logged failures of overrideStatusCodeIfOptionalJVMParameterSpecified; logging of such
	 * failures stops once it reaches ten. It is a plain static int shared by all workers.
	 */
	static int overrideErrorCount = 0;
	
	static {
		// The override map is filled once at class load from the InteractMsgCode system property;
		// a later change to the property is not parsed again.
		initInteractMsgCodeMap();
	}
	
	/**
	 * Number of session dumps written by getOffers after a runtime exception, shared by all
	 * workers and compared with the dumpSessionMax limit read there.
	 */
	public static AtomicInteger numberOfTimesWeAlreadyDumpedSessionOnRunException = new AtomicInteger();

	/**
	 * Answers with a fixed API version and success. It needs no session, which is why executeBatch
	 * runs it even when the session manager could not be opened. The getVersion monitor stats are
	 * updated in the finally block on every path.
	 */
	private Response getVersion() {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_getVersion_Begin);

            long start = System.currentTimeMillis();
            String origName = setThreadName("getVersion", 
                    SESSIONID_NA);
    
            ResponseImpl res = new ResponseImpl();
            try {
                res.setApiVersion("1.0.0");
                res.setStatusCode(Response.STATUS_SUCCESS);
    
                if (logger.isDebugEnabled()) {
                    logger.debug("InputParameters:" + convertParametersIntoString());
                }

            } catch (RuntimeException re) {
                // A runtime exception leaves an error message on the response holding the
                // exception class and text.
                String message = AdvisoryMessageCodesUtil.createMsg( 
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                        "getVersion", 
                        "-");
                ResponseImpl.addMessage(res, 
                        Response.STATUS_ERROR, 
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                        message,
                        getExceptionMessage(re));
                logger.error(message, re);   
                return res;
            } finally {
                resetThreadName(origName);
                ServiceAPIMonitorObject.getInstance().updateGetVersionStats(start);
            }
            return res;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_getVersion_End);
        }
	}
	
	
	/**
	 * Ends the visitor session by removing it through the session manager. When
	 * verifySessionExistence is set, or no earlier command loaded a session, prepareSession
	 * fetches it and reports a missing one at warning severity. Otherwise the cached session is
	 * used directly, with only the system event logged and the session's debug flag applied.
	 */
	private Response endSession(String sessionID, boolean verifySessionExistence) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_endSession_Begin);

            long start = System.currentTimeMillis();
            String origName = setThreadName("endSession", 
                    sessionID);
            
            DeploymentCache deploymentCache = null;
            
            ResponseImpl res = new ResponseImpl();
            try {
                res.setStatusCode(Response.STATUS_SUCCESS);
                res.setApiVersion("1.0.0");
                res.setSessionID(sessionID);
    
                if (logger.isDebugEnabled()) {
                    logger.debug("InputParameters:" + convertParametersIntoString(sessionID));
                }
                
                // An endSession that opens the batch, or follows commands that loaded no session
                // (e.g. getVersion), looks the session up; otherwise the session is already loaded.
                if (verifySessionExistence || session == null) {
	                deploymentCache = prepareSession(res, sessionID, EventType.EndSession, start);
	                
	                // A null cache means prepareSession already put a warning or error on the
	                // response, so nothing is removed.
	                if (deploymentCache == null) {
	                    return res;
	                }
                } else {
                	// Repeats what prepareSession does for an already loaded session: log the
                	// EndSession system event, then apply the session's debug flag. No IC-change
                	// reset is done here, matching prepareSession, which does not reset on
                	// EndSession.
                	logSystemEvent(res, sessionID, session, getDeploymentCache(session, res), EventType.EndSession, start);
                	InteractLogger.setLogCfs(session.isDebug());
                }
    
 
                // Removal goes through the session manager; the cached session field keeps its
                // reference.
                sessMgr.removeSession();
    
    
                if (logger.isDebugEnabled()) {
                    logger.debug("endSession complete for:" + sessionID);
                }
            } catch (Exception re) { 
                String message = AdvisoryMessageCodesUtil.createMsg(
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                        "endSession", 
                        sessionID);
                ResponseImpl.addMessage(res, 
                        Response.STATUS_ERROR, 
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                        message,
                        getExceptionMessage(re));
                logger.error(message, re);
                return res;
            } finally {
                // Per-session debug logging is switched off on every exit so it does not carry
                // over to the next use of this thread.
                InteractLogger.setLogCfs(false);
                resetThreadName(origName);
                ServiceAPIMonitorObject.getInstance().updateEndSessionStats(start);
            }
            return res;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_endSession_End);
        }
	}
	
    /**
     * Compares the deployment ID stored on the session with the channel's current one and then
     * stores the current one, so only the first call after a redeployment returns true. Example:
     * the session holds 5 and the cache now holds 6; the call returns true and leaves 6 on the
     * session, so a second call returns false.
     */
    private boolean hasICChangedSinceLastCall(InteractSession session, DeploymentCache deploymentCache) {
        long prevDeploymentId = session.getDeploymentId();
        long currentDeploymentId = deploymentCache.getDeploymentId();
        // The session is updated before the result is returned, so the reset that a true result
        // triggers in prepareSession happens once per redeployment.
        session.setDeploymentId(currentDeploymentId);
        boolean ret = (prevDeploymentId != currentDeploymentId);
        if (ret && logger.isDebugEnabled()) {
            logger.debug("IC " + deploymentCache.getIC().getName() + 
                    " has changed for session " + session.getId() + 
                    "; prev dep id: " + prevDeploymentId +
                    "; new dep id: " + currentDeploymentId);
        }
        
        return ret;
    }
    
    /**
     * Reprocesses the current audience with no parameters and no previous audience, so
     * processAudience takes its defaults: not a simulation, reuse stored pattern states, and a
     * full profile, flowchart and table offer reload.
     */
    private boolean resetSession(InteractSession session, DeploymentCache deploymentCache, ResponseImpl res, String command) {
        try {
            Performance.record(Performance.InteractServiceWorker_resetSession_Begin);
            logger.info("Resetting session for id " + session.getId() + ", command = " + command);
            return processAudience(res, deploymentCache, session, command, null, null);
        } finally {
            Performance.record(Performance.InteractServiceWorker_resetSession_End);
        }
    }



    /**
     * Runs the commands in order under one session lock and returns one response per command in
     * the same order. The batch status starts as error and becomes success once the lock is held;
     * failures of single commands show only in their own responses. The lock is released in
     * finally, and per-batch timing is logged after that.
     */
    public BatchResponse executeBatch(String sessionId, Command[] commands) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_executeBatch_Begin);

            long startTime = System.currentTimeMillis();
            BatchResponseImpl bres = new BatchResponseImpl();
            // Stays the batch result when the system isn't ready, there are no commands, or the
            // session lock can't be taken.
            bres.setBatchStatusCode(Response.STATUS_ERROR);
            bres.setSessionId(sessionId);
            
            // When initialization failed, the batch gets a single error response describing it.
            if (!isSystemReady(bres)) {
                return bres;
            }
            
 
            if (commands == null || commands.length == 0) {
                logger.error("executeBatch submitted with no commands for sessionId:" +
                        sessionId);
                return bres;
            }
            // Builds a plus-joined list such as startSession+getOffers, used as the metrics key
            // and in the per-session timing log.
            StringBuilder cmds = new StringBuilder();
            int idx = 0;
            for (Command c : commands) {
                if (idx > 0) {
                    cmds.append("+");
                }
                cmds.append(c.getMethodIdentifier());
                idx++;
            }
    
            String origName = setThreadName("ExecuteBatch",
                    sessionId);
            IAudienceID audienceId = null;
            // With a null session ID no session manager is opened here, so the loop below answers
            // every command except getVersion with an invalid-session warning.
            if (sessionId != null) {
                sessMgr = InteractSessionManager.open(sessionId);
    
                // A null manager means the session lock could not be obtained; the batch ends
                // before any command runs.
                if (sessMgr == null) {
                    logger.error("Unable to get lock for sessionId:" +
                            sessionId);
                    return bres;
                }
                
                // The audience is captured before the commands run and, if still unknown, again
                // after they finish, so a batch that starts a session still logs its audience.
                if (logTimeInfoPerSession) {
                    InteractSession session = sessMgr.getSession();
                    if (session != null) {
                        audienceId = session.getAudienceId();
                    }
                }
            } 
    
            try {
    
                bres.setBatchStatusCode(Response.STATUS_SUCCESS);
    
                if (logger.isDebugEnabled()) {
                    StringBuilder msg = new StringBuilder("(");
                    for (Command cmd : commands) {
                        msg.append(cmd.getMethodIdentifier()).append(", ");
                    }
                    msg.append(")");
                    logger.debug(sessionId, "Calling executeBatch " +
                            msg.toString() + 
                            " for: " + sessionId);
                }
                List<Response> responses = new ArrayList<Response>(commands.length);
                // One-based position of the command being run; endSession verifies the session
                // only when it is at position 1.
                int cmdIndex = 0;
                for (Command c : commands) {
                    // If sessionId is bad, only public method that should work
                    // is getVersion()
                    if (sessMgr == null &&
                            !"getVersion".equals(c.getMethodIdentifier())) {
                        ResponseImpl errResp = new ResponseImpl();
                        AdvisoryMessageUtil.getInstance().addMessage(logger,
                                errResp,
                                Response.STATUS_WARNING,
                                AdvisoryMessageCodes.INVALID_SESSION_ID,
                                null,
                                sessionId);
                        responses.add(errResp);
                    } else {
                        ++cmdIndex;
                        ResponseImpl response = (ResponseImpl) execute(sessionId, c, cmdIndex);
                        // Applies the status overrides configured through the InteractMsgCode
                        // system property, based on the advisory message codes in this response.
                        overrideStatusCodeIfOptionalJVMParameterSpecified(response, c);
                        responses.add(response);
                    }
                }
                // Converted in command order, including the warnings for commands answered without
                // a session.
                bres.setResponses(responses.toArray(new Response[0]));
                if (logger.isDebugEnabled()) {
                    logger.debug(sessionId, "executeBatch complete for:" +
                            sessionId);
                }
            } finally {
                InteractLogger.setLogCfs(false);
                // Only a manager opened for this batch is closed, releasing the session lock for
                // the next request.
                if (sessMgr != null) {
                    InteractSessionManager.close(sessionId);
                }
                resetThreadName(origName);
                ServiceAPIMonitorObject.getInstance().updateExecuteBatchStats(startTime);
            }
    
            // Timing runs from the start of the batch, so it includes the time spent waiting for
            // the session lock.
            long finishTime = System.currentTimeMillis();
            CacheStatsBean.getInstance().logMetrics("Batch-" + cmds.toString(),
    				MonitoringStatElementType.CounterAndExecTime, finishTime-startTime);        
            if (logTimeInfoPerSession) {
                if (audienceId == null && sessMgr != null) {
                    InteractSession session = sessMgr.getSession();
                    if (session != null) {
                        audienceId = session.getAudienceId();
                    }
                }
                logger.info("Command(s) " + cmds.toString() + " in session " + sessionId + " with audience " + 
                        audienceId + " started at " + new Timestamp(startTime) +
                        " and finished at " + new Timestamp(finishTime));
            }

            return bres;

        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_executeBatch_End);
        }
    }

    /**
     * Dispatches on the command's method identifier, compared ignoring case, passing only the
     * Command fields that method uses; an unknown name gives an error response with
     * COMMAND_METHOD_UNRECOGNIZED. endSession gets cmdIndex so it verifies the session only as the
     * first command.
     */
    private Response execute(String sessionId, Command command, int cmdIndex) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_execute_Begin);

            if (logger.isDebugEnabled()) {
                logger.debug("Calling CommandUtil.execute");
            }
    
            String commandString = command.getMethodIdentifier();
    
            if ("startSession".equalsIgnoreCase(commandString)) {
                return startSession(sessionId,
                        command.getInteractiveChannel(),
                        command.getAudienceID(), 
                        command.getAudienceLevel(),
                        command.getEventParameters(),
                        command.getRelyOnExistingSession(),
                        command.getDebug());
            } else if ("endSession".equalsIgnoreCase(commandString)) {
                // verify session existence only when endSession is the first command in a batch
                return endSession(sessionId, cmdIndex == 1);
            } else if ("getOffers".equalsIgnoreCase(commandString)) {
                return getOffers(sessionId,
                        command.getInteractionPoint(),
                        command.getNumberRequested());
            } else if ("getOffersForMultipleInteractionPoints".equalsIgnoreCase(commandString)) {
                return getOffersForMultipleInteractionPoints(sessionId, command.getGetOfferRequests());
            } else if ("getProfile".equalsIgnoreCase(commandString)) {
                return getProfile(sessionId);
            } else if ("getVersion".equalsIgnoreCase(commandString)) {
                return getVersion();
            } else if ("postEvent".equalsIgnoreCase(commandString)) {
                return postEvent(sessionId,
                        command.getEvent(),
                        command.getEventParameters());
            } else if ("setAudience".equalsIgnoreCase(commandString)) {
                return setAudience(sessionId,
                        command.getAudienceID(),
                        command.getAudienceLevel(),
                        command.getEventParameters());
            } else if ("setDebug".equalsIgnoreCase(commandString)) {
                return setDebug(sessionId,
                        command.getDebug());
            }
    
            /* Handle the unknown method name */
            ResponseImpl resp = new ResponseImpl();
            // The error is built by hand here rather than through ResponseImpl.addMessage: one
            // advisory message with message text, code and error level.
            resp.setStatusCode(Response.STATUS_ERROR);
            String message =
                    AdvisoryMessageCodesUtil.createMsg(
                        AdvisoryMessageCodes.COMMAND_METHOD_UNRECOGNIZED, commandString);
            AdvisoryMessageImpl am = new AdvisoryMessageImpl();
            am.setMessage(message);
            am.setMessageCode(AdvisoryMessageCodes.COMMAND_METHOD_UNRECOGNIZED);
            am.setStatusLevel(Response.STATUS_ERROR);
            AdvisoryMessage[] ams = { am };
            resp.setAdvisoryMessages(ams);
            return resp;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_execute_End);
        }
    }
    
    /**
     * Shared start of every session command: maps the event to the command name used in messages,
     * fetches the session if none is cached, finds the deployment cache for its channel, resets
     * the session when the channel was redeployed, logs the system event and applies the session's
     * debug flag. Returns null, after a message was added to the response, when the session or the
     * deployment cache is missing; callers then return the response as it is.
     */
    private DeploymentCache prepareSession(ResponseImpl res, String sessionId, 
    		EventType event, long startTS) {
    	try { //Performance
	        Performance.record(Performance.InteractServiceWorker_prepareSession_Begin);
	        String cmdType = null;
	        int errorSeverity = Response.STATUS_ERROR;
	        boolean resetSessionIfICChanged = true;
	        // EndSession differs from the rest: a missing session is only a warning, and a
	        // redeployment does not reprocess the audience. Every other listed event keeps error
	        // severity and resets on change.
	        switch (event) {
	            case EndSession:
	                cmdType = "endSession";
	                errorSeverity = Response.STATUS_WARNING;
	                resetSessionIfICChanged = false;
	                break;
	            case GetOffer:
	                cmdType = "getOffers";
	                break;
	            case GetOfferForMultiIPs:
	                cmdType = "getOffersForMultipleInteractionPoints";
	                break;
	            case GetProfile:
	                cmdType = "getProfile";
	                break;
	            case SetAudience:
	                cmdType = "setAudience";
	                break;
	            case PostEvent:
	                cmdType = "postEvent";
	                break;
	            case SetDebug:
	                cmdType = "setDebug";
	                break;
	            default:
	                break;
	        }
	        // Only the first session command of a batch reaches the session manager; later ones
	        // reuse the cached session.
	        if (session == null) {
	        	session = getSession(res, sessionId, event, errorSeverity, AdvisoryMessageCodes.INVALID_SESSION_ID);
	        }
	        if (session == null) {
	            return null;
	        }
	
	        DeploymentCache deploymentCache = getDeploymentCache(session, res);
	        if (deploymentCache == null) {
	            return null;
	        }
	        
	        // The short-circuit keeps EndSession from recording the new deployment ID on the
	        // session. The reset's result is ignored, and the command goes on with whatever state
	        // the reset left.
	        if (resetSessionIfICChanged && hasICChangedSinceLastCall(session, deploymentCache)) {
	            resetSession(session, deploymentCache, res, cmdType);
	        }
	        // postEvent logs its own event later through logUserEvent, so it is left out here.
	        if (event != EventType.PostEvent) { // postEvent logs its own event through logUserEvent()
	        	logSystemEvent(res, sessionId, session, deploymentCache, event, startTS);
	        }
	        // setDebug applies its new flag itself, so the stored flag is not applied here.
	        if (event != EventType.SetDebug) {
	            InteractLogger.setLogCfs(session.isDebug());	        	
	        }
	        return deploymentCache;	       
        } finally {
            Performance.record(Performance.InteractServiceWorker_prepareSession_End);        	
        }
    }



	/**
	 * Returns up to numberRequested offers for one interaction point. The steps run in order:
	 * prepare the session, validate the request, require an audience, merge offers loaded by SQL,
	 * resolve the interaction point, wait for segmentation, then ask the treatment manager for
	 * recommendations. With no recommendations the point's default string is returned and, if
	 * enabled, logged as defaulted; in both cases the point is recorded on the session and the
	 * session is saved.
	 */
	private Response getOffers(String sessionId,
	        String iPoint, 
	        int numberRequested) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_getOffers_Begin);

            long start = System.currentTimeMillis();
            String origName = setThreadName("getOffers", 
                    sessionId);
            ResponseImpl res = new ResponseImpl();
    
            res.setStatusCode(Response.STATUS_SUCCESS);
            res.setApiVersion("1.0.0");
            res.setSessionID(sessionId);
    
            boolean noOffersServed = true;
            
            DepIntPoint ip = null; 
            
            // Separate timer for the GrabSession measurement; it is restarted before each later
            // measured step, while start covers the whole call.
            long startTS = System.currentTimeMillis();
            DeploymentCache deploymentCache = prepareSession(res, sessionId, EventType.GetOffer, start);
            ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.GrabSession, startTS);
            if (deploymentCache == null) {
            	resetThreadName(origName);
                return res;
            }
    
    		/* Do basic validate for the GetOfferRequest */
    		GetOfferRequest request = new GetOfferRequest(numberRequested, 
    				2);
    		// The duplication policy is fixed at 2 for this single-point call;
    		// isGetOfferRequestValid still checks it against GetOfferRequest's valid policies,
    		// together with a positive count and a known interaction point.
    		request.setIpName(iPoint);
    		if (!isGetOfferRequestValid(res, deploymentCache, request)) {
                resetThreadName(origName);
    			return res;
    		}      
            
            if (logger.isDebugEnabled()) {
                logger.debug("InputParameters: " +
                        convertParametersIntoString(sessionId, 
                                iPoint, 
                                numberRequested));
            }
    
            startTS = System.currentTimeMillis();

            // A session without an audience ID cannot be scored, so the call ends with an
            // invalid-session error.
            if (null == session.getAudienceId()) {
                String message =
                        AdvisoryMessageCodesUtil.createMsg( 
                                AdvisoryMessageCodes.INVALID_SESSION_ID, 
                                sessionId, 
                                "getOffers");
                ResponseImpl.addMessage(res, 
                        Response.STATUS_ERROR, 
                        AdvisoryMessageCodes.INVALID_SESSION_ID, 
                        message, 
                        "");
                logger.error(message);
                 return res;
            }
            // The offers loaded by SQL are made available to the session; nothing is
            // loaded when offers by SQL are disabled
            
            session.addOffersBySQLByOfferCodeMap(loadOffersBySQL(res, session,"getOffers",deploymentCache));
            Performance.record(Performance.InteractServiceWorker_getOffers_addOffersBySQLByOfferCodeMap);
            
    		ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.LoadOffersBySQLatGetOffer, startTS);

            // The point was already checked in isGetOfferRequestValid; this lookup fetches the
            // object and reports a missing one again.
            ip = getInteractionPoint(res,
                                     sessionId, 
                                     session,
                                     deploymentCache,
                                     iPoint);
            
            if (ip == null) {
                resetThreadName(origName);
                return res;
            }
    
            if (logger.isDebugEnabled()) {
                logger.debug("getting offers for ip" +
                        ip);
            }
            
            startTS = System.currentTimeMillis();
            // Waits on the segmentation started by processAudience so that
            // processSegmentationStatus and the treatment manager read its result.
            session.waitForFlowchart(res);
            Performance.record(Performance.InteractServiceWorker_getOffers_FinishedWaitingForSegmentationResult);
            ServiceAPIMonitorObject.getInstance().updateWaitForFlowchartStats(startTS);

            OfferListImpl ol = new OfferListImpl();
            ol.setInteractionPointName(ip.getName());
            
            

            // The list is attached before it is filled, so a response that ends in an exception
            // still carries it with its interaction point name.
            res.setOfferList(ol);
            
            Performance.record(Performance.InteractServiceWorker_getOffers_setOfferListAndInteractionPointName);
            
            try {

                // Adds warnings for failed or still-running flowcharts; its return value is not
                // used here.
                processSegmentationStatus(res, sessionId, session);
                
                // invoke realtime optimizer
                Performance.record(Performance.InteractServiceWorker_getOffers_processedSegmentationStatus);
                if (logger.isDebugEnabled()) {
                    logger.debug("calling treatmentManager for this visitor");
                }

                List<ITreatment> recommended = null;
                try {
                    // The last argument asks for enriched treatments. A SystemException becomes an
                    // error message and leaves recommended null, which falls through to the
                    // default string.
                    recommended = TreatmentManager.getInstance().getRecommendedTreatmentList(iPoint, numberRequested, session, deploymentCache, true /*enrichTreatment*/);
                    Performance.record(Performance.InteractServiceWorker_getOffers_gotRecommendedTreatmentList);
                } catch (SystemException e) {
                    logger.error(e.getLocalizedMessage(), e);
                    AdvisoryMessageUtil.getInstance().addMessage(logger,
                            res,
                            Response.STATUS_ERROR,
                            AdvisoryMessageCodes.ERROR_WHILE_LOADING_RECOMMENDED_OFFERS,
                            e.getMessage(),
                            sessionId);
                    Performance.record(Performance.InteractServiceWorker_getOffers_gotRecommendedTreatmentListException);
                }

                if (recommended != null && recommended.size() > 0) {
                    Offer[] offers = OfferUtil.convertTreatmentToOffer(session, recommended);

                    ol.setRecommendedOffers(offers);

                    noOffersServed = false;

                    if (logger.isDebugEnabled()) {
                        logger.debug("Returning this many offers:" +
                                recommended.size());
                    }
                }
                Performance.record(Performance.InteractServiceWorker_getOffers_convertAndAddTreatmentsToOffers);
                // Example: zero recommendations for a point whose default string is "No offer"
                // returns "No offer" and, when defaulted stats logging is on, logs one defaulted
                // hit with an empty Segment.
                if (noOffersServed) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("no offers served; serving defaultString:" +
                                ip.getDefaultString() + " from ip: " +
                                ip.getName());
                    }
                    ol.setDefaultString(ip.getDefaultString());
                    try {
                        if (ServicesManager.isDefaultedStatsLogEnabled()) {
                            // Create a dummy Segment Obj
                            Segment segment = new Segment();
                            ServicesManager.getServicesInstance()
                                    .logDefaultedStats(session
                                            .getInteractiveChannelId(), ip
                                            .getId(), ip.getName(), segment,
                                            new Date());
                        }
                    } catch (SystemException e) {
                        // A failure to log defaulted stats is only a warning here; the default
                        // string is still returned.
                        AdvisoryMessageUtil.getInstance().addMessage(logger,
                                res,
                                Response.STATUS_WARNING,
                                AdvisoryMessageCodes.ERROR_WHILE_LOGGING_DEFAULT_TEXT_STATISTICS,
                                e.getMessage(),
                                sessionId);
                    }
                }
                // Recorded after serving so the session keeps its last interaction point;
                // updateSession then writes the session back through the session manager.
                session.setInteractionPoint(ip.getId(), ip.getName());
                Performance.record(Performance.InteractServiceWorker_getOffers_logStatsAndUpdateInteractionPoint);
                sessMgr.updateSession(session);
                Performance.record(Performance.InteractServiceWorker_getOffers_UpdateSession);
                // Session context is attached only when the Performance monitor marks this call as
                // too slow.
                if (Performance.isMaxDurationExceeded()) {
                    Performance.attachData("SessionId", session.getId());
                    Performance.attachData("ICName", session.getInteractiveChannelName());
                    Performance.attachData("IPName", session.getInteractionPointName());
                    Performance.attachData("AudienceLevel", session.getAudienceId().getAudienceLevel());
                    Performance.attachData("AudienceId", session.getAudienceId());
                    Performance.attachData("Segments", session.getSegments());
                    Performance.attachData("OffersCount", session.getLastRecommendedList().size());
                    Performance.attachData("OffersReturned", session.getLastRecommendedList());
                }
                
            } catch (RuntimeException re) {
                Performance.record(Performance.InteractServiceWorker_getOffers_RuntimeException_Start);
                AdvisoryMessageUtil.getInstance().addMessage(logger,
                        res,
                        Response.STATUS_ERROR,
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED,
                        getExceptionMessage(re),
                        "getOffers",
                        sessionId);
                logger.error("Exception while process session " + session, re);
                
                // Read from a system property, default 0, meaning no dumps; -1 removes the limit.
                // Example: with a limit of 2 the first two runtime exceptions across all workers
                // each write a file named interact_session_dump, then the current millis, then the
                // session ID's hash, with a .bin ending.
                int numberOfTimesWeShouldDump = getPropertyWithDefault("com.unica.interact.dumpSessionMax", 0);

                if (session != null && ((numberOfTimesWeAlreadyDumpedSessionOnRunException.get() < numberOfTimesWeShouldDump) || numberOfTimesWeShouldDump == -1)) {
                    String filename = "interact_session_dump" + "." + System.currentTimeMillis() + "." + sessionId.hashCode() + ".bin";
                    LoggingUtils.saveObject(session, filename);
                    numberOfTimesWeAlreadyDumpedSessionOnRunException.incrementAndGet();
                }
                Performance.record(Performance.InteractServiceWorker_getOffers_RuntimeException_End);
                return res;
            } finally {
                if (logger.isDebugEnabled()) {
                	logger.debug("getOffers call completed");
                }
                InteractLogger.setLogCfs(false);
                resetThreadName(origName);
                ServiceAPIMonitorObject.getInstance().updateGetOffersStats(start);
                Performance.record(Performance.InteractServiceWorker_getOffers_updateGetOffersStats);
            }
    
            return res;
        
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_getOffers_End);
        }
	}
	
	/**
	 * Same flow as getOffers for several interaction points at once: every request is validated
	 * first, offers by SQL are merged, segmentation is awaited, and one treatment manager call
	 * returns one list per request. The response gets one offer list per request in request order,
	 * each holding either recommended offers or the point's default string. The session's current
	 * interaction point is cleared afterwards, since no single point applies.
	 */
	private Response getOffersForMultipleInteractionPoints(String sessionId, GetOfferRequest[] requests) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_Begin);

            long start = System.currentTimeMillis();
            String origName = setThreadName("getOffersForMultipleInteractionPoints", 
                    sessionId);
            ResponseImpl res = new ResponseImpl();
    
            res.setStatusCode(Response.STATUS_SUCCESS);
            res.setApiVersion("1.0.0");
            res.setSessionID(sessionId);
    
            long startTS = System.currentTimeMillis();
            DeploymentCache deploymentCache = prepareSession(res, sessionId, EventType.GetOfferForMultiIPs, start);
            ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.GrabSession, startTS);
            if (deploymentCache == null) {
            	resetThreadName(origName);
                return res;
            }
            
    		/* Do basic validate for each GetOfferRequest */
            for (GetOfferRequest request : requests) {            
	        	// Stops at the first invalid request, so later requests get no messages.
	        	if (!isGetOfferRequestValid(res, deploymentCache, request)) {
	                resetThreadName(origName);
	                return res;
	        	}
    		}
    		
            if (logger.isDebugEnabled()) {
                logger.debug("InputParameters:" +
                        convertParametersIntoString(sessionId, 
                                requests.toString()));
            }

            startTS = System.currentTimeMillis();
            session.addOffersBySQLByOfferCodeMap(loadOffersBySQL(res, session, "getOffersForMultipleInteractionPoints", deploymentCache));

            Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_addOffersBySQLByOfferCodeMap);
            ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.LoadOffersBySQLatGetOffer, startTS);
            
            long startFlowchart = System.currentTimeMillis();
            session.waitForFlowchart(res);
            Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_WaitedForSegmentationResult);
            ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.WaitingForFlowchart, startFlowchart);

            try {
                session.clearLastRecommendedList();
                
                processSegmentationStatus(res, sessionId, session);
                
                Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessedSegmentationStatus);
                
                // invoke realtime optimizer

                List<List<ITreatment>> recommendedTrmtLists = null;
                // One result list per request, read back by index below, so its order must match
                // the requests array.
                recommendedTrmtLists = TreatmentManager.getInstance().getRecommendedTreatmentList(requests, session, deploymentCache, true /*enrichTreatment*/);
                
                
                try {
                    Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessAllGetOffersRequests_Begin);
    	            for (int idx = 0; idx < requests.length; idx++) {
    	            	try {
    		                Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessIndividualGetOfferRequest_Begin);
                            OfferListImpl ol = new OfferListImpl();
                            String ipName = requests[idx].getIpName();
        		            ol.setInteractionPointName(ipName);
    	            	    res.addOfferList(ol);
    	            	    
                            // Each request's point was validated before the loop, so it is used
                            // here without another null check.
                            DepIntPoint ip = deploymentCache.getInteractionPoint(ipName);
                            List<ITreatment> recommended = recommendedTrmtLists.get(idx);
    
                            boolean noOffersServed = false;
                            // A null or empty list for a request counts as no offers and gives
                            // that offer list the default string.
                            noOffersServed = (recommended == null) || recommended.isEmpty();
                            if (noOffersServed) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("no offers served; serving defaultString:" +
                                            ip.getDefaultString() + " from ip: " +
                                            ip.getName());
                                }
                                ol.setDefaultString(ip.getDefaultString());
                                try {
                                    if (ServicesManager.isDefaultedStatsLogEnabled()) {
                                        // Create a dummy Segment Obj
                                        Segment segment = new Segment();
                                        ServicesManager.getServicesInstance()
                                                .logDefaultedStats(session
                                                        .getInteractiveChannelId(), ip
                                                        .getId(), ip.getName(), segment,
                                                        new Date());
                                    }
                                } catch (SystemException ex) {
                                    // A failure to log defaulted stats is an error here, while the
                                    // single-point getOffers reports it as a warning.
                                    AdvisoryMessageUtil.getInstance().addMessage(logger,
                                            res,
                                            Response.STATUS_ERROR,
                                            AdvisoryMessageCodes.ERROR_WHILE_LOGGING_DEFAULT_TEXT_STATISTICS,
                                            null,
                                            sessionId);
                                }
                                
                            } else {
    			                Offer[] offers = OfferUtil.convertTreatmentToOffer(session, recommended);
    		                    ol.setRecommendedOffers(offers);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Returning this many offers:" + recommended.size());
                                }
    	                    }
    	            	} finally {
    				        Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessIndividualGetOfferRequest_End);
    	            	}
    	            }
                } finally {
                    Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_ProcessAllGetOffersRequests_End);
                }
            	// Zero and null clear the session's interaction point because the call covered
            	// several points.
            	session.setInteractionPoint(0L, null);
            	sessMgr.updateSession(session);
            	Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_UpdatedSession);
            } catch (Exception re) {
                AdvisoryMessageUtil.getInstance().addMessage(logger,
                        res,
                        Response.STATUS_ERROR,
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED,
                        re.getMessage(),
                        "getOffers",
                        sessionId);
                return res;
            } finally {
                logger.debug("getOffers call completed");
                InteractLogger.setLogCfs(false);
                resetThreadName(origName);
                ServiceAPIMonitorObject.getInstance().updateGetOffersStats(start);
            }
    
            return res;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_getOffersForMultipleInteractionPoints_End);
        }
	}

	/**
	 * Returns session data as name-value pairs, limited to the fields named in UACIProfileFields
	 * when that is set. getFieldNamesToQuery picks the names and NVPUtil converts the session
	 * values for them.
	 */
	private Response getProfile(String sessionID) {

	    try { // Performance

	        Performance.record(Performance.InteractServiceWorker_getProfile_Begin);
    
            long start = System.currentTimeMillis();
            String origName = setThreadName("getProfile", 
                    sessionID);
            ResponseImpl res = new ResponseImpl();
            
            try {
                
                res.setStatusCode(Response.STATUS_SUCCESS);
                res.setApiVersion("1.0.0");
                res.setSessionID(sessionID);
    
                DeploymentCache deploymentCache = prepareSession(res, sessionID, EventType.GetProfile, start);
                if (deploymentCache == null) {
                	return res;
                }
    
                if (logger.isDebugEnabled()) {
                	logger.debug("InputParameters:" +
                			convertParametersIntoString(sessionID));
                }
    
                // getFieldNamesToQuery returns null when there is no session data or no names to
                // show.
                Collection<String> fieldNames = getFieldNamesToQuery(session.getSessionData());
                
                NameValuePair nameValuePairs[] = NVPUtil.convertMapToNVP(session, fieldNames);
    
                Performance.record(Performance.InteractServiceWorker_getProfile_GetFieldNames);
                res.setProfileRecord(nameValuePairs);
                
                Performance.record(Performance.InteractServiceWorker_getProfile_SetProfileRecord);
                if (logger.isDebugEnabled()) {
                    logger.debug(sessionID, 
                            "Calling getProfile completed for " + sessionID);
                }
                
             } catch (RuntimeException re) {
                 String message =
                         AdvisoryMessageCodesUtil.createMsg( 
                             AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                             "getProfile", 
                             sessionID);
                 ResponseImpl.addMessage(res, 
                         Response.STATUS_ERROR, 
                         AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                         message,
                         getExceptionMessage(re));
                 logger.error(message, re);          
                 Performance.record(Performance.InteractServiceWorker_getProfile_Exception);
                 return res;
             } finally {
                 InteractLogger.setLogCfs(false);
                 resetThreadName(origName);
                 ServiceAPIMonitorObject.getInstance().updateGetProfileStats(start);
             }
             return res;
             
	    } finally { // Performance
	        Performance.record(Performance.InteractServiceWorker_getProfile_End);
	    }
	}


	
	/**
	 * Chooses the fields getProfile returns. A UACIProfileFields string is split on the pipe and
	 * each name trimmed: "CustomerID | Age|Score" gives CustomerID, Age and Score. Without it, all
	 * parameter names are used when UACIGetProfileShowDimFields is the number 1; otherwise an
	 * InteractSessionData returns only its top-level names.
	 */
	private Collection<String> getFieldNamesToQuery(IInteractSessionData map) {
	    
	    if (map == null) {
	        return null;
	    }
	    
	    Collection<String> fieldNames = null;
	    
	    Object fieldNamesObj = map.getValue("UACIProfileFields");
	    
	    if (fieldNamesObj instanceof String) {
	        // split takes a regular expression, so the pipe is escaped; an empty string still
	        // yields one empty name.
	        String[] fieldNameAry = ((String) fieldNamesObj).split("\\|"); // Expect a delimited string
	        
	        int countOfFields = fieldNameAry.length;
	        if (countOfFields > 0) {
    	        // Trim all the names
    	        fieldNames = new ArrayList<String>(countOfFields);
    	        for (int idx = 0; idx < countOfFields; idx++) {
    	            String s = fieldNameAry[idx].trim();
    	            fieldNames.add(s);
    	        }
	        }
	    }
	    
	    if (fieldNames == null) {
	        // No requested field names; check whether dimension fields should be shown
	        boolean showDimFields = false;
	        Object showDimFieldsObj = map.getValue("UACIGetProfileShowDimFields");
	        // Only a Double is read, truncated by intValue: 1.0 and 1.9 both enable dimension
	        // fields, 2.0 does not, and a String "1" is ignored.
	        if (showDimFieldsObj instanceof Double) {
	            showDimFields = (((Double)showDimFieldsObj).intValue() == 1);
	        }

	        // No field names submitted
	        Set<String> paramNames = map instanceof InteractSessionData && showDimFields==false ? 
	                                    ((InteractSessionData) map).getTopLevelParameterNames() : 
	                                    map.getParameterNames();
	        // An empty set of names returns null rather than an empty collection.
	        if (paramNames != null && paramNames.size() > 0) {
	            fieldNames = paramNames;
	        } 
	    }
	    
	    return fieldNames;
	}
	
	/**
	 * Records a named event on the session and runs its handlers. After prepareSession the event
	 * is looked up in the deployment cache; when found it is stored on the session and logged as a
	 * user event, expression parameters are evaluated, parameters are added to session data, a
	 * custom logger event is written and EventProcessor runs the event. The session is saved even
	 * when the event name is unknown.
	 */
	private Response postEvent(String sessionId,
	        String eventName,
	        NameValuePair[] parameters) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_postEvent_Begin);
    
            NameValuePair[] processedParameters = null;
            
            long start = System.currentTimeMillis();
            String origName = setThreadName("postEvent", 
                    sessionId);
            ResponseImpl res = new ResponseImpl();
    
            res.setStatusCode(Response.STATUS_SUCCESS);
            res.setApiVersion("1.0.0");
            res.setSessionID(sessionId);
    
            try {
    
            	DeploymentCache deploymentCache = prepareSession(res, sessionId, EventType.PostEvent, start);
            	if (deploymentCache == null) {
                    return res;
                }
        
                if (logger.isDebugEnabled()) {
                    logger.debug("InputParameters:" +
                            convertParametersIntoString(sessionId, 
                                    eventName, 
                                    parameters));
                }
    
                // An unknown name adds INVALID_EVENT_NAME and skips everything up to the session
                // update.
                EventDefinition event = getEvent(res, session, deploymentCache, eventName);
    
                Performance.record(Performance.InteractServiceWorker_postEvent_GetEvent);
                if (event != null) {
                    session.setEvent(event.getId(), eventName);
                    Performance.record(Performance.InteractServiceWorker_postEvent_SetEvent);
                    logUserEvent(res, sessionId, session, deploymentCache, event, start);
                    
                    Performance.record(Performance.InteractServiceWorker_postEvent_LogUserEvent);
                    
                    if (parameters != null && parameters.length > 0) {
                        processedParameters = new NameValuePair[parameters.length];
                        for (int idx = 0; idx < parameters.length; idx++) {
                            NameValuePair nvp = parameters[idx];
                            // Parameters flagged as expressions are evaluated by the offer
                            // inclusion rule parser against the session data and audience ID,
                            // using the table mapping of the session's audience level; the result
                            // replaces the value, keeping the name and declared data type.
                            if ((nvp instanceof NameValuePairImpl) && ((NameValuePairImpl)nvp).isExpression()){
                                try {
                                    OfferInclusionRuleParserImpl parser = (OfferInclusionRuleParserImpl) OfferInclusionRuleParserImpl.getInstance();
                                    EvalContext evalCnxt = parser.createEvalContext(deploymentCache.getTableMappingInfo(session.getAudienceId().getAudienceLevel()), null);
                                    evalCnxt.setSessionData(session.getSessionData());
                                    evalCnxt.setAudienceIds(Arrays.asList(session.getAudienceId()));
                                    Object value = parser.getData(nvp.getValueAsString(), session.getAudienceId(), evalCnxt);
                                    nvp = new NameValuePairImpl(nvp.getName(), nvp.getValueDataType(), value);
                                } catch (SystemException e) {
                                    logger.warn("Error evaluating expression " + nvp.getValueAsString() + " in paramter " + nvp.getName());
                                }
                            }
                            processedParameters[idx] = nvp;
                            
                        }
                    } else {
                        // An empty array, not null, reaches addParametersToSession and
                        // EventProcessor when no parameters came in.
                        processedParameters = new NameValuePair[0];
                    }                    
                    
                    Performance.record(Performance.InteractServiceWorker_postEvent_ProcessParameters);
                    // addParametersToSession returns true in every case, so the custom logger
                    // event and event processing run whenever the event exists.
                    if (InteractServiceWorker.addParametersToSession(session, 
                            processedParameters, 
                            res)) {
                    	logCustomLoggerEvent(res, sessionId, session, event, start);
                        
                        Performance.record(Performance.InteractServiceWorker_postEvent_LogCustomLoggerEvent);
                        EventProcessor evtProcessor = new EventProcessor(res, event, session, processedParameters);
                        evtProcessor.process();
                        Performance.record(Performance.InteractServiceWorker_postEvent_ProcessEvent);
                    }
                }
                sessMgr.updateSession(session);
                if (logger.isDebugEnabled()) {
                    logger.debug(sessionId, 
                            "calling postEvent completed:" + sessionId);
                }
    
             } catch (RuntimeException re) {
                 String message =
                         AdvisoryMessageCodesUtil.createMsg( 
                             AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                             "postEvent", 
                             sessionId);
                 ResponseImpl.addMessage(res, 
                         Response.STATUS_ERROR, 
                         AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                         message, 
                         getExceptionMessage(re));
                 
                 logger.error(message, re);
                 Performance.record(Performance.InteractServiceWorker_postEvent_ExceptionHandler);
                 return res;
             } finally {
                 InteractLogger.setLogCfs(false);
                 resetThreadName(origName);
                 ServiceAPIMonitorObject.getInstance().updatePostEventStats(start);
             }
             return res;
             
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_postEvent_End);
        }
	}

	/**
	 * Turns per-session debug logging on or off and stores the flag on the session, so later
	 * commands apply it through prepareSession. It is the only command for which prepareSession
	 * does not apply the stored flag, because the flag is changing here.
	 */
	private Response setDebug(String sessionId, boolean debug) {
        long start = System.currentTimeMillis();
        String origName = setThreadName("setDebug", 
                sessionId);
        ResponseImpl res = new ResponseImpl();
		
		try {
            res.setStatusCode(Response.STATUS_SUCCESS);
            res.setApiVersion("1.0.0");
            res.setSessionID(sessionId);
    
            if (logger.isDebugEnabled()) {
                logger.debug("InputParameters:" +
                        convertParametersIntoString(sessionId, 
                                debug));
            }
            
            DeploymentCache deploymentCache = prepareSession(res, sessionId, EventType.SetDebug, start);
            if (deploymentCache == null) {
            	return res;
            }
    
            // Applied at once so the rest of this call logs at the new level; the finally block
            // switches it off again for the thread.
            InteractLogger.setLogCfs(debug);
            if (logger.isDebugEnabled()) {
                logger.debug(sessionId, 
                        "setDebug completed for:" + sessionId);
            }
            session.setDebug(debug);
            sessMgr.updateSession(session);
		} catch (RuntimeException re) {
            String message =
                  AdvisoryMessageCodesUtil.createMsg( 
                      AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                      "setDebug", 
                      sessionId);
              ResponseImpl.addMessage(res, 
                      Response.STATUS_ERROR, 
                      AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED, 
                      message, 
                      getExceptionMessage(re));
              logger.error(message, re);
		} finally {
            InteractLogger.setLogCfs(false);
            resetThreadName(origName);
            ServiceAPIMonitorObject.getInstance().updateSetDebugStats(start);
		}
		return res;
	}

	/**
	 * Looks up the deployment for the session's interactive channel ID; a miss adds
	 * INVALID_INTERACTIVE_CHANNEL and returns null, which prepareSession treats as the end of the
	 * command.
	 */
	private DeploymentCache getDeploymentCache(InteractSession session, ResponseImpl res) {
	    
        DeploymentCache deploymentCache = DeploymentCacheManager.getInstance()
        .getDeploymentCache(session.getInteractiveChannelId());

        if (deploymentCache == null) {
        	String message =
        			AdvisoryMessageCodesUtil.createMsg(
        					AdvisoryMessageCodes.INVALID_INTERACTIVE_CHANNEL, session.getId(), session.getInteractiveChannelName());
        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
        			AdvisoryMessageCodes.INVALID_INTERACTIVE_CHANNEL, message, null);
        	logger.warn(message);
        }	    
        
        return deploymentCache;
	}
	
	/**
	 * Lookup by channel name for startSession, which has no session yet; the caller reports a
	 * miss.
	 */
	private DeploymentCache getDeploymentCache(String interactChannelId) {
        return DeploymentCacheManager.getInstance()
			                .getDeploymentCache(interactChannelId);	    
	}


    /**
     * Switches the session to a new audience ID. The ID is built from the level and name-value
     * pairs, the session prepared, the ID checked against the channel's audience fields, then set
     * on the session and reprocessed by processAudience with the previous ID, so the old ID's
     * fields are removed and its pattern states can be merged.
     */
    private Response setAudience(String sessionID,
            NameValuePair[] audienceID,
            String audienceLevel,
            NameValuePair[] parameters) {
        
        try { // Performance

            Performance.record(Performance.InteractServiceWorker_setAudience_Begin);
    
            long start = System.currentTimeMillis();
            String origName = setThreadName("setAudience",
                    sessionID);
            ResponseImpl res = new ResponseImpl();
            try {
                res.setStatusCode(Response.STATUS_SUCCESS);
                res.setApiVersion("1.0.0");
                res.setSessionID(sessionID);
                if (audienceLevel != null) {
                    audienceLevel = audienceLevel.trim();
                }
                // A null result ends the call: a blank level reports UNRECOGNIZED_AUDIENCE_LEVEL,
                // any other level NULL_AUDIENCE_ID. Example: a level of three spaces trims to
                // blank and gets the level message.
                IAudienceID aciAudienceId = AudienceIdV2.create(audienceLevel, audienceID);
                if (aciAudienceId == null) {
                    int msgCode;
                    if (StringUtils.isBlank(audienceLevel)) {
                        msgCode = AdvisoryMessageCodes.UNRECOGNIZED_AUDIENCE_LEVEL;
                    } else {
                        msgCode = AdvisoryMessageCodes.NULL_AUDIENCE_ID;
                    }
                    String message =
                            AdvisoryMessageCodesUtil.createMsg(msgCode, sessionID);
                    ResponseImpl.addMessage(res, Response.STATUS_ERROR, msgCode,
                            message, "");
                    logger.error(message);
                    return res;
                }
                DeploymentCache deploymentCache = prepareSession(res, sessionID, EventType.SetAudience, start);
                if (deploymentCache == null) {
                    return res;
                }
                // Checked before any change to the session; validateAndSetAudienceId repeats this
                // check against the session's channel and also requires the level in
                // configuration.
                if (!isAudienceIdFormatValid(res, sessionID, deploymentCache,
                        deploymentCache.getIC().getId(), aciAudienceId)) {
                    return res;
                } 
                if (logger.isDebugEnabled()) {
                    logger.debug("InputParameters:" +
                            convertParametersIntoString(sessionID,
                                    audienceID,
                                    audienceLevel, parameters));
                }
    
                // Captured before the new ID is set, so processAudience can clean up after the old
                // ID and merge its states.
                IAudienceID prevAudienceId = session.getAudienceId();
                boolean isAudienceValid = validateAndSetAudienceId(res,
                        deploymentCache, session, aciAudienceId);
                if (isAudienceValid) {
                    processAudience(res, deploymentCache, session, 
                            "setAudience", parameters, prevAudienceId);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(sessionID, "setAudience completed for:" +
                            sessionID);
                }
            } catch (RuntimeException re) {
                String message =
                        AdvisoryMessageCodesUtil.createMsg(
                                AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED,
                                "setAudience", sessionID);
                ResponseImpl.addMessage(res, Response.STATUS_ERROR,
                        AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED,
                        message,
                        getExceptionMessage(re));
                logger.error(message, re);
                return res;
            } finally {
                InteractLogger.setLogCfs(false);
                resetThreadName(origName);
                ServiceAPIMonitorObject.getInstance().updateSetAudienceStats(
                        start);
            }
            return res;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_setAudience_End);
        }
    }


    /**
     * Creates or reuses a session for an interactive channel and audience. Input checks come
     * first: audience ID, non-blank session ID, known channel, valid audience fields. Then a
     * session is created, or with relyOnExistingSession reused when one exists for the same
     * channel. The audience is processed only for a new session, a changed audience or an
     * events-only session, otherwise the parameters are just added; offers by SQL are loaded and
     * the session saved only after audience handling succeeded.
     */
    private Response startSession(String sessionId,
            String interactiveChannel,
            NameValuePair[] audienceID, 
            String audienceLevel,
            NameValuePair[] parameters,
            boolean relyOnExistingSession, 
            boolean debug) {
        Performance.record(Performance.InteractServiceWorker_startSession_Begin);

        long start = System.currentTimeMillis();
        String origName = setThreadName("startSession", 
                sessionId);

        ResponseImpl res = new ResponseImpl();
        res.setApiVersion("1.0.0");
        res.setSessionID(sessionId);
        res.setStatusCode(Response.STATUS_SUCCESS);

        // Debug logging follows the request flag from the start, since no session exists yet to
        // supply it.
        InteractLogger.setLogCfs(debug);

        if (logger.isDebugEnabled()) {
            logger.debug(sessionId, 
                    "InputParameters: " + 
                    convertParametersIntoString(sessionId,
                            interactiveChannel,
                            audienceID, 
                            audienceLevel,
                            parameters,
                            relyOnExistingSession, 
                            debug));
        }

        if (audienceLevel != null) {
            audienceLevel = audienceLevel.trim();
        }

        // Same audience ID construction and message choice as setAudience.
        IAudienceID aciAudienceId = AudienceIdV2.create(audienceLevel, audienceID);
        if (aciAudienceId == null) {
            int msgCode;
            if (StringUtils.isBlank(audienceLevel)) {
                msgCode = AdvisoryMessageCodes.UNRECOGNIZED_AUDIENCE_LEVEL;
            } else {
                msgCode = AdvisoryMessageCodes.NULL_AUDIENCE_ID;
            }
            String message =
                    AdvisoryMessageCodesUtil.createMsg(msgCode, sessionId);
            ResponseImpl.addMessage(res, Response.STATUS_ERROR, msgCode,
                    message, "");
            logger.error(message);
            return res;
        }
        // Example: a session ID of three spaces trims to empty and is rejected with
        // SESSION_ID_UNDEFINED.
        if (!isSessionIDValidFormat(res, sessionId)) {
            return res;
        }
        
        try {
            Performance.record(Performance.InteractServiceWorker_startSession_Preliminary);
            // Validate the IC name
            DeploymentCache deploymentCache = getDeploymentCache(interactiveChannel);
            
            Performance.record(Performance.InteractServiceWorker_startSession_deploymentCacheObtained);

            // An unknown channel adds an error but does not return; the method falls through to
            // the completion log and returns the response.
            if (deploymentCache == null) {
                String message =
                        AdvisoryMessageCodesUtil.createMsg(
                                AdvisoryMessageCodes.INVALID_INTERACTIVE_CHANNEL, sessionId, interactiveChannel);
                ResponseImpl.addMessage(res, Response.STATUS_ERROR,
                        AdvisoryMessageCodes.INVALID_INTERACTIVE_CHANNEL, message, null);
                logger.warn(message);
            } else {
                if (!isAudienceIdFormatValid(res, sessionId, deploymentCache,
                        deploymentCache.getIC().getId(), aciAudienceId)) {
                    return res;
                } 
                boolean sessionCreated;
                if (relyOnExistingSession) {
                    // needToCreateSession decides: a missing session or one from another channel
                    // is replaced by a new session.
                    session = sessMgr.getSession();
                    if (needToCreateSession(session, interactiveChannel)) {
                        logger.debug("Creating new session. (relyOnExistingSession=true)");
                        session = sessMgr.createSession(interactiveChannel, aciAudienceId);
                        sessionCreated = true;  
                    } else {
                        logger.debug("Using existing session.");
                        sessionCreated = false;
                    }
                    Performance.record(Performance.InteractServiceWorker_startSession_getOrCreateSession);
                    // Ask flowchart to finish if any and get segmentation info
                    session.getFlowchartResult();
                    Performance.record(Performance.InteractServiceWorker_startSession_getFlowChartResult);
                } else {
                    logger.debug("Creating new session. (relyOnExistingSession=false)");
                    session = sessMgr.createSession(interactiveChannel, aciAudienceId);
                    sessionCreated = true;
                    Performance.record(Performance.InteractServiceWorker_startSession_sessionCreated);                    
                }
                // Debug flag, channel and deployment ID are set on both paths, so a reused session
                // takes the current deployment and prepareSession's IC-change check starts from
                // it.
                session.setDebug(debug);
                
                DepInteractChannel ic = deploymentCache.getIC();
                
                session.setInteractiveChannel(ic.getId(), ic.getName());
                session.setDeploymentId(deploymentCache.getDeploymentId());

				Performance.record(Performance.InteractServiceWorker_startSession_InteractiveChannelObtained);
				logSystemEvent(res, sessionId, session, deploymentCache, EventType.StartSession, start);

                boolean isAudienceValid = true;
                boolean isAudienceProcessingSuccessful = true;
                IAudienceID prevAudienceId = session.getAudienceId();
                
                // Internal_EventsOnly read from the session forces reprocessing even for the same
                // audience; a reused session with an unchanged audience skips profile and
                // flowchart work.
                if (sessionCreated || hasAudienceChanged(session, aciAudienceId)
                        || session.getBooleanParameterValue("Internal_EventsOnly", false)) {
                	isAudienceValid = validateAndSetAudienceId(res, deploymentCache, session, aciAudienceId);
	                Performance.record(Performance.InteractServiceWorker_startSession_AudienceValidated);

	                if (isAudienceValid) {
	                	long ts = System.currentTimeMillis();
	                    
                        // An unchanged ID is not treated as a previous audience, so
                        // processAudience neither strips its fields nor merges its pattern states.
                        if (prevAudienceId!= null && prevAudienceId.equals(aciAudienceId)) {
                            prevAudienceId = null;
                        }
                        
                        isAudienceProcessingSuccessful = processAudience(res, deploymentCache, session, 
								"startSession", parameters,
								prevAudienceId);
						Performance.record(Performance.InteractServiceWorker_startSession_AudienceProcessed);
	            		APIDetailStatsBean.getInstance().logMetrics("startSession.processAudience",
	        				MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis()-ts);
	                }
                	
                } else {
                	// Parameters still reach the session when the audience is unchanged.
                	addParametersToSession(session, parameters, res);
                }
                
                // isAudienceValid stays true when the else branch ran, so a reused session with
                // the same audience also loads offers by SQL and is saved.
                if (isAudienceValid && isAudienceProcessingSuccessful) {
		            long startTS = System.currentTimeMillis();
		            session.addOffersBySQLByOfferCodeMap(loadOffersBySQL(res, session, "startSession", deploymentCache));
	                Performance.record(Performance.InteractServiceWorker_startSession_OffersBySqlLoadedAndAdded);
		    		ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.LoadOffersBySQLatStartSession, startTS);
		
		    		sessMgr.updateSession(session);
		            Performance.record(Performance.InteractServiceWorker_startSession_sessionUpdated);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(sessionId, "startSession completed for:" + sessionId);
            }
        } catch (RuntimeException re) {
            String message =
                    AdvisoryMessageCodesUtil.createMsg(
                            AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED,
                            "startSession", sessionId);
            ResponseImpl.addMessage(res, Response.STATUS_ERROR,
                    AdvisoryMessageCodes.RUNTIME_EXCEPTION_ENCOUNTERED,
                    message,
                    getExceptionMessage(re));
            logger.error(message, re);
            return res;
        } finally {
            Performance.record(Performance.InteractServiceWorker_startSession_Completed);
            if (logger.isDebugEnabled()) {
                logger.debug("startSession call completed");
            }
            InteractLogger.setLogCfs(false);
            resetThreadName(origName);
            ServiceAPIMonitorObject.getInstance().updateStartSessionStats(
                    start);
            Performance.record(Performance.InteractServiceWorker_startSession_End);
        }
        return res;
    }

    /*
     * A new session is needed when there is no session or the existing
     * session belongs to another interactive channel
     */
    protected static boolean needToCreateSession(InteractSession session,
            String interactiveChannel) {
        // Example: an existing session on "Web" and a request for " web " reuses it, since the
        // request name is trimmed and compared ignoring case; a request for "Kiosk" replaces it. A
        // session with no channel name is reused. The requested channel name is trimmed, so it
        // must not be null once a session exists.
        if (session == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Need to make new session: session=null");
            }            
            return true;
        } else {
            String sessionIcName = session.getInteractiveChannelName();
            if (sessionIcName != null && !sessionIcName.equalsIgnoreCase(interactiveChannel.trim())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Need to make new seession. Old session IC: " + sessionIcName + " New session IC: " + interactiveChannel);
                }
                return true;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Do not need to make new session. Old session IC: " + sessionIcName + " New session IC: " + interactiveChannel);
                }
                return false;
            }
        }
    }

    /**
     * Helper method to add parameters to the session
     * 
     */
    protected static boolean addParametersToSession(InteractSession session,
            NameValuePair[] parameters,
            Response res) {
        
        try {  // Performance
            Performance.record(Performance.InteractServiceWorker_addParametersToSession_Begin);
            
            // Null or empty parameter arrays leave the session data untouched.
            if (parameters != null && parameters.length > 0) {
                session.addSessionData(parameters);
            }
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_addParametersToSession_End);            
        }
        
        // Returns true in every case; callers that test it always go on.
        return true;
    }

    /**
     * Returns the session held by the session manager, reporting it when missing
     */
    private InteractSession getSession(Response ires,
            String sessionID, EventType event,
            int severity, int code) {

        try { // Performance

            Performance.record(Performance.InteractServiceWorker_getSession_Begin);
            
            ResponseImpl res = (ResponseImpl)ires;
            // Reads the session held by the locked session manager; none is created here.
            InteractSession session = sessMgr.getSession();
            if (session == null) {
                String message =
                        AdvisoryMessageCodesUtil.createMsg(code, sessionID, event.name());
                // With severity 0 and debug logging on the message is only logged. Otherwise it is
                // added to the response and logged as a warning, except for StartSession, which
                // adds nothing.
                if (severity == 0 && logger.isDebugEnabled()) {
                    logger.debug(message);
                } else if (event != EventType.StartSession) {
                	ResponseImpl.addMessage(res, severity, code, message, "");
                    logger.warn(message);
                }
            } else {
                // Ask flowchart to finish if any and get segmentation info
                session.getFlowchartResult();
            }
            return session;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_getSession_End);            
        }
	}
    
    /**
     * Sets the audience ID on the session only after two checks: the audience level must have a
     * profile configuration, whose lookup throws BugException otherwise, and the ID must pass
     * isAudienceIdFormatValid for the session's channel. Returns whether the ID was set.
     */
    private boolean validateAndSetAudienceId(Response ires, 
			DeploymentCache deploymentCache, InteractSession session, IAudienceID aciAudienceId) {
    	
        try {  // Performance
            Performance.record(Performance.InteractServiceWorker_validateAndSetAudienceId_Begin);

            ResponseImpl res = (ResponseImpl)ires;
            String sessionID = session.getId();
            boolean isAudienceIdFormatValid = true;
        	String audienceLevel = aciAudienceId.getAudienceLevel();
        	
            try {
				// Called only to see whether it throws; the returned bean is not used.
				ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
			} catch (BugException be) {
            	String message =
            			AdvisoryMessageCodesUtil.createMsg(
            					AdvisoryMessageCodes.AUDIENCE_NOT_DEFINED_IN_CONFIGURATION, audienceLevel,
            					sessionID);
            	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
            			AdvisoryMessageCodes.UNRECOGNIZED_AUDIENCE_LEVEL, message, "");
            	logger.error(message);
            	isAudienceIdFormatValid = false;
			}
        	
        	if (isAudienceIdFormatValid) {
        		isAudienceIdFormatValid = isAudienceIdFormatValid(res, sessionID, deploymentCache, 
        				session.getInteractiveChannelId(), aciAudienceId);	
        	}

        	if (isAudienceIdFormatValid) {
                session.setAudienceId(aciAudienceId);	        	
	        }
	        
	        return isAudienceIdFormatValid;

        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_validateAndSetAudienceId_End);            
        }
	}
    
    /**
     * Rebuilds the session for its current audience and returns false only when the profile load
     * throws SystemException. Order: prepare session data, start pattern state and table-driven
     * offer loading on the pools, load the profile on this thread, then take the pattern states,
     * merge from the previous audience, run pattern resets, run the flowchart, apply offer
     * suppression and wait for table offers. With Internal_EventsOnly in the parameters, data
     * cleanup, profile, table offers, flowchart and suppression are skipped, leaving only pattern
     * state work.
     */
    private boolean processAudience(Response ires, DeploymentCache deploymentCache, InteractSession session, String command, NameValuePair[] parameters, IAudienceID prevAudienceId) {
        try {  // Performance
            Performance.record(Performance.InteractServiceWorker_processAudience_Begin);
        	// Reserved parameters tune the run: IsSimulation, default false, stops the audience
        	// from being marked as loaded from profile; ReuseExistingPatternStates, default true,
        	// chooses the stored-state loader over a creator of fresh states.
        	boolean isSimulation = MiscellaneousUtils.getBooleanValueWithDefault(parameters, 
        			InternalReservedFields.IsSimulation.name(), false);
        	
        	boolean loadPatternStates = MiscellaneousUtils.getBooleanValueWithDefault(parameters, 
        			InternalReservedFields.ReuseExistingPatternStates.name(), true);
        			
            ResponseImpl res = (ResponseImpl)ires;
	        IAudienceID audienceId = session.getAudienceId();
	        String sessionID = session.getId();
	        
	        boolean postEventOnly = MiscellaneousUtils.getBooleanValueWithDefault(parameters, 
	        		"Internal_EventsOnly", false);
	        
	        if (!postEventOnly) {
	        	session.cleanOldData(parameters);
	        }

            long ts = System.currentTimeMillis();
            IInteractSessionData sessionData = session.getSessionData();
            // The previous audience's ID components are removed from session data, and if the
            // audience really changed, session data is reset. Example: switching from CustomerID 1
            // to CustomerID 2 removes CustomerID and resets; a previous ID equal to the current
            // one only removes the components.
            if (prevAudienceId != null) {
                for (String cn : prevAudienceId.getComponentNames()) {
                    if (sessionData instanceof InteractSessionData) {
                        ((InteractSessionData)sessionData).removeValue(cn);
                    } else {
                        session.getSessionData().setValue(cn, null);
                    }
                }
                if (!prevAudienceId.equals(audienceId)) {
                    ((InteractSessionData)session.getSessionData()).reset();
                }
            }
            
            Performance.record(Performance.InteractServiceWorker_processAudience_PrepareSessionData);
            // Parameters go in before the loaders start so they are available to them, and are
            // added again after the profile load.
            addParametersToSession(session, parameters, res);
            
            // Pattern states load in the background while the profile loads below; getResult joins
            // the task later.
            BasePatternStateLoader evPatStateLoader = (loadPatternStates) ? new EventPatternStateLoader(session, deploymentCache) : new EventPatternStateCreator();
            InteractExecutor<PatternStatesForAudience> patternLoadingTask = InteractExecutor.submitTask(patternStateLoaderExecutor, evPatStateLoader);
            
            Performance.record(Performance.InteractServiceWorker_processAudience_LaunchPatternStateLoader);
            
            InteractExecutor<Boolean> tableOffersLoadingTask = null;
            // Table-driven offers also load in the background and are joined only after the
            // flowchart has started.
            if (!postEventOnly) {
            	tableOffersLoadingTask = InteractExecutor.submitTask(tableOffersLoaderExecutor, new TableDrivenOffersLoader(session, res, deploymentCache));

	            Performance.record(Performance.InteractServiceWorker_processAudience_LaunchTableDrivenOffersLoader);
	            try {
                    // Profile data is loaded for the new audience ID, then the request parameters
                    // are added again so they are in session data after the profile values.
                    session.loadProfileData(audienceId);        
	            	Performance.record(Performance.InteractServiceWorker_processAudience_LoadProfileData);
                    // A simulation run marks the audience as not loaded from profile even on
                    // success; this flag later decides whether the audience's states are merged
                    // when it becomes the previous audience.
                    setProfileLoadedFromProfile(audienceId, !isSimulation);
                    addParametersToSession(session, parameters, res);
	            } catch (AudienceIDNotFoundException ae) {
	                Performance.record(Performance.InteractServiceWorker_processAudience_LoadProfileData_AudienceIDNotFoundException);
	                String message = AdvisoryMessageCodesUtil
							.createMsg(
									AdvisoryMessageCodes.AUDIENCE_ID_NOT_FOUND_IN_PROFILE_TABLE,
									sessionID, audienceId.toString());
	                if (!suppressWarningOnAnonymousUser) {
						ResponseImpl.addMessage(res, Response.STATUS_WARNING,
								AdvisoryMessageCodes.AUDIENCE_ID_NOT_FOUND_IN_PROFILE_TABLE,
								message, ae.getMessage());						
						logger.warn(message);
	                } else if (logger.isDebugEnabled()) {
	                    logger.debug(message);
	                }
	         
	                for (String cn : audienceId.getComponentNames()) {
	                    sessionData.setValue(cn, audienceId.getComponentValue(cn));
	                }
                    setProfileLoadedFromProfile(audienceId, false);
                    Performance.record(Performance.InteractServiceWorker_processAudience_AudienceIDNotFoundException);
	            } catch (SystemException e) {
	            	Performance.record(Performance.InteractServiceWorker_processAudience_LoadProfileData_SystemException);
	            	String message = AdvisoryMessageCodesUtil.createMsg(
	            			AdvisoryMessageCodes.PROFILE_LOAD_FAILED, sessionID, audienceId.toString());
	                ResponseImpl.addMessage(res, Response.STATUS_ERROR,
	                		AdvisoryMessageCodes.PROFILE_LOAD_FAILED, message, e.getMessage());
					logger.error(message, e);
					patternLoadingTask.cancelTask();
					tableOffersLoadingTask.cancelTask();
					return false;
	            } finally {
	            	APIDetailStatsBean.getInstance().logMetrics("processAudience.getProfile",
	    				MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis()-ts);
		            Performance.record(Performance.InteractServiceWorker_processAudience_GetProfile);
	            }
	        }
                        
            PatternStatesForAudience patternStates = null;
            try {
            	// Joins the pattern state task, then copies the loader's advisory messages to the
            	// response.
            	patternStates = patternLoadingTask.getResult();
	    		evPatStateLoader.addAdvisoryMessages(res);
    		    Performance.record(Performance.InteractServiceWorker_processAudience_GetPatternStateResults);
	        	// merge the pattern states of the previous audience when its profile was loaded or merging is configured or requested
	            if (prevAudienceId != null && 
	            		(getProfileLoadedFromProfile(prevAudienceId) || 
	                ( ConfigurationSettingsHolder.getSettings().isMergeUnknowUserInSessionStates() ||
	                  session.getBooleanParameterValue("UACIMergePatternStates", false)) )
	            ){
	            	// Merges when the previous audience was loaded from profile, unknown-user
	            	// merging is configured, or UACIMergePatternStates is set on the session. The
	            	// delta counts as persisted only for a previous audience loaded from profile
	            	// with persistence configured or UACISavePatternStates set;
	            	// UACIResetMergedPatternStates defaults to true.
	            	EventPatternStateManager evtStateMgr = EventPatternStateManager.getInstance();
                    boolean deltaPersisted = getProfileLoadedFromProfile(prevAudienceId) && (ConfigurationSettingsHolder.getSettings().isPersistUnknownUserStates() || 
                            session.getBooleanParameterValue("UACISavePatternStates", false));
	            	boolean resetAfterMerge = session.getBooleanParameterValue("UACIResetMergedPatternStates", true);
                    evtStateMgr.mergePatterStates(prevAudienceId, audienceId, deltaPersisted, resetAfterMerge);
	            }
            } catch (Exception e) {
	    		Performance.record(Performance.InteractServiceWorker_processAudience_PatternState_Exception);
                logger.error("Error loading event pattern states for session " + sessionID, e);
            }
            
            // Pattern resets run with an empty parameter list after states are loaded or merged,
            // in events-only mode as well.
            EventHandlingContext context = new EventHandlingContext(session, new NameValuePair[0]);
            EventPatternResetManager eprMgr = new EventPatternResetManager(context);
            eprMgr.executeReset();
            
            if (!postEventOnly) {
            	        	
	            // The flowchart starts after the pattern states are settled and before the table
	            // offers are joined.
	            executeFlowchart(res, audienceId, session, deploymentCache, parameters);
	            
	            loadSuppressedOffers(session, patternStates);
	            
	            // Table offer failures are logged and do not change the true result.
	            if (tableOffersLoadingTask != null) {
		            try {
		            	tableOffersLoadingTask.getResult();
			    		Performance.record(Performance.InteractServiceWorker_processAudience_GetTableOffersResults);
		            } catch (Exception e) {
		                logger.error("Error loading table driven offers for session " + sessionID, e);
		            }
	            }
            }
         	
	        return true;
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_processAudience_End);            
        }
	}
    
    /**
     * Stores the loaded-from-profile flag on the two audience ID classes that carry it; null and
     * other implementations are ignored apart from a debug log.
     */
    private void setProfileLoadedFromProfile(IAudienceID audienceId, boolean loadFromProfile) {
        if (audienceId == null) {
            return;
        }
        if (audienceId instanceof AudienceId) {
            ((AudienceId) audienceId).setLoadedFromProfile(loadFromProfile);
        } else if (audienceId instanceof AudienceIdV2) {
            ((AudienceIdV2) audienceId).setLoadedFromProfile(loadFromProfile);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Loaded from profile flag not supported: " + audienceId.getClass().getCanonicalName());
            }
        }
    }
    
    /**
     * Reads the loaded-from-profile flag back; null and unknown ID classes answer true, which in
     * processAudience makes such a previous audience eligible for pattern state merging.
     */
    private boolean getProfileLoadedFromProfile(IAudienceID audienceId) {
        if (audienceId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Null audienceId, hence false");
            }
            return true;
        }
        if (audienceId instanceof AudienceId) {
            return ((AudienceId) audienceId).isLoadedFromProfile();
        } else if (audienceId instanceof AudienceIdV2) {
            return ((AudienceIdV2) audienceId).isLoadedFromProfile();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Loaded from profile flag not supported, assuming true: " + audienceId.getClass().getCanonicalName());
            }            
            return true;
        }
    }

	
    /**
     * For each offer that has a saved suppression pattern state, reruns the actions of its
     * stateful suppression patterns whose condition is met. Offers are derived from negative
     * pattern IDs; for each, the suppression rule's stateful patterns with a saved state are
     * checked, and on CONDITION_MET their actions run with the offer code, plus any state
     * attributes, as target parameters.
     */
    private void loadSuppressedOffers(InteractSession session, PatternStatesForAudience patternStates) {
        try {
            Performance.record(Performance.InteractServiceWorker_loadSuppressedOffers_Begin);

            if (patternStates == null) {
                return;
            }
            
            // The deployment is looked up again from the session's channel rather than passed in.
            DeploymentCache deployCache = DeploymentCacheManager.getInstance().getDeploymentCache(session.getInteractiveChannelId());            
            Set<Long> processedOffers = new HashSet<Long>();
            Map<Long, PatternState> states = patternStates.getAllPatternStates();
            
            for(long patternId : states.keySet()) {
                // Positive IDs are skipped; zero is not, and maps to offer 0.
                if (patternId > 0) {
                    continue;
                }
            
                // suppression rule pattern ids are negative and derived from the offer id
                long offerId = patternId / -100L;
                // Integer division drops the last two digits: pattern ID -12303 gives offer 123.
                // Several patterns of one offer share those leading digits, and the set makes each
                // offer run once.
                if(processedOffers.contains(offerId)) {
                    continue;
                }
                
                processedOffers.add(offerId);
            
                IOffer offer = deployCache.getOffer(offerId);
                if (offer == null) {
                    continue;
                }
                EventDefinition suppressionRule = offer.getSuppressionRule();
                if (suppressionRule == null) {
                    continue;        
                }
                
                Collection<ConditionalEventPattern> rules = suppressionRule.getPatterns();
                if (rules == null) {
                    continue;
                } 
            
                for(ConditionalEventPattern r : rules) {
            
                    IEventPattern pattern = r.getPattern();
                    
                    // Only stateful patterns have saved states
                    if (!(pattern instanceof IStatefulEventPattern)) {
                        continue;
                    }
                    
                    // Each rule pattern's state is looked up by its own ID in the same map the
                    // outer loop walks.
                    PatternState state = states.get(pattern.getId());
                    if (state == null) {
                        continue;
                    }
            
    
                    EventHandlingContext ctx = new EventHandlingContext(session, pattern.getAttributes());
                    ctx.addParameter("Internal_TargetOfferCode", offer.getOfferCode());
                    if (state.getAttributes() != null && state.getAttributes().size() > 0) {
                        ctx.addParameter("Internal_TargetOfferAttribute", state.getAttributes());
                    }
                    
                    // The status comes from the state manager for the session; the state fetched
                    // above only supplies attributes.
                    EventPatternStatus status = EventPatternStateManager.getInstance().getEventPatternStatus((IStatefulEventPattern)pattern, session);
                    
                    if (status == EventPatternStatus.CONDITION_MET) {
                        List<ConditionalEventAction> actions = pattern.getActions();
                        for (ConditionalEventAction a : actions) {
                            try {
                                a.invoke(ctx);
                            } catch (SystemException ex) {
                                // The last two digits of the negated pattern ID select the
                                // suppression type named in the warning: ID -12303 gives 12303 %
                                // 100 = 3. A failed action is logged and the remaining actions
                                // still run.
                                OfferSuppressionType ruleType = OfferSuppressionType.getById((int)-pattern.getId() % 100);
                                logger.warn(String.format("Error applying %s suppression rule for offer %d", (ruleType == null ? "<null>" : ruleType.getDisplayName()), offerId));
                            }
                        }
                    }
                }
            }            
        } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_loadSuppressedOffers_End);            
        }
    }



    
    /**
     * Records the system events configured for an API command type in event activity stats, dated
     * by the command's start time. Nothing is logged when event activity stats are off or the
     * session's channel ID is 0 or less; a SystemException becomes an error message without
     * stopping the command.
     */
    private void logSystemEvent(
			Response ires,
			String sessionID,
			InteractSession session,
			DeploymentCache deploymentCache,
			EventType eventType,
			long start) {

    	ResponseImpl res = (ResponseImpl)ires;
		try {
			if( !ServicesManager.isEventActivityStatsLogEnabled()) {
				return;
			}

			// sessions without an interactive channel id are not logged
			if (session.getInteractiveChannelId()<=0) {
				return;
			}

			DepInteractChannel ic = deploymentCache.getIC();
			Collection<EventDefinition> sysEvents = deploymentCache.getSystemEvent(eventType);
			// A multi-point getOffers uses the single getOffers system events when none are
			// defined for it.
			if(sysEvents == null && EventType.GetOfferForMultiIPs == eventType) {
				sysEvents = deploymentCache.getSystemEvent(EventType.GetOffer);
			}
			ServicesManager.getServicesInstance().logEventActivity(ic.getId(), ic.getName(), sysEvents, new Date(start));
		} catch (SystemException e) {

			String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_SYSTEM_EVENT_EXCEPTION, sessionID, session.getInteractiveChannelName(), String.valueOf(eventType.ordinal()));
			ResponseImpl.addMessage(res,Response.STATUS_ERROR,
			AdvisoryMessageCodes.LOG_SYSTEM_EVENT_EXCEPTION, message, e.getMessage());
			logger.error(message, e);	
		}    	
    }
		
    /**
     * Logs a posted event under two switches: as event activity for the channel and as user event
     * activity tied to the audience ID. Both share one catch, so a failure in the first skips the
     * second.
     */
    private void logUserEvent(
			Response ires,
			String sessionID,
			InteractSession session,
			DeploymentCache deploymentCache,
			EventDefinition event,
			long start) {

    	ResponseImpl res = (ResponseImpl)ires;
		try {

			// sessions without an interactive channel id are not logged
			if (session.getInteractiveChannelId()<=0) {
				return;
			}

			DepInteractChannel ic = deploymentCache.getIC();
			if (ServicesManager.isEventActivityStatsLogEnabled()) {
				ServicesManager.getServicesInstance().logEventActivity(ic.getId(), ic.getName(), Arrays.asList(event), new Date(start));
			}

			if (ServicesManager.isUserEventActivityLogEnabled()) {
				ServicesManager.getServicesInstance().logUserEventActivity(session.getAudienceId(), ic.getId(), ic.getName(), event, new Date(start));
			}
		} catch (SystemException e) {
			String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_USER_EVENT_EXCEPTION, sessionID, session.getInteractiveChannelName(), event.getName());
			ResponseImpl.addMessage(res,Response.STATUS_ERROR,
			AdvisoryMessageCodes.LOG_USER_EVENT_EXCEPTION, message, e.getMessage());
			logger.error(message, e);	
		}  	
    	
    }
    
    /**
     * Passes the whole session to the custom logger, after postEvent has stored the event on it;
     * channel IDs of 0 or less are skipped and failures become error messages.
     */
    private void logCustomLoggerEvent(Response ires, String sessionID, InteractSession session, EventDefinition event, long start) {

        ResponseImpl res = (ResponseImpl)ires;
        try {

            // sessions without an interactive channel id are not logged
            if (session.getInteractiveChannelId()<=0) {
                return;
            }

            ServicesManager.getServicesInstance().logCustomLoggerEvent(session);
        } catch (SystemException e) {
            String message = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.LOG_CUSTOM_LOGGER_EVENT_EXCEPTION, sessionID, session.getInteractiveChannelName(), event.getName());
            ResponseImpl.addMessage(res,Response.STATUS_ERROR,
            		AdvisoryMessageCodes.LOG_CUSTOM_LOGGER_EVENT_EXCEPTION, message, e.getMessage());
            logger.error(message, e); 
        }     
        
    }

	/**
	 * Loads and validates the event
	 * 
	 */
	private EventDefinition getEvent(Response ires,
			InteractSession session, DeploymentCache deploymentCache, 
			String eventName) {

    	ResponseImpl res = (ResponseImpl)ires;
		EventDefinition event = null;

        // Lookup by name in the deployment cache; a miss adds INVALID_EVENT_NAME and returns null.
        event = deploymentCache.getEventDefinition(eventName);
        if (event == null) {
        	String message =
        			AdvisoryMessageCodesUtil.createMsg(
        					AdvisoryMessageCodes.INVALID_EVENT_NAME, session
        					.getId(), session.getInteractiveChannelName(),
        					eventName);
        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
        			AdvisoryMessageCodes.INVALID_EVENT_NAME, message, null);
        	logger.warn(message);
        }	    

		return event;
	}	
	
	/**
	 * Loads and validate Interaction Point
	 * 
	 */
	private DepIntPoint getInteractionPoint(Response ires, String sessionID,
			InteractSession session, DeploymentCache deploymentCache,
			String interactionPointName) {

    	ResponseImpl res = (ResponseImpl)ires;
    	// Returns null after adding INVALID_INTERACTION_POINT for an unknown name; getOffers and
    	// isGetOfferRequestValid rely on that message being on the response.
    	DepIntPoint interactionPoint = deploymentCache.getInteractionPoint(interactionPointName);

        if (interactionPoint == null) {
        	String message =
        			AdvisoryMessageCodesUtil.createMsg(
        					AdvisoryMessageCodes.INVALID_INTERACTION_POINT,
        					sessionID, session.getInteractiveChannelName(),
        					interactionPointName);
        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
        			AdvisoryMessageCodes.INVALID_INTERACTION_POINT, message, null);
        	logger.warn(message);
        }
        return interactionPoint;
	}
	
	protected static boolean hasAudienceChanged(InteractSession session, IAudienceID audienceId) {
	    // True when the IDs differ by AudienceIdV2.sameAudienceID, which decides the comparison,
	    // including a session without an ID.
	    return !AudienceIdV2.sameAudienceID(session.getAudienceId(), audienceId);
	}
	
	
	/**
	 * Selects the flowcharts for the session's channel and audience level, passing the request
	 * parameters as a map, and starts segmentation on the session with them. Messages gathered
	 * during selection are copied to the response; a SystemException adds
	 * ERROR_TRYING_RUN_FLOWCHART and no segmentation is started. The result is read later through
	 * the session's flowchart wait and result calls.
	 */
	private void executeFlowchart(Response ires, IAudienceID audienceId, 
			InteractSession session, DeploymentCache deploymentCache, 
			NameValuePair[] parameters) {
	    try { // Performance

    		Performance.record(Performance.InteractServiceWorker_executeFlowchart_Begin);
	        ResponseImpl res = (ResponseImpl)ires;
	        try {
	            if (logger.isDebugEnabled()) {
	                logger.debug(session.getId(), 
	                        "calling executeFlowchart for sessionID:" + 
	                        session.getId());
	            }
		
	            AdvisoryMessageUtil flowchartMessage = AdvisoryMessageUtil
	                    .getInstance();
		
	            List<Flowchart> flowchartsResult = FlowchartUtil.getFlowcharts(flowchartMessage, session.getId(),
	                                                    deploymentCache, session.getInteractiveChannelId(),
	                                                    audienceId.getAudienceLevel(),
	                                                    NVPUtil.convertNVPToMap(parameters));
                flowchartMessage.addAdvisoryMessagesToResponse(res);
	            
	            // Returns the batch ID of this segmentation run, used here only in the debug log.
	            long batchId = session.initSegmentation(audienceId, flowchartsResult);
	            if (logger.isDebugEnabled()) {
	                logger.debug(
	                        "BatchID of current segmentation:" + batchId);
	            }
	        } catch (SystemException e) {
	            String message =
	                    AdvisoryMessageCodesUtil.createMsg(
	                            AdvisoryMessageCodes.ERROR_TRYING_RUN_FLOWCHART,
	                            audienceId.getAudienceLevel(),
	                                    session.getId());
	            ResponseImpl.addMessage(res, Response.STATUS_ERROR,
	                    AdvisoryMessageCodes.ERROR_TRYING_RUN_FLOWCHART,
	                    message, e.getMessage());
	            logger.error(message, e);
	        }
	    } finally { // Performance
            Performance.record(Performance.InteractServiceWorker_executeFlowchart_End);	        
	    }
	}

    
	/* Reports flowchart exceptions and whether the visitor belongs to any segment */
	protected static boolean processSegmentationStatus(Response ires,
			String sessionID, 
			InteractSession session) {
		
        try { // Performance

        	Performance.record(Performance.InteractServiceWorker_processSegmentationStatus_Begin);
	        ResponseImpl res = (ResponseImpl)ires;
	
	        // Each exception of each flowchart ID becomes its own FLOWCHART_FAILED warning: two
	        // exceptions for flowchart 7 add two warnings naming 7.
	        Map<Long, List<SystemException>> idExceptionMap = session.getFlowchartExceptions();
	
	        if (idExceptionMap != null) {
	            for (Map.Entry<Long, List<SystemException>> entry : idExceptionMap
	                    .entrySet()) {
	                Long exId = entry.getKey();
	                List<SystemException> exceptions = entry.getValue();
	                if (exceptions != null && exceptions.size() > 0) {
	                    for (SystemException exception : exceptions) {
	                        String message =
	                                AdvisoryMessageCodesUtil.createMsg(
	                                        AdvisoryMessageCodes.FLOWCHART_FAILED,
	                                        sessionID, exId.toString());
	                        ResponseImpl.addMessage(res, Response.STATUS_WARNING,
	                                AdvisoryMessageCodes.FLOWCHART_FAILED,
	                                message, exception.getMessage());
	                    }
	                }
	            }
	        }
	
	        // A flowchart still running at this point adds a warning.
	        if (session.isFlowchartRunning()) {
	            String message = AdvisoryMessageCodesUtil.createMsg(
	                    AdvisoryMessageCodes.FLOWCHART_STILL_RUNNING,
	                    sessionID);
	            ResponseImpl.addMessage(res, Response.STATUS_WARNING,
	                    AdvisoryMessageCodes.FLOWCHART_STILL_RUNNING,
	                    message, "");
	        }
	
	        // Returns false for null or empty segments; the getOffers callers shown ignore the
	        // result.
	        if (session.getSegments() == null || session.getSegments().size() == 0) {
	            if (logger.isDebugEnabled()) {
	                logger.debug("No Segments for this visitor");
	            }
	            return false;
	        }
	
	        if (logger.isDebugEnabled()) {
	            StringBuilder sb = new StringBuilder();
	            sb.append("Visitor was found to belong to these segments:");
	            for (Segment segment : session.getSegments()) {
	                sb.append(segment);
	                sb.append(" ");
	            }
	            logger.debug(sb.toString());
	        }
	        return true;
        } finally {
        	Performance.record(Performance.InteractServiceWorker_processSegmentationStatus_End);        	
        }
	}	

	/**
	 * Example: an IllegalStateException with message "boom" gives
	 * "java.lang.IllegalStateException:boom"; a null message ends in ":null".
	 */
	protected static String getExceptionMessage(Exception e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getClass().getName());
		sb.append(":");
		sb.append(e.getMessage());
		return sb.toString();
	}

	/**
	 * Checks an audience ID against the audience level defined in the deployment and adds an error
	 * for every problem rather than stopping at the first. Each configured audience field needs a
	 * component of the same name, ignoring case; a string value requires a text field, a numeric
	 * value a numeric field, and any other value type is unsupported. Components matching no
	 * configured field are not checked.
	 */
	protected static boolean isAudienceIdFormatValid(
			ResponseImpl res, 
			String sessionID,
			DeploymentCache deploymentCache, long interactiveChannelID,
			IAudienceID aciAudienceId) {
		
		String audienceLevel = aciAudienceId.getAudienceLevel();
		DepAudienceLevel audience = deploymentCache.getAudienceLevel(audienceLevel);
		Set<String> audienceIdComps = aciAudienceId.getComponentNames();
		
		boolean result = true;
		
		if (audienceIdComps == null) {
        	String message =
        			AdvisoryMessageCodesUtil.createMsg(
        					AdvisoryMessageCodes.NULL_AUDIENCE_ID,
        					sessionID);
        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
        			AdvisoryMessageCodes.NULL_AUDIENCE_ID, message, "");
        	logger.error(message);
        	result = false;			
		}

		if (audience == null) {
        	String message =
        			AdvisoryMessageCodesUtil.createMsg(
        					AdvisoryMessageCodes.UNRECOGNIZED_AUDIENCE_LEVEL,
        					audienceLevel,
        					sessionID);
        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
        			AdvisoryMessageCodes.UNRECOGNIZED_AUDIENCE_LEVEL, message, "");
        	logger.error(message);
        	result = false;
		}
		
		// Components are rebuilt as name-value pairs in a case-insensitive map, so customerid
		// matches a configured CustomerID field.
		if (audienceIdComps != null && audience != null) {
			Map<String, NameValuePair> nvpMap = new CaseInsensitiveHashMap<NameValuePair>();
			for(String comp : audienceIdComps) {
				nvpMap.put(comp, NVPUtil.buildNVP(comp, aciAudienceId.getComponentValue(comp), null));			
			}
			for (DepAudienceField audienceField : audience.getAudienceFields()) {
		    	
				NameValuePair matchingNVP = nvpMap.get(audienceField.getName());			
				if (matchingNVP == null) {
		        	String message =
		        			AdvisoryMessageCodesUtil.createMsg(
		        					AdvisoryMessageCodes.MISSING_AUDIENCE_FIELD,
		        					audienceLevel,
		        					audienceField.getName(),
		        					sessionID);
		        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
		        			AdvisoryMessageCodes.MISSING_AUDIENCE_FIELD, message, "");
		        	logger.error(message);
		        	result = false;
					continue;
				}
		        
		        // Example: CustomerID sent as a string against a numeric field adds
		        // INVALID_AUDIENCE_FIELD_TYPE with the translated field type and "string".
		        if("string".equalsIgnoreCase ( matchingNVP.getValueDataType() )) {
		            if(!"text".equalsIgnoreCase ( audienceField.getType()) ) {
		            	String message =
		            			AdvisoryMessageCodesUtil.createMsg(
		            					AdvisoryMessageCodes.INVALID_AUDIENCE_FIELD_TYPE,
		            					audienceLevel,
		            					audienceField.getName(),
		            					NVPUtil.translateCampaignAudienceFieldType(audienceField.getType()),
		            					"string",
		            					sessionID);
		            	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
		            			AdvisoryMessageCodes.INVALID_AUDIENCE_FIELD_TYPE, message, "");
		            	logger.error(message);
		            	result = false;
		            }
		        } else if ("numeric".equalsIgnoreCase ( matchingNVP.getValueDataType() )){
		            if(!"numeric".equalsIgnoreCase ( audienceField.getType())) {
		            	String message =
		            			AdvisoryMessageCodesUtil.createMsg(
		            					AdvisoryMessageCodes.INVALID_AUDIENCE_FIELD_TYPE,
		            					audienceLevel,
		            					audienceField.getName(),
		                    					NVPUtil.translateCampaignAudienceFieldType(audienceField.getType()),
		            							"numeric",
		            							sessionID);
		            	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
		            			AdvisoryMessageCodes.INVALID_AUDIENCE_FIELD_TYPE, message, "");
		            	logger.error(message);
		            	result = false;
		            }
		        } else {
		        	String message =
		        			AdvisoryMessageCodesUtil.createMsg(
		        					AdvisoryMessageCodes.UNSUPPORTED_AUDIENCE_FIELD_TYPE,
		        					audienceLevel,
		        					audienceField.getName(),
		        					matchingNVP.getValueDataType(),
		        					sessionID);
		        	ResponseImpl.addMessage(res,Response.STATUS_ERROR,
		        			AdvisoryMessageCodes.UNSUPPORTED_AUDIENCE_FIELD_TYPE, message, "");
		        	logger.error(message);
		        	result = false;
		        	continue;
		        }
			}
		}
		
		return result;
	}
	
	
	/**
	 * Renames the thread for the length of a command, for example
	 * ClientAPIThread:getOffers[SessionID:abc:42] where 42 is the thread ID, and returns the old
	 * name for resetThreadName.
	 */
	protected static String setThreadName(String command, String sessionID) {
        Thread currentThread = Thread.currentThread();
        String origName = currentThread.getName();
        StringBuilder sb = new StringBuilder();
        sb.append("ClientAPIThread:");
        sb.append(command);
        sb.append("[SessionID:");
        sb.append(sessionID);
        sb.append(":");
        sb.append(Thread.currentThread().getId());
        sb.append("]");
        currentThread.setName(sb.toString());
        return origName;
	}
	
	/**
	 * Takes the name returned by setThreadName; commands call it in finally blocks or before early
	 * returns.
	 */
	protected static void resetThreadName(String origName) {
        Thread currentThread = Thread.currentThread();
        currentThread.setName(origName);		
	}


	protected static boolean isSystemReady(Response resp) {
		// Success when initialization succeeded; otherwise an error message whose detail is the
		// init exception's message, or empty when there is none.
		if (InteractServletContext.getInstance().isInteractInitSuccessful()) {
			return true;
		} else {
	    	String message =
	    			AdvisoryMessageCodesUtil.createMsg(
	    					AdvisoryMessageCodes.INTERACT_INITIALIZATION_NOT_COMPLETED_SUCCESSFULLY);
	    	ResponseImpl.addMessage(resp,Response.STATUS_ERROR,
	    			AdvisoryMessageCodes.INTERACT_INITIALIZATION_NOT_COMPLETED_SUCCESSFULLY, message, 
	    			InteractServletContext.getInstance()
	    				.getInteractInitException() == null ? "" : 
	    					InteractServletContext.getInstance()
	    					.getInteractInitException().getMessage());
		}
		return false;
	}
	
	protected static boolean isSystemReady(BatchResponse ibres) {
	    // Checks readiness through a new response which, on failure, becomes the batch's only
	    // response, with batch status error.
	    ResponseImpl res = new ResponseImpl();
	    boolean isSystemReady = isSystemReady((Response)res);
	    if (isSystemReady) {
	        return true;
	    }
		BatchResponseImpl bres = (BatchResponseImpl)ibres;
	    Response[] resArray = {res};
	    bres.setResponses(resArray);
	    bres.setBatchStatusCode(Response.STATUS_ERROR);
		return false;		
	}
	
	protected static boolean isSessionIDValidFormat(Response res, String sessionId) {
	    // Rejects null, empty and whitespace-only IDs with SESSION_ID_UNDEFINED.
	    if (sessionId == null || sessionId.trim().length() == 0) {
        	String message =
        			AdvisoryMessageCodesUtil.createMsg(
        					AdvisoryMessageCodes.SESSION_ID_UNDEFINED);
        	ResponseImpl.addMessage(res, Response.STATUS_ERROR,
        			AdvisoryMessageCodes.SESSION_ID_UNDEFINED, message, "");
        	logger.error(message);
	        return false;
	    }

        return true;
	}

	/**
	 * Validates the number requested, the duplication policy and the interaction point of a request
	 */
	boolean isGetOfferRequestValid(Response res, DeploymentCache deploymentCache, GetOfferRequest request) {
		// Runs all three checks and reports each failure, so one bad request can add up to three
		// messages. It reads the cached session field for its ID, so it must run after
		// prepareSession has set it.
		try {
            Performance.record(Performance.InteractServiceWorker_isGetOffersRequestValid_Begin);
			/* Validate each GetOfferRequest */
			boolean isValid = true;
	
			/* Check if numberRequested is valid */
			int numberRequested = request.getNumberRequested();
			// Example: 0 or -3 is rejected; 1 passes.
			if (numberRequested <= 0) {
				String message =
						AdvisoryMessageCodesUtil.createMsg(
								AdvisoryMessageCodes.INVALID_NUMBER_OF_OFFERS_REQUESTED,
								session.getId(), String.valueOf(numberRequested));
				ResponseImpl.addMessage(res,Response.STATUS_ERROR,
						AdvisoryMessageCodes.INVALID_NUMBER_OF_OFFERS_REQUESTED, message, "");
				logger.error(message);
				isValid = false;
			}
			/* Check if duplicationPolicy is valid */
			int dupePolicy = request.getDuplicationPolicy();
			int[] validPolicies = GetOfferRequest.getValidDuplicationPolicies();
			
			// Arrays.binarySearch needs the valid policies sorted ascending; a negative result
			// means the policy is absent. The message lists the valid policies in brackets, comma
			// separated.
			if(Arrays.binarySearch(validPolicies, dupePolicy) < 0) {
	        	StringBuilder validPolicyStr = new StringBuilder("[");
	            boolean isFirst = true;
	            for(int policy : validPolicies) {
	                if(!isFirst) {
	                    validPolicyStr.append(",");
	                                
	                } else {
	                    isFirst = false;
	                }
	                validPolicyStr.append(policy);
	            }
	            validPolicyStr.append("]");
	                        
	            String message =
	                AdvisoryMessageCodesUtil.createMsg(
	                        AdvisoryMessageCodes.INVALID_DUPLICATION_POLICY_TO_GET_OFFERS,
	                        session.getId(), String.valueOf(dupePolicy), validPolicyStr.toString());
	            ResponseImpl.addMessage(res,Response.STATUS_ERROR,
	                    AdvisoryMessageCodes.INVALID_DUPLICATION_POLICY_TO_GET_OFFERS, message, "");
	            logger.error(message);
	            isValid = false;
	        }
			
			/* Validate Interaction Point */              
			String iPoint = request.getIpName();
			DepIntPoint ip = getInteractionPoint(res, session.getId(), session, deploymentCache, iPoint);
			if (ip == null) {
				isValid = false;
			}
		
			return isValid;
		} finally {
	        Performance.record(Performance.InteractServiceWorker_isGetOffersRequestValid_End);	        
		}
	}
	
	/** 
	 * Loads offers from SQL when indicated by configuration and passed in parameters.
	 * @param response the response object that logging information can be added to
	 * @param session the session object used for getting the sessionData and audience info
	 * @param command the String name of the call (getOffers, startSession, etc.)
	 * @param deploymentCache the deploymentCache for access to the offersBySQL maps and lists
	 * @return null if nothing is loaded, otherwise the offers loaded by SQL
	 */
	protected static Map<OfferCodeCellCodeKey, IScoreOverride> loadOffersBySQL(Response response, IInteractSession session, String command, DeploymentCache deploymentCache) {
	       // Returns the offers loaded by SQL, or null when loading is off globally or for the
	       // audience level, not requested, without a template key, or failed. The
	       // UACIQueryOffersBySQL session value decides whether to run: "1" or "1.0" runs, any
	       // other value skips, and when absent only startSession runs it. The template key comes
	       // from UACIOffersBySQLTemplate, else the channel's default, else the configured
	       // default.
	       if (!ServiceAPIMonitorObject.getInstance().getOfferBySqlEnable()) 
	             return null;
         	// Loading needs both the global switch above and this audience level's enable flag.
         	OffersByRawSQLBean configBean = ConfigurationManager.getInstance().getOffersByRawSQLBean(session.getAudienceId().getAudienceLevel());
             if (configBean != null && configBean.getEnableOffersByRawSQL()) {
	            try{
	                Performance.record(Performance.InteractServiceWorker_loadOffersBySQL_Begin);
	                logger.debug("loading offers by sql");
	                // first check if we even want to run it
	                Object o = session.getSessionData().getValue("UACIQueryOffersBySQL");
	                // Compared as text, so a Double 1 reads "1.0" and counts, while "true" does
	                // not.
	                if(o!=null)
	                {
	                    // if we have a value, check if it is the same as defaulted value
	                    if(!String.valueOf(o).equals("1") && !String.valueOf(o).equals("1.0"))
	                    {
	                        // just return if we are told not to query the offers
	                        // note that the default value is true so we always want to query unless we get
	                        // a different value for UACIQueryOffersBySQL
	                        if(logger.isDebugEnabled())
	                            logger.debug("UACIQueryOffersBySQL set to " + o + " - nothing done");
	                        return  null;
	                    }
	                }
	                else
	                {
	                    if(!"startSession".equals(command))
	                    {
	                        // do nothing if we are not called by startSession and UACIQueryOffersBySQL
	                        // was not passed in
	                        if(logger.isDebugEnabled())
	                            logger.debug("not called from startSession, and UACIQueryOffersBySQL not passed in - nothing done");
	                        return null;
	                    }
	                }
	
	                
	                // A value blank after conversion counts as no key.
	                o = session.getSessionData().getValue("UACIOffersBySQLTemplate");
	                String sqlKey = null;
	                if(o != null)
	                     sqlKey = String.valueOf(o);
	                
	                // with no key given, use the default of the IC and then the configured default template
	                boolean useSQLTemplateFromConfig = false;
	                if(StringUtils.isBlank(sqlKey))
	                {
	                    // Example: no template given and a channel default present uses the
	                    // channel's template; with no channel default, the configured default is
	                    // used through the configuration lookup.
	                    sqlKey = deploymentCache.getIC().getDefaultOffersBySQLName(); 
	                    if(StringUtils.isBlank(sqlKey))
	                    {
	                        sqlKey = configBean.getDefaultSQLTemplate();
	                        useSQLTemplateFromConfig = true;
	                    }
	                    if(StringUtils.isBlank(sqlKey))
	                    {
	                        String message = AdvisoryMessageCodesUtil.createMsg(
	                                        AdvisoryMessageCodes.UNABLE_TO_LOAD_OFFERS_BY_RAW_SQL);
	                        ResponseImpl.addMessage(response, Response.STATUS_WARNING, AdvisoryMessageCodes.UNABLE_TO_LOAD_OFFERS_BY_RAW_SQL, 
	                             message, "no default sql key configured");
	                        logger.warn(message);
	                       logger.warn("no default sql key configured");
	                        return null;
	                    }
	                }
	                else if(deploymentCache.getIC().getOffersBySQLMap() != null 
	                        && !deploymentCache.getIC().getOffersBySQLMap().containsKey(new DepOffersBySQLKey(sqlKey)))
	                {
	                    // a given key that the IC does not have is looked up in the configured templates
	                    useSQLTemplateFromConfig = true;
	                }
	    
	                // A given key missing from the channel's offers-by-SQL map is looked up in the
	                // configured templates; when the channel has no map at all the key goes to the
	                // channel lookup.
	                long start = System.currentTimeMillis();
	                try{
	                    Map<OfferCodeCellCodeKey, IScoreOverride> offers = null;
	                    if(useSQLTemplateFromConfig)
	                    {
	                        offers =OffersBySQLManager.getInstance().getOffersUsingKeyFromConfig(
	                        session.getSessionData(),
	                            session.getAudienceId().getAudienceLevel(), sqlKey);
	                    }
	                    else
	                    {
	                        offers =OffersBySQLManager.getInstance().getOffersUsingKeyFromIC(
	                                session.getSessionData(), 
	                                String.valueOf(deploymentCache.getIC().getId()),
	                                session.getAudienceId().getAudienceLevel(), sqlKey);
	                    }
	                    if (logger.isDebugEnabled()){
	                        logger.debug("loading this many offers from sql:"+offers.size());
	                    }
	                    ServiceAPIMonitorObject.getInstance().updateLoadOffersBySQLStats(start);
	                    return offers;
	                }
	                catch(Exception e)
	                {
	                    // A failed query is only a warning on the response; the method then
	                    // returns null.
	                    String message = AdvisoryMessageCodesUtil.createMsg( 
	                    AdvisoryMessageCodes.UNABLE_TO_LOAD_OFFERS_BY_RAW_SQL);
	                    ResponseImpl.addMessage(response, Response.STATUS_WARNING, AdvisoryMessageCodes.UNABLE_TO_LOAD_OFFERS_BY_RAW_SQL, 
	                            message, e.getMessage());
	                    logger.error(message, e);    
	                }
	             }finally{
	                     Performance.record(Performance.InteractServiceWorker_loadOffersBySQL_End);
	             }
            }
	       return null;
	}
	
	/**
	 * Example: ("abc", 3, true) gives "(abc,3,true)"; name-value pairs and arrays of them are
	 * formatted by NVPUtil, and no arguments give "No parameters submitted".
	 */
	protected static String convertParametersIntoString(Object ... objs) {
	    StringBuilder sb = new StringBuilder();
	    if (objs == null || objs.length == 0) {
	        sb.append("No parameters submitted");
	    } else {
    	    sb.append("(");
    	    boolean processedFirstElement = false;
    	    for(Object o : objs) {
    	        if (processedFirstElement) {
    	            sb.append(",");
    	        }
    	        if (o instanceof NameValuePair) {
    	            sb.append(NVPUtil.convertToString((NameValuePair)o));
    	        } else if (o instanceof NameValuePair[]) {
    	            sb.append(NVPUtil.convertToString((NameValuePair[])o));
    	        } else {
    	            sb.append(o);
    	        }
    	        processedFirstElement = true;
    	    }
    	    sb.append(")");
	    }
	    return sb.toString();
	}
	
	private int getPropertyWithDefault(String propertyName, int defaultValue) {
	    
        // A missing or non-integer value returns the default: "abc" gives the default, "5" gives
        // 5.
        String valueStr = System.getProperty(propertyName);
        int value = defaultValue;
        
        if (valueStr != null) {
            try {
                value = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                // keep the default value
            }
        }
        return value;
    }
    	
    /**
     * Overrides the status code for the message codes configured through the
     * InteractMsgCode system property
     */
    private static void overrideStatusCodeIfOptionalJVMParameterSpecified(ResponseImpl response, Command c) {
    	// Sets the response status to the highest override configured for this command among its
    	// advisory message codes. Example: with getOffers mapping code 100 to 1 and code 200 to 2,
    	// a response carrying both gets status 2; unmapped codes are ignored and a response with
    	// none keeps its status. Errors leave the status unchanged and are logged until
    	// overrideErrorCount reaches ten.
    	Integer msgCode = null;
    	try{
        	
            if(response.getAdvisoryMessages()==null) return; 
            
            Integer finalOverrideStatus = null;
    		// Case-insensitive lookup, because the map is a TreeMap ordered by
    		// String.CASE_INSENSITIVE_ORDER.
    		HashMap<Integer, Integer> overrideCodesForMethod = interactMsgCodeMap.get(c.getMethodIdentifier());
    		
    		if (overrideCodesForMethod!=null){
	            for (AdvisoryMessage advsMsg : response.getAdvisoryMessages()) {
	            	
	            	msgCode = advsMsg.getMessageCode();
	            	Integer overrideStatus = null;
	            	
	            	overrideStatus = overrideCodesForMethod.get(msgCode); 
	            	if (overrideStatus == null) {
	            		continue;
	            	}
	            	
            		if (finalOverrideStatus == null || finalOverrideStatus < overrideStatus ){
	            		finalOverrideStatus = overrideStatus;
	            	}
	               
	            }	
	            if(finalOverrideStatus != null){
	            	response.setStatusCode	(finalOverrideStatus);
            	}
    		}
        }catch(Exception e){
        	if(overrideErrorCount < 10){
        		logger.error("Not overriding Status Code due to Error - JVM String: "+System.getProperty("InteractMsgCode")+". Current Call: "+c.getMethodIdentifier()+". Current Message Code: "+msgCode,e);
        		overrideErrorCount ++;
        	}
        }
    }
    
    /**
     * Reads the InteractMsgCode system property into interactMsgCodeMap
     */
    private static void initInteractMsgCodeMap(){
    	
    	// The property holds entries separated by semicolons, each method,messageCode,status.
    	// Example: "getOffers,100,2;startSession,200,1" maps getOffers to 100 with status 2 and
    	// startSession to 200 with status 1. A malformed entry, such as one with two fields or a
    	// non-number, is logged and skipped; a repeated method and code keeps the last status.
    	String interactMsgCode = System.getProperty("InteractMsgCode");
		if(interactMsgCode != null){
			logger.warn("JVM InteractMsgCode Value: "+interactMsgCode);
			String[] interactMsgCodeSettings = interactMsgCode.split(";");
			for (String setting: interactMsgCodeSettings){
				try{
					// Only the whole entry is trimmed; a space after a comma, as in "getOffers,
					// 100,2", reaches Integer.parseInt, which then throws, so that entry is
					// skipped.
					String[] nvp = setting.trim().split(",");
					if(!interactMsgCodeMap.containsKey(nvp[0])) 
						interactMsgCodeMap.put(nvp[0], new HashMap<Integer,Integer>());
					interactMsgCodeMap.get(nvp[0]).put(Integer.parseInt(nvp[1]),Integer.parseInt(nvp[2]));
				}catch(Exception e){
					logger.error("Error With InteractMsgCode Section: "+e.getMessage());
				}
				
			}	
		}
 	
    }

	/**
	 * Creates the pattern state pool when missing, or resizes a ThreadPoolExecutor in place.
	 * ThreadPoolExecutor rejects a maximum below the core size, and newer JDKs also a core above
	 * the maximum, so growing raises the maximum first and shrinking lowers the core first.
	 * Example: 4 to 8 sets max 8, core 8, max 8; 8 to 4 sets core 4, then max 4. A count of zero
	 * or less changes nothing.
	 */
	public static void reinitPatternStateLoaderExecutor(
			int patternStateLoadingThreads) {
		try {
			if (patternStateLoaderExecutor == null) {
				if (patternStateLoadingThreads > 0) {
					patternStateLoaderExecutor = Executors
							.newFixedThreadPool(patternStateLoadingThreads);
				}
			} else if (patternStateLoaderExecutor instanceof ThreadPoolExecutor) {
				if (patternStateLoadingThreads > 0) {
					if (patternStateLoadingThreads > ((ThreadPoolExecutor) patternStateLoaderExecutor).getMaximumPoolSize()) {
						((ThreadPoolExecutor) patternStateLoaderExecutor)
								.setMaximumPoolSize(patternStateLoadingThreads);
					}
					((ThreadPoolExecutor) patternStateLoaderExecutor)
							.setCorePoolSize(patternStateLoadingThreads);
					((ThreadPoolExecutor) patternStateLoaderExecutor)
							.setMaximumPoolSize(patternStateLoadingThreads);
				}
			}
		} catch (Exception exp) {
			logger.error("Error During reinit PatternStateLoaderExecutor: "
					+ exp.getMessage());
		}
	}


	/**
	 * Same create-or-resize steps for the table-driven offer loading pool; errors are logged, not
	 * thrown.
	 */
	public static void reinitProfileConfigOfferLoadingThread(int offerLoadingThreads) {
		try {
			if (tableOffersLoaderExecutor == null) {
	            if (offerLoadingThreads > 0) {
	        		tableOffersLoaderExecutor = Executors.newFixedThreadPool(offerLoadingThreads);
	            }
			} else if (tableOffersLoaderExecutor instanceof ThreadPoolExecutor) {
				if (offerLoadingThreads > 0) {
					if (offerLoadingThreads > ((ThreadPoolExecutor) tableOffersLoaderExecutor).getMaximumPoolSize()) {
						((ThreadPoolExecutor) tableOffersLoaderExecutor)
								.setMaximumPoolSize(offerLoadingThreads);
					}
					((ThreadPoolExecutor) tableOffersLoaderExecutor)
							.setCorePoolSize(offerLoadingThreads);
					((ThreadPoolExecutor) tableOffersLoaderExecutor)
							.setMaximumPoolSize(offerLoadingThreads);
				}
			}
		} catch (Exception exp) {
			logger.error("Error During reinit Profile Config: "
					+ exp.getMessage());
		}
	}
    	
}
