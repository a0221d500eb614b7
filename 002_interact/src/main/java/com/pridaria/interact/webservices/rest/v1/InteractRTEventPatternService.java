/*
 * Reports the event pattern states held for one audience member as JSON, read either from the
 * runtime cache or straight from the pattern state database. Both endpoints build the audience id
 * from the audience level and the audienceIDField query parameter, load a
 * PatternStatesForAudience, and pass it to outputPatternState. That method reads each state's key
 * as either an event pattern id or, when negative, an offer and suppression type. It uses the
 * deployment cache to attach names. Input, JSON and data access errors become error responses
 * through RestAPIUtility.
 */
package com.pridaria.interact.webservices.rest.v1;

import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.cache.loaderwriter.DummyPatternStateDatabaseLoaderWriter;
import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.cache.loaderwriter.PatternStateStandaloneDBLoader;
import com.pridaria.interact.eventhandler.eventpatterns.state.EventPatternStateManager;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.InvalidInputDataException;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.log4j.Logger;


@Path(value = "/v1/eventpatterns")
public class InteractRTEventPatternService {
    private static Logger LOGGER = Logger.getLogger(InteractRTEventPatternService.class);
    public InteractRTEventPatternService() {
        LOGGER.debug( "Object created for class: InteractRTEventPatternService" );
    }

    /**
     * Cache endpoint. audienceIDField is parsed into name-value pairs under the name audienceId
     * and, together with the audience level, forms the id used to find the cached states. Input
     * that fails to parse or build an id raises InvalidInputDataException, which returns an error
     * response.
     */
    @GET
    @Path(value = "/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEventPatterns(
        @QueryParam("audience") String audienceLevel, @QueryParam("audienceIDField") String audienceIDField){

        PatternStatesForAudience cacheStates = null;
        JSONObject patternState = null;
        try {
            NameValuePair[] audienceIdComponents = NVPUtil.parseParams(audienceIDField, "audienceId");
            IAudienceID audienceId = AudienceIdV2.create(audienceLevel, audienceIdComponents);
            cacheStates = EventPatternStateManager.getInstance().getPatternStatesInCache(audienceId);
            EventPatternStateManager.getInstance().getPatternStates(audienceId);
            patternState = outputPatternState(cacheStates);
        }catch (InvalidInputDataException | JSONException e) {
            return RestAPIUtility.sendErrorResponse( e, LOGGER );
        }
        return RestAPIUtility.sendResponse(patternState);
    }



    /**
     * Database endpoint. It opens a connection, initializes the standalone loader with it before
     * loading, and closes it in the finally block on every path.
     */
    @GET
    @Path(value = "/db")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEventPatternsFromDB(
            @QueryParam("audience") String audienceLevel, @QueryParam("audienceIDField") String audienceIDField) {

        PatternStatesForAudience dbStates = null;
        JSONObject patternState = null;
        Connection connection = null;
        try {
            NameValuePair[] audienceIdComponents = NVPUtil.parseParams(audienceIDField, "audienceId");
            IAudienceID audienceId = AudienceIdV2.create(audienceLevel, audienceIdComponents);
            connection =
                    DummyPatternStateDatabaseLoaderWriter.getInstance().getConnection();
            PatternStateStandaloneDBLoader.getInstance().initialize(connection);
            dbStates = PatternStateStandaloneDBLoader.getInstance().
                    loadPatternState(connection, audienceId);
            patternState = outputPatternState(dbStates);
        }catch ( InvalidInputDataException | JSONException  | InteractDataAccessException | DataAccessException e) {
            return RestAPIUtility.sendErrorResponse(e, LOGGER);
        }finally{
            // Because this return is inside finally, a failure to close replaces whatever response
            // the try or catch block was about to return.
            if(connection != null)
                try {
                    connection.close();
                } catch (SQLException e) {
                    return RestAPIUtility.sendErrorResponse(e, LOGGER);
                }
        }
        return RestAPIUtility.sendResponse(patternState);
    }


    /**
     * Returns null for null states, so both endpoints pass a null body on when nothing is found.
     */
    private JSONObject outputPatternState(PatternStatesForAudience states) throws JSONException {
        JSONObject outputPatternState = new JSONObject();
        if (states == null) {
            return null;
        }
        DeploymentCacheManager deploymentCacheManager = DeploymentCacheManager.getInstance();

        // Maps offer id to offer across every cached channel. When two channels hold the same
        // offer id, the one iterated last is kept.
        Map<Long, IOffer> allOffers = new HashMap<>();
        Iterator<Long> iterAllOffers = deploymentCacheManager.getICIds().iterator();
        while (iterAllOffers.hasNext()) {
            Long icId = iterAllOffers.next();
            Iterator<IOffer> iterICOffers =
                    deploymentCacheManager.getDeploymentCache(icId).getAllOffers().iterator();
            while (iterICOffers.hasNext()) {
                IOffer offer = iterICOffers.next();
                allOffers.put(offer.getOfferId(), offer);
            }
        }
        outputPatternState.put("lastUpdateTime", states.getLastUpdateTime());
        JSONArray patternStatesArray = new JSONArray();
        // Copying into a TreeMap sorts the states by key. Negative offer suppression keys are
        // therefore listed before ordinary pattern ids.
        Iterator iterPatternStates = new TreeMap<>(states.getAllPatternStates()).entrySet().iterator();
        while (iterPatternStates.hasNext()) {
            Map<String, Object> patternStatesMap = new HashMap<>();
            Map.Entry e = (Map.Entry) iterPatternStates.next();
            Long patternId = (Long) e.getKey();
            String suppressionTypeVal = null;
            // A non-negative id names a deployed event pattern. A pattern missing from the cache
            // is still reported by its id, only without patternName.
            if (patternId >= 0) {
                DepEventPattern pattern = deploymentCacheManager.getDepEventPattern(patternId);
                if (pattern != null) {
                    patternStatesMap.put("patternName",
                            pattern.getName());
                }
                patternStatesMap.put("patternId", patternId);
            } else {
                // Negative ids encode an offer suppression: offer id * 100 + suppression type, negated
                long offerId = -1 * patternId / 100;
                // For example, key -12302 gives offer id 123 here and suppression type 2 below. An
                // offer found in no channel's cache is still reported by its id, without
                // offerName.
                IOffer offer = allOffers.get(offerId);
                if (offer != null) {
                    patternStatesMap.put("offerName",
                            offer.getOfferName());
                }
                patternStatesMap.put("offerId", offerId);
                long suppressionType = (-1 * patternId) % 100;
                // Type codes other than 1, 2 and 3 are shown as OTHER.
                switch ((int) suppressionType) {
                    case 2:
                        suppressionTypeVal = "LogReject";
                        break;
                    case 3:
                        suppressionTypeVal = "LogContact";
                        break;
                    case 1:
                        suppressionTypeVal = "LogAccept";
                        break;
                    default:
                        suppressionTypeVal = "OTHER";
                        break;
                }
                patternStatesMap.put("suppression", suppressionTypeVal);

            }
            // Each state formats its own values for the response.
            patternStatesMap.put("values", ((PatternState) e.getValue()).formatForRestAPI());
            patternStatesArray.put(patternStatesMap);
        }

        outputPatternState.put("PatternStates", patternStatesArray);
        return outputPatternState;
    }
}
