package com.pridaria.interact.simulator.restservice;

import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Custom JSONTransformer for simulator.
 */
public class SimulaterJSONTransformer extends JSONTransformer {

    private static InteractLogger _logger = InteractLogger.getLogger(SimulaterJSONTransformer.class);

    /**
     * Formats the response from basic simulator run into JSON and returns the JSON response string.
     *
     * @param response
     *            The BatchResponse to be formatted.
     * @param commands
     *            The Commands used to generate the BatchResponse.
     * @param logData
     *            The log data to include in the response.
     * @param userName
     *            The user whose locale is used for messages.
     * @return The formatted JSON string describing the response of a basic simulator run.
     */
    public static String formatResponseForBasicRun(BatchResponse response, List<Command> commands, String logData, String userName) {
        if (response == null) {
            return "";
        }

        // The response must be a BatchResponseImpl; the cast runs outside the try, so a
        // ClassCastException reaches the caller. The session ID is read here so the JSONException
        // fallback can still report it.
        String sessionId = ((BatchResponseImpl) response).getSessionId();
        try {
            Response[] responses = response.getResponses();
            JSONObject batchJson = new JSONObject();
            batchJson.put("batchStatusCode", response.getBatchStatusCode());

            //Populate table data
            if (responses != null && responses.length > 0) {
                // Offers from every response and interaction point are flattened into one "offers"
                // array, in response order and then list order. When no offers are found the key
                // is left out.
                List<Offer> allOffers = new ArrayList<Offer>();
                for (Response r : responses) {
                    if (r.getAllOfferLists() != null && r.getAllOfferLists().length > 0) {
                        for (OfferList ol : r.getAllOfferLists()) {
                            if (ol.getRecommendedOffers() != null && ol.getRecommendedOffers().length > 0) {
                                allOffers.addAll(Arrays.asList(ol.getRecommendedOffers()));
                            }
                        }
                    }
                }
                formatOffers(allOffers.toArray(new Offer[0]), batchJson);
            }
            //Populate logData
            //If batchStatusCode is not 0 we'll show logData payload as well, populating it based on batchResponse payload
            if (response.getBatchStatusCode() != Response.STATUS_SUCCESS) {
                StringBuffer outData = new StringBuffer();
                try {
                    ResponsePrintUtil printUtil = new ResponsePrintUtil(userName);
                    // Responses and commands are matched by index, so commands must line up with
                    // responses. Only failed responses are printed; a successful one adds no text.
                    for (int i=0; i<responses.length; i++) {
                        if(responses[i].getStatusCode()!=Response.STATUS_SUCCESS) {
                            printUtil.printResponse(outData, commands.get(i).getMethodIdentifier(), responses[i]);
                        }
                    }
                    // The generated text replaces the caller's logData, even when it is empty.
                    logData = outData.toString();//replace default logData payload

                } catch (Exception e) {
                    // Any failure here, including a null responses array, becomes the logData
                    // text, as the localized message plus the exception. It does not fail the
                    // whole run.
                    String errMsg = "Failed to get batch response for basic scenario simulator run.";
                    _logger.error(errMsg, e);
                    String displayMsg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.SIM_BASIC_BATCH_RESPONSE_FAILED);
                    logData = displayMsg +"\n"+e.toString();
                }
            }
            //Put log data in payload
            formatLogData(logData, batchJson);

            return batchJson.toString(); //body

        } catch (JSONException e) {
            _logger.error("Failed to generate simulation run response", e);
            // Hand-built fallback body. %1$d supplies STATUS_ERROR for the batch code, the status
            // code and the message level; %2$s and %3$s supply the session ID and the exception
            // message.
            return String.format("{\"batchStatusCode\":%1$d,"
                    + "\"responses\":[" + "{\"sessionId\":\"%2$s\","
                    + "\"statusCode\":%1$d,\"messages\":[" + "{\"msg\":\"%3$s\","
                    + "\"msgCode\":0,\"msgLevel\":%1$d}]}]}", Response.STATUS_ERROR,
                    sessionId, e.getMessage());
        }

    }



    /**
     * Formats the response from advanced simulator run into JSON and returns the JSON response string.
     *
     * @param response
     *            The BatchResponse to be formatted.
     * @param commands
     *            The commands used to generate the BatchResponse.
     * @param logData
     *            The log data to include in the response.
     * @param userName
     *            The user whose locale is used for messages.
     * @return The formatted JSON string describing the response of an advanced simulator run.
     */
    public static String formatResponseForAdvancedRun(BatchResponse response, List<Command> commands,String logData, String userName) {

        if (response == null) {
            return "";
        }

        JSONObject batchJson = new JSONObject();
        String responseStr = null;
        try {

            StringBuffer outData = new StringBuffer();
            try {
                ResponsePrintUtil printUtil = new ResponsePrintUtil(userName);
                // The whole batch is printed, successful responses included, unlike the basic run.
                printUtil.printBatchResponse(outData, commands, response);
                responseStr = outData.toString();
            } catch (Exception e) {
                // A print failure becomes the "responses" text instead of an error result.
                String errMsg = "Failed to get batch response for advanced scenario simulator run.";
                _logger.error(errMsg, e);
                String displayMsg = AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.SIM_BATCH_RESPONSE_FAILED);
                responseStr = displayMsg +"\n"+e.toString();
            }
            batchJson.put("responses", responseStr);
            //Put log data in payload
            formatLogData(logData, batchJson);

        } catch (JSONException e) {
            _logger.error("Failed to generate simulation run response", e);
            // Double quotes in the message are backslash-escaped so the hand-built JSON string
            // stays well formed.
            return String.format("{\"%1$s\":\"%2$s\","+ "\"%3$s\":\"%4$s\"}",
                    "responses",
                    "Failed to generate response. See log on server for more details.",
                    "logData",
                    e.getLocalizedMessage().replace("\"", "\\\""));
        }

        return batchJson.toString(); //body

    }


    private static void formatOffers(Offer[] offers, JSONObject olFields) throws JSONException {
        // A null or empty array leaves the "offers" key unset.
        if (offers == null || offers.length == 0) {
            return;
        }

        JSONArray offerList = new JSONArray();
        for (Offer o : offers) {
            JSONObject offerFields = formatIndividualOffer(o);
            offerList.put(offerFields);
        }

        olFields.put("offers", offerList);
    }

    private static JSONObject formatIndividualOffer(Offer offer) throws JSONException {
        JSONObject jsonOffer = new JSONObject();
        jsonOffer.put("n", offer.getOfferName());
        // A code with one part is written as a plain string and several parts as a JSON array. The
        // array must hold at least one element, or index 0 throws.
        if (offer.getOfferCode().length > 1) {
            jsonOffer.put("code", Arrays.asList(offer.getOfferCode())); //return JSON array of strings
        } else {
            jsonOffer.put("code", offer.getOfferCode()[0]);  //return single string
        }

        jsonOffer.put("treatmentCode", offer.getTreatmentCode());
        jsonOffer.put("score", offer.getScore());
        jsonOffer.put("desc", offer.getDescription());

        addParametersToJson("attributes", offer.getAdditionalAttributes(), jsonOffer);
        return jsonOffer;
    }

    private static void formatLogData(String logData, JSONObject response ) throws JSONException {
        response.put("logData", logData);
    }


}
