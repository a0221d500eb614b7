package com.pridaria.interact.webservices.util;

import com.pridaria.interact.api.rest.JSONTransformer;

import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.log4j.Logger;

/**
 * @exclude 
 * This class contains common methods which are used by RESTful API classes.
 */
public class RestAPIUtility {
	
	/**
	 * This method is used to send formatted response object back to caller.
	 * 
	 * @param response the response object
	 * 
	 * @return if success returns an HTTP {@code (200)} response containing proper data based on called API, and if error returns an HTTP {@code (500)} response containing error message
	 */
	public static Response sendResponse(com.pridaria.interact.api.Response response) {
		// A JSON formatting failure is reported as a plain 500 before the status code is
		// consulted.
		String responseJSON = null;
        try {
        	responseJSON = JSONTransformer.formatIndividualResponseJSONString(response);
        }
        catch (JSONException e) {
        	return RestAPIUtility.sendErrorResponse(e.getMessage());
        }
        // Only status code 0 counts as success; every other value, including warnings, is sent as
        // 500.
        if (response.getStatusCode()==com.pridaria.interact.api.Response.STATUS_SUCCESS)
        	return Response.status(Response.Status.OK).entity(responseJSON).build();
        else
        	return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseJSON).build();
	}
	
	/**
	 * This method is used to send formatted response object back to caller.
	 * 
	 * @param object the JSONObject to send back
	 * 
	 * @return if success returns an HTTP {@code (200)} response containing proper data based on called API, and if error returns an HTTP {@code (500)} response containing error message
	 */
	public static Response sendResponse(JSONObject object) {
        // A null object is treated as a fetch failure rather than an empty 200.
        if (null == object)
        	return RestAPIUtility.sendErrorResponse("Error occured while fetching data");
        try {
        	// A missing statusCode counts as success, so plain data objects such as the JMX
        	// statistics return 200.
        	if (object.has("statusCode") && object.getInt("statusCode")!=0)
        		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(object.toString()).build();
        	else 
        		return Response.status(Response.Status.OK).entity(object.toString()).build();
        } catch(JSONException e) {
        	// Raised when statusCode exists but is not an integer.
        	return RestAPIUtility.sendErrorResponse("Error occured while fetching data");
        }
	}
	
	/**
	 * This method is used to log an exception and send back its message as an error response.
	 * 
	 * @param e the exception whose message is sent back
	 * @param logger the logger used to record the exception
	 * 
	 * @return an HTTP {@code (500)} response containing the error message
	 */
	public static Response sendErrorResponse(Exception e, Logger logger) {
		// The stack trace is kept only at debug level; the caller gets just the message.
		logger.debug(e.getMessage(), e);
		return RestAPIUtility.sendErrorResponse(e.getMessage());
	}
	
	/**
	 * This method is used to send back an error message.
	 * 
	 * @param errorMsg an error message string to send back
	 * 
	 * @return an HTTP {@code (500)} response containing the error message
	 */
	public static Response sendErrorResponse(String errorMsg) {
		// Escape the message so it cannot break out of the JSON string value
		String escapedMsg = String.valueOf(errorMsg).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
		// String.valueOf turns a null message into the text "null", so the body is always
		// {"Error":"..."}, e.g. a message a"b becomes {"Error":"a\"b"}.
		String responseError = "{\"Error\":\"" + escapedMsg +"\"}";
		return  Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseError).build();
	}
}
