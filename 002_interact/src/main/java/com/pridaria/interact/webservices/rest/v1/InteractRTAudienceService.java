/*
 * Handles POST /v1/audience/{sessionID}, which changes the audience of an Interact session. The
 * audience ID comes from the audienceIDField query value, the audience level from the audience
 * query parameter, and extra name-value parameters from the JSON body. The result of the shared
 * InteractService is turned into an HTTP response by RestAPIUtility.
 */
package com.pridaria.interact.webservices.rest.v1;

import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.log4j.Logger;

@Path("/v1/audience")
public class InteractRTAudienceService {


	private static Logger LOGGER = Logger.getLogger(InteractRTAudienceService.class);

	/**
	 * One service instance, obtained when the class loads, is shared by every resource object.
	 */
	private static InteractService service = InteractServiceFactory.getServiceImpl();
	
	public InteractRTAudienceService(){
		LOGGER.debug("Object created for class: " + InteractRTAudienceService.class.getSimpleName());
	}

	@POST
	@Path("/{sessionID}")
	@Produces("application/json")
	public Response setAudience(	@PathParam("sessionID") String sessionID,
	        @QueryParam("audience") String audienceLevel,
	        @QueryParam("audienceIDField") String audienceIDField,
	        String bodyJSON 					
	) {

		NameValuePair[] audienceID = null; 
		
		try {
	        // A JSONException or InvalidInputDataException raised while parsing the query field or
	        // body skips the service call and returns an error response.
	        audienceID = NVPUtil.parseParams(audienceIDField , "audienceId");
			List<NameValuePair> parameters = JSONTransformer.getParameters(bodyJSON);
			// toArray into a NameValuePairImpl array needs every parsed element to be a
			// NameValuePairImpl, or Java throws ArrayStoreException.
			com.pridaria.interact.api.Response responseGetOffers = service.setAudience( sessionID , audienceID , audienceLevel ,  parameters.toArray(new NameValuePairImpl[]{}) );
			return RestAPIUtility.sendResponse(responseGetOffers);
		} catch ( JSONException e ) {
			return RestAPIUtility.sendErrorResponse( e , LOGGER);
		} catch (InvalidInputDataException e) {
			return RestAPIUtility.sendErrorResponse( e , LOGGER);
		}

	}

}
