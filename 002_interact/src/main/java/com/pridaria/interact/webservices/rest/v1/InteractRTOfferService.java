/*
 * Serves offer requests for a session at one interaction point. The session and point ids come
 * from the path, and the optional number query parameter says how many offers to ask for. The
 * shared InteractService's result is formatted by JSONTransformer and returned through
 * RestAPIUtility; a JSON formatting failure becomes an error response.
 */
package com.pridaria.interact.webservices.rest.v1;

import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.log4j.Logger;


@Path("/v1/offers")
public class InteractRTOfferService {
    private static Logger LOGGER = Logger.getLogger(InteractRTOfferService.class);
    /**
     * Obtained once when the class loads and shared by every request.
     */
    private static InteractService service = InteractServiceFactory.getServiceImpl();

    public InteractRTOfferService(){
        LOGGER.debug( "Object created for class: InteractRTOfferService" );
    }

    /**
     * numberRequested is an Integer, so it is null when the number parameter is left out, and that
     * null is passed straight to getOffers.
     */
    @GET
    @Path(value = "/{sessionID}/{interationPointID}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOffers(@PathParam("sessionID") String sessionID,
                               @PathParam("interationPointID") String interationPointID,
                               @QueryParam("number") Integer numberRequested){
        try{
            com.pridaria.interact.api.Response responseGetOffers = service.getOffers(sessionID, interationPointID, numberRequested);
            // Only this formatting step throws JSONException, so the catch below covers output
            // formatting, not the service call itself.
            JSONObject response = JSONTransformer.formatOfferResponseJSON(responseGetOffers);
            return RestAPIUtility.sendResponse(response);
        }catch(JSONException e){
            return RestAPIUtility.sendErrorResponse(
                    e,
                    LOGGER);
        }
    }
}
