/*
 * Accepts a posted event for a session. The JSON body is turned into name-value parameters and
 * forwarded, together with the session id and event name from the path, to the shared
 * InteractService, whose Response is sent back through RestAPIUtility.
 */
package com.pridaria.interact.webservices.rest.v1;

import com.pridaria.interact.api.InteractService;
import com.pridaria.interact.api.InteractServiceFactory;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.apache.log4j.Logger;


@Path("/v1/events")
public class InteractRTEventService {
    private static Logger LOGGER = Logger.getLogger( InteractRTEventService.class );
    /**
     * Obtained once when the class loads and shared by every request and instance.
     */
    private static InteractService service = InteractServiceFactory.getServiceImpl();

    public InteractRTEventService(){
        LOGGER.debug( "Object created for class: InteractRTEventService" );
    }



    @POST
    @Path("/{sessionID}/{eventName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response postEvent(@PathParam("sessionID") String sessionID,
                               @PathParam("eventName") String eventName, String bodyJSON){
        List<NameValuePair> parameters;
        try {
            // A body that cannot be parsed returns an error response before the service is ever
            // called.
            parameters = JSONTransformer.getParameters( bodyJSON );
        }catch(JSONException e) {
            return RestAPIUtility.sendErrorResponse( e, LOGGER );
        }
        // toArray with a NameValuePairImpl array needs every element from getParameters to be a
        // NameValuePairImpl; otherwise Java raises ArrayStoreException.
        com.pridaria.interact.api.Response responseGetOffers = service.postEvent(sessionID,
                eventName, parameters.toArray( new NameValuePairImpl[0] ));
        return RestAPIUtility.sendResponse(responseGetOffers);
    }


}
