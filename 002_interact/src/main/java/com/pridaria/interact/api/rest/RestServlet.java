/*
 * Serves POST requests to the Interact REST API whose body is a JSON batch of commands. doPost
 * reads the whole body and rejects any content type other than application/json.
 * validateAudienceIdAndParameter then checks the audience IDs and parameters of startSession,
 * setAudience and postEvent commands through QueryStringWrapper, and JSONTransformer turns the
 * text into commands and a session ID. Optional token checks follow, and the shared
 * InteractService runs the batch only if no error response exists yet. The result is formatted
 * back to JSON and sent with a session cookie, and Performance checkpoints bracket each step.
 */
package com.pridaria.interact.api.rest;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageImpl;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.api.ServletUtils;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * This is the servlet which responds to http POST requests coming in to the
 * Interact REST API. It takes the contents of the POST (the payload) and parses
 * this to produce the interact API calls to the service.
 * 
 */
public class RestServlet extends HttpServlet {
	

	private static final long serialVersionUID = -8985121328458786534L;
	
	private static final String JSON_TYPE = "application/json";

	private static InteractLogger _logger = InteractLogger.getLogger(RestServlet.class);


	/**
	 * One service instance, obtained when the class loads, is shared by every request this servlet
	 * handles.
	 */
	private static InteractService service = InteractServiceFactory.getServiceImpl();

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		try {
			// The finally block closes this timing span with Performance.end even when the content
			// type is rejected or a step throws.
			Performance.begin(Performance.RestServlet_doPost_Begin);
			String contentType = null;
			
			String contentTypeStr = req.getContentType();
			if(contentTypeStr != null) {
				// Parameters such as charset are dropped, so "application/json; charset=UTF-8"
				// becomes "application/json"; a missing header leaves contentType null.
				contentType = contentTypeStr.split(";")[0].trim();
			}
			
			StringBuilder contents = new StringBuilder();
			// InputStreamReader without a charset decodes the body with the platform default
			// charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream()));
	
			String line;
			Performance.record(Performance.RestServlet_doPost_getRequestInputStream);
			while((line = reader.readLine()) != null){
				// Lines are appended without separators, so line breaks in the body are not kept.
				contents.append(line);
			}
			Performance.record(Performance.RestServlet_doPost_readInputStream);
			reader.close();
			Performance.record(Performance.RestServlet_doPost_doCloseInputStream);
			if(_logger.isDebugEnabled()){
				_logger.debug("contentType: " + contentType);
				_logger.debug("content: " + contents);
			}
			
			BatchResponse response = null;
			String sessionId = null;
			List<Command> commandList = new ArrayList<Command>();
			
			// Calling equals on the constant keeps a null contentType from throwing; it takes the
			// else branch instead.
			if(JSON_TYPE.equals(contentType)){
				try {
					String contentsData = validateAudienceIdAndParameter(contents.toString());
					
					// A null here means the body failed to parse inside
					// validateAudienceIdAndParameter; commandList then stays empty and the request
					// is answered with "Empty action".
					if(null!=contentsData){
							sessionId = JSONTransformer.getCommandsFromJSON(contentsData, commandList);
					}
					
				} catch (JSONException e) {
					// sessionId is assigned only when getCommandsFromJSON returns normally, so
					// error responses built in these handlers carry a null session ID.
					response = createErrorMessage(sessionId, e.getMessage());
					_logger.warn("Exception parsing the input JSON message for session: "+sessionId, e);
				} catch (InvalidInputDataException e) {
					response = createErrorMessage(sessionId, e.getMessage());
				}
				
				Performance.record(Performance.RestServlet_doPost_getCommandsFromJSON);
				if (ConfigurationManager.getInstance().getRuntimeBean().getTokenAuthenticationAPI()) {
					try {
						// The last flag is true unless exactly one command was parsed, and any
						// exception thrown here replaces an earlier error response with its own
						// message.
						ServletUtils.validateToken(req, resp, sessionId,
								commandList.toArray(new Command[0]),
								commandList.size() != 1);
					} catch (Exception e) {
						response = createErrorMessage(sessionId,
								e.getMessage());
					}
				}
				
				if(response == null) {
					// An earlier error skips execution entirely; otherwise an empty command list,
					// as after a swallowed parse failure, gets an error instead of a call to
					// executeBatch.
					response = commandList == null || commandList.size()==0?createErrorMessage(sessionId,"Empty action"):service.executeBatch(sessionId, commandList.toArray(new Command[0]));
				}
				
				Performance.record(Performance.RestServlet_doPost_createResponse);
				String responseStr = null;
				
				if(contentType.equals(JSON_TYPE)){
					responseStr = JSONTransformer.formatBatchResponse(sessionId, response);
				}
				
				Performance.record(Performance.RestServlet_doPost_formatResponse);
				if(_logger.isDebugEnabled()){
					_logger.debug("response: " + responseStr);
				}
				
				resp.setContentType(contentType);
				// The cookie is set only for a non-blank session ID, so a body that failed to
				// parse gets no cookie.
				if(sessionId!=null&&sessionId.trim().length()>0){
					resp.addCookie(new Cookie(ServletUtils.getSessionIdCookieName(), sessionId));
				}
				ServletOutputStream out = resp.getOutputStream();
				Performance.record(Performance.RestServlet_doPost_getResponseStream);
				// getBytes encodes with the platform default charset, since no charset is named.
				out.write(responseStr.getBytes());
				Performance.record(Performance.RestServlet_doPost_writeResponse);
				out.flush();
				Performance.record(Performance.RestServlet_doPost_flushResponse);
			} else {
				throw new ServletException("Unsupported content type: " + contentType);
			}
		} finally {
			Performance.end(Performance.RestServlet_doPost_End);
		}
		
		
		
	}
	
	/**
	 * Parses the body and checks the "audienceID" and "parameters" arrays of each startSession or
	 * setAudience command, matched in any case; postEvent checks only "parameters", and other
	 * actions pass unchecked. InvalidInputDataException reaches the caller, while a JSONException
	 * is logged and makes the result null. On success it returns the parsed object re-serialized,
	 * not the original text.
	 */
	public static String validateAudienceIdAndParameter(String contents) throws InvalidInputDataException {
		
		String contentsData = null;
		
		try {
			
			JSONObject objDetails = new JSONObject(contents);
		
			JSONArray commands = objDetails.getJSONArray("commands");
		
			if (null != commands) {
				for (int i = 0; i < commands.length(); i++) {
					JSONObject command = commands.getJSONObject(i);
					String action = command.getString("action");
					if (null!=action) {
						QueryStringWrapper queryStringWrapper = null;
						if (action.equalsIgnoreCase("startSession") || action.equalsIgnoreCase("setAudience")) {
							queryStringWrapper = new QueryStringWrapper();
							// The returned list is discarded; the call is made only for the
							// exception validate may throw.
							queryStringWrapper.getAudienceIDParametersNVP(command, "audienceID");
							validtingParameters(command, queryStringWrapper);
						}else if (action.equalsIgnoreCase("postEvent")) {
							queryStringWrapper = new QueryStringWrapper();
							validtingParameters(command, queryStringWrapper);
						}
					}
				}
			}
			
			contentsData = objDetails.toString();
			
		} catch (JSONException e) {
			_logger.error("Validating AudienceID and Parameter - RestServlet validateAudienceIdAndParameter ", e);
		} 
		return contentsData;
	}
	
	/***
	 * converting String to JSONArray.
	 */
	private static JSONArray convertStringToJSON(String audienceIDOrParam) throws JSONException{
		// Text such as "age, 30, numeric; city, Paris, string" becomes objects like {n:"age",
		// v:"30", t:"numeric"}; each ';' entry needs at least three comma parts in name, value,
		// type order, or the index lookup throws ArrayIndexOutOfBoundsException.
		String[] audienceIDOrParamArray = audienceIDOrParam.split(";");
		JSONArray jsonArray  = new JSONArray();
		for (int i = 0; i < audienceIDOrParamArray.length; i++) {
			JSONObject json = new JSONObject();
			String[] paramComponents = audienceIDOrParamArray[i].split(",");
			json.put("n", paramComponents[0].trim());
			json.put("v", paramComponents[1].trim());
			json.put("t", paramComponents[2].trim());
			jsonArray.put(json);
		}
		return jsonArray;
	}
	
	/**
	 * Only JSONException is swallowed here; InvalidInputDataException passes through to doPost,
	 * which turns it into an error response.
	 */
	private static void validtingParameters(JSONObject command, QueryStringWrapper queryStringWrapper) throws InvalidInputDataException{
		try {
			queryStringWrapper.getAudienceIDParametersNVP(command, "parameters");
		} catch (JSONException e) {
			_logger.error("Validating Parameter - RestServlet validtingParameters() ", e);
		}
	}

	/**
	 * Wraps one advisory message with code 2 in a single Response and a BatchResponse, both marked
	 * STATUS_ERROR, so JSONTransformer formats error paths like any other batch result.
	 */
	private BatchResponse createErrorMessage(String sessionId, String message) {
		
		AdvisoryMessageImpl msg = new AdvisoryMessageImpl();
		msg.setMessageCode(2);
		msg.setMessage(message);
		
		ResponseImpl resp = new ResponseImpl();
		resp.setAdvisoryMessages(new AdvisoryMessage[]{msg});
		resp.setSessionID(sessionId);
		resp.setStatusCode(Response.STATUS_ERROR);
		
		BatchResponseImpl bResp = new BatchResponseImpl();
		bResp.setBatchStatusCode(Response.STATUS_ERROR);
		bResp.setResponses(new Response[]{resp});
		
		return bResp;
	}
}
