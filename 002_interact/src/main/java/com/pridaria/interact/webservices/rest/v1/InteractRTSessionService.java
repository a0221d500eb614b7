package com.pridaria.interact.webservices.rest.v1;

import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.log4j.Logger;

/**
 * @exclude 
 * This class contains RESTful APIs for managing a visitor's session: Start and end the session.
 */
@Path("/v1/sessions")
public class InteractRTSessionService {
	
	/**
	 * The service reference is static and shared by all request instances, so sessions started
	 * here are visible to the end and profile endpoints.
	 */
	private static Logger LOGGER = Logger.getLogger(InteractRTSessionService.class);
	
	/** The instance of InteractService API implementation. */  
    private static InteractService service = InteractServiceFactory.getServiceImpl();
    
    /** 
     * Default constructor
     */
    public InteractRTSessionService() {
    	LOGGER.debug( "Object created for class: "+ InteractRTSessionService.class.getSimpleName() );
    }
	
	/**
	 * This API is used to start a visitor's session.
	 * 
	 * @param sessionID - Unique visitor's session identifier
	 * @param bodyJson - JSON string with following parameters:<br>
	 * 					 <ul>
	 * 					 		<li> <b>interactiveChannel</b> [Mandatory] - Unique identifier of the interactive channel to which the session is related. (String) - <i>WebChannel</i> </li>
	 * 							<li> <b>audienceID</b> [Mandatory] - Unique identifier of the audience, as defined in the table. Must be unique within the audience level. (String) - <i>1002 </i></li>
	 * 							<li> <b>audienceLevel</b> [Optional] - Level at which the audienceID is defined. (String) - "DEFAULT"</li>
	 * 							<li> <b>eventParameters</b> [Mandatory] - JSON object which is a map of event parameters maps. (Map{String=Map{String=String}}) - {"start_session":{"no_param":"null"}}</li>							
	 * 							<li> <b>relyOnExistingSession</b> [Optional] - When true, Interact verifies whether the session exists. If it is not found, a new session is created, using the values in the request. (boolean) - true</li>	
	 * 							<li> <b>debug</b> [Optional] - When "true", this requests details on all of the processing of the request to include in the response. (boolean) - true</li>
	 * 						</ul>
	 * 						Example: <b>{"audienceID":"81211","audienceLevel":"Customer","interactiveChannel":"WebChannel","debug":"true","eventParameters":{"start_session":{"no_param":"null"}},"relyOnExistingSession":false}</b>
	 * 
	 * @return An HTTP {@code (200)} response on success or {@code (500)} on error, which includes:
	 *          <ul>
	 *              <li> -1 in case of error.</li>
	 *              <li> Failure details like faliledAPICode, failureCause and failureDetail in case of error.</li>
	 *              <li> 0 for success. <i>No displayable properties.</i></li>
	 *          </ul>
	 */
	@POST
    @Path("/{sessionID}")
    @Produces({ "application/json" })
    public Response startSession(@PathParam("sessionID") String sessionID, String bodyJson) {
		// Stays null if the body parses to no command, in which case sendResponse is handed a null
		// response.
		Command cmdStartSession = null;
		com.pridaria.interact.api.Response responseStartSession = null;
		// Converting JSON parameters into appropriate POJO command object.
		try {
			// A malformed body is answered with a 500 carrying the parser message, before the
			// service is touched.
			cmdStartSession = JSONTransformer.getStartSessionCommandFromJSON(bodyJson);
		}
        catch (JSONException e) { 
        	// The parse exception is logged only at debug level; the caller sees its message in
        	// the error JSON.
        	return RestAPIUtility.sendErrorResponse(e, LOGGER);
        }
				
		// Invoke service API to start a new session
		if (null!=cmdStartSession) {
			 // The session ID comes from the path, not the body; every other start parameter comes
			 // from the parsed command.
			 responseStartSession = service.startSession(
					sessionID,
					cmdStartSession.getInteractiveChannel(), 
					cmdStartSession.getAudienceID(), 
	 				cmdStartSession.getAudienceLevel(), 
	 				cmdStartSession.getEventParameters(),
	 				cmdStartSession.getRelyOnExistingSession(),		 				
		 			cmdStartSession.getDebug()
		    );
		}
		// Non-zero status codes from startSession, such as -1, become a 500 with the failure
		// details in the body.
		return RestAPIUtility.sendResponse(responseStartSession);
    }
	
	/**
	 * This API is used to end a visitor's session.
	 * 
	 * @param sessionID - Unique visitor's session identifier
	 * 
	 * @return An HTTP {@code (200)} response on success or {@code (500)} on error, which includes:
	 *          <ul>
	 *              <li> -1 in case of error.</li>
	 *              <li> Failure details like faliledAPICode, failureCause and failureDetail in case of error.</li>
	 *              <li> 0 for success. <i>No displayable properties.</i></li>
	 *          </ul>
	 */
	@DELETE
    @Path("/{sessionID}")
    @Produces({ "application/json" })
    public Response endSession(@PathParam("sessionID") String sessionID) {
		// Invoke service API to end an existing session.
        com.pridaria.interact.api.Response responseEndSession = service.endSession(sessionID);
        // Ending a session goes straight to the service with the path ID; there is no request body
        // to validate.
        return RestAPIUtility.sendResponse(responseEndSession);
    }
}
