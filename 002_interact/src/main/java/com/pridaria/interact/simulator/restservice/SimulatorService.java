/*
 * Serves the simulator over JAX-RS. For basic and advanced runs, executeRun parses the JSON body
 * into commands and runs them as one batch on the shared InteractService, capturing that session's
 * log output while they run. SimulaterJSONTransformer then formats the batch response, the
 * commands and the log text into the reply. Errors during parsing or execution are not thrown.
 * They become a built error BatchResponse, which the endpoints turn into HTTP 500. The coverage
 * endpoints work out the caller's locale and hand the work to CoverageAnalysisSimulator.
 */
package com.pridaria.interact.simulator.restservice;

import com.unica.manager.security.AffiniumUser;
import com.unica.manager.security.BaseSecurityManager;
import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageImpl;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogCapture;
import com.pridaria.interact.runtime.DefaultLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This is a RESTful Web Service for Simulator.
 * 
 * Methods:
 * 		test
 * 		runBasic
 * 		runAdvanced
 * 		runCoverage
 */
@Path("/simulator")
public class SimulatorService  {
	private static InteractLogger _logger = InteractLogger.getLogger(SimulatorService.class);
	
	/**
	 * Obtained once, when the class loads, and shared by every request.
	 */
	private static InteractService service = InteractServiceFactory.getServiceImpl();
	
	@GET
	@Path("/test")
    @Produces(MediaType.TEXT_PLAIN)
	public Response test(){
		//to test whether the service is reachable
		String result = "Test Simulator REST API";
        return Response.status(Status.OK).entity(result).build();
	}
	
	@POST
	@Path("/runBasic")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response runBasic(@QueryParam("name") String userName, String content, @Context HttpServletRequest req){
		List<Command> commandList = new ArrayList<Command>();
		// executeRun fills commandList as a side effect, and the same list is then passed to the
		// formatter with the response and the captured log.
		Pair<BatchResponse, String> runResult = executeRun(content, commandList);
		BatchResponse response = runResult.getLeft();
		String logData = runResult.getRight();
		
		String responseStr = SimulaterJSONTransformer.formatResponseForBasicRun(response, commandList, logData, userName);
		
		if(_logger.isDebugEnabled()){
			_logger.debug("SimulatorService.runBasic, response: " + responseStr);
		}
		
		// Only a batch status of STATUS_ERROR maps to 500. Any other batch status, warnings
		// included, returns 200.
		Status httpStatus = response.getBatchStatusCode() == com.pridaria.interact.api.Response.STATUS_ERROR ? Status.INTERNAL_SERVER_ERROR : Status.OK;
        return Response.status(httpStatus).entity(responseStr).build();
	}
	
	@POST
	@Path("/runAdvanced")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response runAdvanced(@QueryParam("name") String userName, String content, @Context HttpServletRequest request){
		List<Command> commandList = new ArrayList<Command>();
		Pair<BatchResponse, String> runResult = executeRun(content, commandList);
		BatchResponse response = runResult.getLeft();
		String logData = runResult.getRight();
		
		String responseStr = SimulaterJSONTransformer.formatResponseForAdvancedRun(response, commandList, logData, userName);
		
		if(_logger.isDebugEnabled()){
			_logger.debug("SimulatorService.runAdvanced, response: " + responseStr);
		}
		
		Status httpStatus = response.getBatchStatusCode() == com.pridaria.interact.api.Response.STATUS_ERROR ? Status.INTERNAL_SERVER_ERROR : Status.OK;        
		return Response.status(httpStatus).entity(responseStr).build();
	}
	
	@POST
	@Path("/runCoverage")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response runCoverage(String content, @QueryParam("name") String userName, @QueryParam("scenarioId") long scenarioId){
		// The user object is built from the name query parameter. Its id and locale are what the
		// coverage run receives.
		AffiniumUser affiniumUser = BaseSecurityManager.getInstance().createAffiniumUser(userName);	
		Locale locale = getLocale(affiniumUser);
		return CoverageAnalysisSimulator.runSimulation(scenarioId, affiniumUser.getUser().getId(), locale);
	}
	
	@POST
	@Path("/runCoverage/isRunning")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response isCoverageRunning(String content, @QueryParam("name") String userName, @QueryParam("scenarioId") long scenarioId) {
		AffiniumUser affiniumUser = BaseSecurityManager.getInstance().createAffiniumUser(userName);
		Locale locale = getLocale(affiniumUser);
		return CoverageAnalysisSimulator.isSimulationRunning(scenarioId, locale);
	}
	
	@POST
	@Path("/runCoverage/cancel")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response cancelCoverage(String content, @QueryParam("name") String userName, @QueryParam("scenarioId") long scenarioId) {
		AffiniumUser affiniumUser = BaseSecurityManager.getInstance().createAffiniumUser(userName);
		Locale locale = getLocale(affiniumUser);
		return CoverageAnalysisSimulator.cancelSimulation(scenarioId, locale);
	}
	
	/**
	 * Chooses the locale in three steps: first the user's preference, loading preferences if they
	 * are not loaded yet, then the DefaultLocale instance, then the JVM default. If loading
	 * throws, the method skips straight to DefaultLocale. The second null check covers the case
	 * where DefaultLocale itself returns null.
	 */
	private Locale getLocale(AffiniumUser affiniumUser){
		String userName = affiniumUser.getUserName();
		Locale locale = null;
		try {
			if(! affiniumUser.isUserPreferencesInitialized()){
				affiniumUser.populateUserPreferences();
			}			
			locale = affiniumUser.getUserLocale();
		} 
		catch(Exception e){
			_logger.warn("Error trying to initialize user preferences for user: "+userName, e);
			locale = DefaultLocale.getInstance().getLocale();
		}
		
		if (locale == null) {
			if(_logger.isDebugEnabled())
				_logger.debug("Could not obtain valid locale from affinium user: "+userName+". Use the locale of the default user instead");
			locale = DefaultLocale.getInstance().getLocale();
		}
		if (locale == null) {
			_logger.warn("Error trying to retrieve locale"+userName+". Use the system locale instead");
			locale = Locale.getDefault();
		}
		if(_logger.isDebugEnabled()) {
			_logger.debug("Use locale " + locale.toString());
		}
		return locale;
	}
	
	
	/**
	 * Returns the response paired with the log text. On a parse failure the log text is the
	 * exception message. It is null when no commands were parsed. Otherwise it is whatever the
	 * session capture recorded.
	 */
	private Pair<BatchResponse, String> executeRun(String content, List<Command> commandList){
		BatchResponse response = null;
		boolean isJsonValid = true;
		String sessionId = null;
		String logData = null;
		
		try{
			sessionId = SimulaterJSONTransformer.getCommandsFromJSON(content, commandList);
		}
		catch(JSONException e){
			// sessionId is still null here because the parse threw before returning, so the error
			// response carries a null session id.
			response = createErrorMessage(sessionId, e.getMessage());
			logData = e.getMessage();
			_logger.error("Exception parsing the input JSON message for session: " + sessionId + " and JSON string = " + content, e);
			isJsonValid = false;
		}
		catch(Exception e){
			response = createErrorMessage(sessionId, e.getMessage());
			logData = e.getMessage();
			_logger.error("Exception in get commandList for session: " + sessionId + " and JSON string = " + content, e);
			isJsonValid = false;
		}
		
		if(isJsonValid){
			// An empty command list returns an "Empty action" error without running a batch or
			// starting a log capture.
			if(commandList == null || commandList.size() == 0){
				response = createErrorMessage(sessionId, "Empty action");
			}
			else {
				if(sessionId == null || sessionId.trim().length() == 0){
					// A missing or blank session id is replaced by a random UUID with its dashes
					// removed, which leaves 32 hex characters.
					sessionId = UUID.randomUUID().toString().replaceAll("-", "");
				}
				
				//Start log capture for the session
				String captureName = startLogCapture(sessionId);
				try{
					response = service.executeBatch(sessionId, commandList.toArray(new Command[0]));
				}
				catch(Exception e){
					response = createErrorMessage(sessionId, e.getMessage());
					_logger.error("Exception when executeBatch for session: " + sessionId, e);
				} finally{
					// Stopping in finally ends the capture even when executeBatch throws, and the
					// log text is kept for the error reply too.
					logData = endLogCapture(captureName);
				}
			}
		}
		
		return new ImmutablePair<BatchResponse, String>(response, logData);
	}
	
	/**
	 * Builds a batch that holds one response with one advisory message of code 2. Both the batch
	 * and the inner response are set to STATUS_ERROR, so callers of executeRun send HTTP 500.
	 */
	private BatchResponse createErrorMessage(String sessionId, String message){
		AdvisoryMessageImpl msg = new AdvisoryMessageImpl();
		msg.setMessageCode(2);
		msg.setMessage(message);
		
		ResponseImpl resp = new ResponseImpl();
		resp.setAdvisoryMessages(new AdvisoryMessage[]{msg});
		resp.setSessionID(sessionId);
		resp.setStatusCode(com.pridaria.interact.api.Response.STATUS_ERROR);
		
		BatchResponseImpl bResp = new BatchResponseImpl();
		bResp.setBatchStatusCode(com.pridaria.interact.api.Response.STATUS_ERROR);
		bResp.setResponses(new com.pridaria.interact.api.Response[]{resp});
		
		return bResp;
	}
	
	private String startLogCapture(String sessionId){
		// The name of the capture is returned so that endLogCapture can stop this same capture.
		String captureName = LogCapture.getUniqueName("SimulatorService-session:" + sessionId);
		LogCapture.CapturerDefinition capDef = new LogCapture.CapturerDefinition(captureName);
		capDef.addFilter(LogCapture.getLog4jFilterForSession(sessionId));
		LogCapture.startCapture(capDef);
		return captureName;
	}
	
	private String endLogCapture(String captureName){
		//returns the captured session related log
		return LogCapture.stopCapture(captureName);
	}
	
	

}
