package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.InteractServiceWorker;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.logging.InteractLogger;

/**
 * This class is the entry point for external inbound gateways to invoke the
 * Interact API call.
 * 
 * 
 */
public class InteractAPIUtil {

    private static final InteractLogger LOG = InteractLogger
	    .getLogger(InteractAPIUtil.class);

    /**
     * Interact API call. First we call the Interact batch service to execute
     * the given commands, then we call the private method to analyze
     * the response so that every entrance can share the same service.
     * 
     * @param sessionId
     * @param commands
     */
    public static void callInteractAPI(String sessionId, Command[] commands) {
	InteractServiceWorker api = new InteractServiceWorker();
	BatchResponse bResp = api.executeBatch(sessionId, commands);
	handleInteractAPIResponse(sessionId, commands, bResp);

    }

    /**
     * Analyze response and log error/warning.
     * 
     * @param sessionId
     * @param commands
     * @param bResp
     */
    private static void handleInteractAPIResponse(String sessionId,
	    Command[] commands, BatchResponse bResp) {
	// Status 0 means success and nothing is logged. Status 2 is logged as an error, and any other
	// non-zero status is logged as a warning.
	int status = bResp.getBatchStatusCode();
	if (status != Response.STATUS_SUCCESS) {
	    StringBuilder message = new StringBuilder();
	    message.append("Session ").append(sessionId)
		    .append(" failed with the following message");
	    Response[] apiResps = bResp.getResponses();
	    // Assumes there is one response for each command, in the same order; a shorter response
	    // array throws ArrayIndexOutOfBoundsException here.
	    for (int idx = 0; idx < commands.length; idx++) {
		Response resp = apiResps[idx];
		if (resp.getStatusCode() == Response.STATUS_SUCCESS) {
		    continue;
		}
		message.append("\n\tAPI call ")
			.append(commands[idx].getMethodIdentifier())
			.append(" returned: ");
		for (AdvisoryMessage advisoryMessage : resp
			.getAdvisoryMessages()) {
		    message.append(advisoryMessage.getMessage()).append("; ");
		}
	    }
	    if (status == Response.STATUS_ERROR) /* critical error */ {
		LOG.error(message.toString());
	    } else /* warning only */ {
	        LOG.warn(message.toString());
	    }
	}
    }

}
