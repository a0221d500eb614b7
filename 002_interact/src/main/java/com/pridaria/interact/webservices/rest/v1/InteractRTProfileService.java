package com.pridaria.interact.webservices.rest.v1;

import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * @exclude 
 * This class contains RESTful APIs for getting a visitor's profile for a particular session.
 */
@Path("/v1/profiles")
public class InteractRTProfileService {
	
	/**
	 * Logger and service are static, so every per-request instance shares one InteractService
	 * obtained once when the class loads.
	 */
	private static Logger LOGGER = Logger.getLogger(InteractRTProfileService.class);
	
	 /** The instance of InteractService API implementation. */  
    private static InteractService service = InteractServiceFactory.getServiceImpl();
    
    /** 
     * Default constructor
     */
    public InteractRTProfileService(){
    	LOGGER.debug( "Object created for class: "+ InteractRTProfileService.class.getSimpleName() );
    }
    
	/**
	 * This API is used to get visitor's profile data for a particular session.
	 * 
	 * @param sessionID - Unique visitor's session identifier
	 * 
	 * @return An HTTP {@code (200)} response containing visitor's profile data.
	 */
	@GET
    @Path("/{sessionID}")
    @Produces({ "application/json" })
    public Response getOffers(@PathParam("sessionID") String sessionID) {
        // Invoke service API to get the visitor's profile.
        com.pridaria.interact.api.Response responseGetOffers = service.getProfile(sessionID);
        // The HTTP status comes from the service response's status code: 0 maps to 200, anything
        // else to 500.
        return RestAPIUtility.sendResponse(responseGetOffers);
    }
}
