/*
 * Converts between the REST API's JSON bodies and its Java objects, in both directions. Outgoing
 * commands become one object with a top-level sessionId and a commands array, where each entry has
 * an action plus the fields that action needs. Incoming bodies are wrapped one command at a time
 * in QueryStringWrapper and dispatched on the action name to builders that create CommandImpl
 * instances. Responses are handled both ways as well: batches, single responses, advisory
 * messages, offer lists, offers and name/value parameters are formatted to JSON, and batches are
 * parsed back. Name/value pairs in this file's JSON are always objects with keys n, t and v, so
 * the writers and readers must agree on these keys and on the type names string, numeric and
 * datetime.
 */
package com.pridaria.interact.api.rest;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageImpl;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.DateFormatter;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.api.OfferList;
import com.pridaria.interact.api.OfferListImpl;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;
import com.pridaria.interact.session.AudienceIdV2;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class to transform json commands to java command objects or
 * java response objects to json.
 */
public class JSONTransformer {
    /**
     * Given a set of commands and a session ID transform them into a json string.
     * @param sessionId
     * @param cmds {@code Command}s to convert.
     * @return json representation of commands
     * @throws JSONException
     */
    public static String getJsonRepresentationFromCommandArray(String sessionId, Command... cmds) throws JSONException {

        // Output shape is {"sessionId": ..., "commands": [...]}, with the array in the same order
        // as cmds; calling with no commands gives an empty commands array.
        JSONObject json = new JSONObject();
        json.put("sessionId", sessionId);
        JSONArray cmdAry = new JSONArray();

        for (Command c : cmds){
            cmdAry.put(getJsonFromSingleCommand(null, c)); // pass null to not duplicate the session ID.
        }

        json.put("commands", cmdAry);

        return json.toString();
    }



    /**
     * Builds the object for one command. action always holds the method identifier, sessionId is
     * added only when it is non-blank, and the other keys depend on the action. An unrecognized
     * action yields an object holding only action and possibly sessionId.
     */
    private static JSONObject getJsonFromSingleCommand(String sessionId, Command cmd) throws JSONException {
        JSONObject json = new JSONObject();
        String action = cmd.getMethodIdentifier();
        json.put("action", action);

        if(sessionId !=null && sessionId.trim().length()>0) {
            json.put("sessionId", sessionId);
        }

        // Matching here is case-sensitive, while the parsing side uses equalsIgnoreCase, so
        // identifiers must use exactly these spellings or their fields are not written.
        if ("startSession".equals(action)) {
            json.put("ic", cmd.getInteractiveChannel());
            // Audience ID and parameter arrays are left out entirely when null or empty, because
            // addParametersToJson returns without writing the key.
            addParametersToJson("audienceID", cmd.getAudienceID(), json);
            json.put("audienceLevel", cmd.getAudienceLevel());
            json.put("relyOnExistingSession", cmd.getRelyOnExistingSession());
            json.put("debug", cmd.getDebug());
            addParametersToJson("parameters", cmd.getEventParameters(), json);
        } else if ("getOffers".equals(action)) {
            // getOffers carries a single interaction point and count; the multi-point action
            // instead nests one request object per point under getOfferRequests.
            json.put("ip", cmd.getInteractionPoint());
            json.put("numberRequested", cmd.getNumberRequested());
        } else if ("postEvent".equals(action)) {
            json.put("event", cmd.getEvent());
            addParametersToJson("parameters", cmd.getEventParameters(), json);
        } else if ("getProfile".equals(action)) {
            // no parameters
        } else if("setAudience".equals(action)){
            addParametersToJson("audienceID",cmd.getAudienceID(),json);
            json.put("audienceLevel", cmd.getAudienceLevel());
            addParametersToJson("parameters", cmd.getEventParameters(), json);
        } else if("setDebug".equals(action)){
            json.put("debug", cmd.getDebug());
        } else if ("endSession".equals(action)) {
            // no parameters
        } else if ("getVersion".equals(action)) {
            // no parameters
        } else if("getOffersForMultipleInteractionPoints".equals(action)){
            addGetOfferRequestsToJson(cmd.getGetOfferRequests(), json);
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtype"})
    private static void addGetOfferRequestsToJson(GetOfferRequest[] getOfferRequests,
                                                  JSONObject json) throws JSONException {
        // Null or empty input leaves getOfferRequests absent rather than writing an empty array.
        if(getOfferRequests == null || getOfferRequests.length == 0) return;

        JSONArray getOfferRequestsJSONArray = new JSONArray();
        Map<String, Object> getOfferReqFields;
        // Each request becomes a plain map with keys dupPolicy, ip, numberRequested and
        // offerAttribReq, which the JSON array stores as a nested object.
        for (GetOfferRequest getOfferRequest : getOfferRequests) {
            getOfferReqFields = new HashMap<String, Object>();
            getOfferReqFields.put("dupPolicy", getOfferRequest.getDuplicationPolicy());
            getOfferReqFields.put("ip", getOfferRequest.getIpName());
            getOfferReqFields.put("numberRequested", getOfferRequest.getNumberRequested());
            // the runtime reads "offerAttribReq" in every request; none is sent as empty requirements
            getOfferReqFields.put("offerAttribReq", getOfferAttributeRequirements(getOfferRequest.getOfferAttributes() != null
                    ? getOfferRequest.getOfferAttributes() : new OfferAttributeRequirements()));
            getOfferRequestsJSONArray.put(getOfferReqFields);
        }

        json.put("getOfferRequests", getOfferRequestsJSONArray);
    }

    @SuppressWarnings({"unchecked", "rawtype"})
    private static Map<String, Object> getOfferAttributeRequirements(OfferAttributeRequirements offerAttributeRequirements)
                                                                                                throws JSONException {
        // Converts a requirements tree recursively. Each level writes numberRequested and
        // attributes, and childOfferAttrReqs is added only when children exist, so leaf levels
        // have no such key.
        Map<String, Object> attrReq = new HashMap<String, Object>();
        attrReq.put("numberRequested", offerAttributeRequirements.getNumberRequested());
        attrReq.put("attributes", getParametersAsJSONArray(offerAttributeRequirements.getAttributes()));

        if (offerAttributeRequirements.getChildRequirements() != null &&
            offerAttributeRequirements.getChildRequirements().length > 0) {
            JSONArray moreChildren = new JSONArray();
            for (OfferAttributeRequirements child : offerAttributeRequirements.getChildRequirements()) {
                // Every child goes through this same method, so nesting at any depth has the same
                // shape.
                moreChildren.add(getOfferAttributeRequirements(child));
            }
            attrReq.put("childOfferAttrReqs", moreChildren);
        }

        return attrReq;
    }

    /**
     * Writes parameters under the given key as an n/t/v array. Null or empty input leaves json
     * unchanged, so readers must treat a missing key as having no parameters.
     */
    public static void addParametersToJson(String parametersName,
            NameValuePair[] parameters, JSONObject json) throws JSONException {
        if (parameters == null || parameters.length == 0) {
            return;
        }
        json.put(parametersName, getParametersAsJSONArray(parameters));
    }

    @SuppressWarnings({"unchecked", "rawtype"})
    private static JSONArray getParametersAsJSONArray(NameValuePair[] parameters)
            throws JSONException {
        JSONArray params = new JSONArray();
        for (NameValuePair nvp : parameters) {
            // The capacity of 3 matches the three keys n, t and v.
            Map<String, Object> nvpFields = new HashMap<String, Object>(3);
            nvpFields.put("n", nvp.getName());
            nvpFields.put("t", nvp.getValueDataType());
            // Type names are compared case-insensitively. For any other type, including a null
            // type, v is written as null and the value is not sent.
            Object value = null;
            if ("string".equalsIgnoreCase(nvp.getValueDataType())) {
                value = nvp.getValueAsString();
            } else if ("numeric".equalsIgnoreCase(nvp.getValueDataType())) {
                value = nvp.getValueAsNumeric();
            } else if ("datetime".equalsIgnoreCase(nvp.getValueDataType())) {
                // Dates travel as text produced by DateFormatter; parseParameters reads them back
                // with DateFormatter.parseStringIntoDate.
                value = DateFormatter.getDateAsString(nvp.getValueAsDate());
            }
            nvpFields.put("v", value);
            params.put(nvpFields);
        }
        return params;

    }


    /**
     * Parses a request body, appends the commands to commandList and returns the session ID. A
     * non-empty commands array gives one wrapper per entry. An empty array instead treats the
     * whole top-level object as a single command. On any JSONException the whole commandList is
     * cleared, including entries the caller added before the call, and a new exception naming the
     * session ID is thrown.
     */
    public static String getCommandsFromJSON(String contents,
            List<Command> commandList) throws JSONException {
        String sessionId = "";
        try {
            JSONObject json = new JSONObject(contents);
            sessionId = json.optString("sessionId");
            JSONArray commands = json.getJSONArray("commands");
            QueryStringWrapper[] commandWrappers = null;

            // For example,
            // {"sessionId":"s1","commands":[{"action":"getProfile"},{"action":"endSession"}]}
            // produces two wrappers in array order.
            if (commands != null && commands.length() != 0) {
                commandWrappers = new QueryStringWrapper[commands.length()];
                for (int idx = 0; idx < commands.length(); idx++) {
                    QueryStringWrapper form = new QueryStringWrapper(commands
                            .getJSONObject(idx));
                    commandWrappers[idx] = form;
                }
            } else {
                // This fallback lets a body put action and its fields directly at the top level
                // instead of inside commands.
                commandWrappers = new QueryStringWrapper[1];
                commandWrappers[0] = new QueryStringWrapper(json);
            }

            if (commandWrappers == null || commandWrappers.length == 0) {
                return sessionId;
            }


            // When the top level has no non-blank sessionId, the first command's sessionId is
            // used; sessionId values in later commands are not read.
            if (sessionId == null || sessionId.trim().length()==0) {
                sessionId = commandWrappers[0].get("sessionId");
            }

            for (QueryStringWrapper form : commandWrappers) {
                // Entries without an action are skipped. Actions that no builder matches are
                // skipped too, since buildSingleCommand then returns null.
                String action = form.get("action");
                if (action != null) {
                    Command cmd = buildSingleCommand(form);
                    if (cmd != null)
                        commandList.add(cmd);
                }
            }
        } catch (JSONException e) {
            commandList.clear();
            JSONException e1 = new JSONException(
                    "Exception getting command from JSON object for session <"
                            + sessionId + ">");
            // The replacement exception keeps the original stack trace but neither the original
            // message nor a cause.
            e1.setStackTrace(e.getStackTrace());
            throw e1;
        }
        return sessionId;
    }


    /**
     * Dispatches on the action argument, ignores any action stored in the form, and compares
     * case-insensitively. An unknown action returns null. action must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public static Command buildSingleCommand(QueryStringWrapper form, String action) throws JSONException{
        Command cmd = null;

        if (action.equalsIgnoreCase("startSession")) {
            cmd = buildCommandForStartSession(form);
        } else if (action.equalsIgnoreCase("getOffers")) {
            cmd = buildCommandForGetOffers(form);
        } else if (action.equalsIgnoreCase("postEvent")) {
            cmd = buildCommandForPostEvent(form);
        } else if (action.equalsIgnoreCase("endSession")) {
            cmd = buildCommandForEndSession(form);
        } else if (action.equalsIgnoreCase("getProfile")) {
            cmd = buildCommandForGetProfile(form);
        } else if (action.equalsIgnoreCase("getVersion")) {
            cmd = buildCommandForGetVersion(form);
        }else if (action.equalsIgnoreCase("setAudience")) {
            cmd = buildCommandForSetAudience(form);
        }else if (action.equalsIgnoreCase("setDebug")) {
            cmd = buildCommandForSetDebug(form);
        }else if (action.equalsIgnoreCase("getOffersForMultipleInteractionPoints")) {
            cmd = buildCommandForGetOffersForMultiIPs(form);
        }
        return cmd;
    }

    /**
     * Same dispatch as the public overload, except the action is read from the form's action
     * field, and a missing action returns null.
     */
    private static Command buildSingleCommand(QueryStringWrapper form) throws JSONException {
        String action = form.get("action");
        if (action == null)
            return null;

        Command cmd = null;

        if (action.equalsIgnoreCase("startSession")) {
            cmd = buildCommandForStartSession(form);
        } else if (action.equalsIgnoreCase("getOffers")) {
            cmd = buildCommandForGetOffers(form);
        } else if (action.equalsIgnoreCase("postEvent")) {
            cmd = buildCommandForPostEvent(form);
        } else if (action.equalsIgnoreCase("endSession")) {
            cmd = buildCommandForEndSession(form);
        } else if (action.equalsIgnoreCase("getProfile")) {
            cmd = buildCommandForGetProfile(form);
        } else if (action.equalsIgnoreCase("getVersion")) {
            cmd = buildCommandForGetVersion(form);
        }else if (action.equalsIgnoreCase("setAudience")) {
            cmd = buildCommandForSetAudience(form);
        }else if (action.equalsIgnoreCase("setDebug")) {
            cmd = buildCommandForSetDebug(form);
        }else if (action.equalsIgnoreCase("getOffersForMultipleInteractionPoints")) {
            cmd = buildCommandForGetOffersForMultiIPs(form);
        }
        return cmd;
    }

    /**
     * endSession needs no fields, so the form is not read.
     */
    private static Command buildCommandForEndSession(QueryStringWrapper form) {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("endSession");
        return cmd;
    }

    /**
     * Reads the event name and the event parameters. The target array type is NameValuePairImpl,
     * so every element of the list returned by getParameters must be a NameValuePairImpl, or
     * toArray throws ArrayStoreException.
     */
    private static Command buildCommandForPostEvent(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("postEvent");
        String eventName = form.get("event");
        cmd.setEvent(eventName);
        cmd
                .setEventParameters(form.getParameters()
                        .toArray(new NameValuePairImpl[0]));
        return cmd;
    }

    /**
     * Reads the channel, audience level, audience IDs, parameters, and the debug and
     * relyOnExistingSession flags from the form.
     */
    private static Command buildCommandForStartSession(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("startSession");
        String icName = form.get("ic");
        cmd.setInteractiveChannel(icName);

        String audienceLevel = form.get("audienceLevel");
        cmd.setAudienceLevel(audienceLevel);

        cmd.setAudienceID(form.getAudienceIDs().toArray(
                new NameValuePairImpl[0]));

        // the temporary audience ID parameters are passed on as event parameters too.

        List<NameValuePair> parameters = form.getParameters();
    	// The temporary audience ID parameters go after the ordinary ones, keeping that order in
    	// the event parameters. A null or empty list adds nothing.
    	List<NameValuePair> auIdParam = form.getTemporaryAudienceIDParameters();
    	
    	if(auIdParam!=null && auIdParam.size()>0)
    	{
            // addAll changes the list returned by getParameters, so that list has to be
            // modifiable.
            parameters.addAll(auIdParam);
    	}
        cmd.setEventParameters(parameters.toArray(new NameValuePairImpl[0]));

        String debugStr = form.get("debug");
        // Boolean.valueOf gives true only for the text true in any letter case. A missing value or
        // any other text gives false.
        boolean debug = Boolean.valueOf(debugStr);
        cmd.setDebug(debug);
        String relyStr = form.get("relyOnExistingSession");
        // relyOnExistingSession follows the same rule: absent or unrecognized text means false.
        boolean rely = Boolean.valueOf(relyStr);
        cmd.setRelyOnExistingSession(rely);
        return cmd;
    }

    private static Command buildCommandForGetOffers(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("getOffers");
        String ipName = form.get("ip");
        cmd.setInteractionPoint(ipName);
        int numberRequested;
        try {
            // Any text that Integer.parseInt rejects, including null, falls back to 5. For
            // example, "3" gives 3, while "three" gives 5.
            numberRequested = Integer.parseInt(form.get("numberRequested"));
        } catch (NumberFormatException e) {
            numberRequested = 5;
        }
        cmd.setNumberRequested(numberRequested);
        return cmd;
    }


    private static Command buildCommandForGetOffersForMultiIPs(QueryStringWrapper form) throws JSONException{
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("getOffersForMultipleInteractionPoints");
        // Each request from the form becomes one element of the command's array, in the order
        // getGetOfferRequests returns them.
        cmd.setGetOfferRequests(form.getGetOfferRequests().toArray(new GetOfferRequest[0]));
        return cmd;
    }


    /**
     * getProfile reads no fields from the form.
     */
    private static Command buildCommandForGetProfile(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("getProfile");
        return cmd;
    }

    /**
     * getVersion reads no fields from the form.
     */
    private static Command buildCommandForGetVersion(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("getVersion");
        return cmd;
    }

    /**
     * Reads the same audience level, audience IDs and parameters as startSession, but no channel,
     * no flags and no temporary audience ID parameters.
     */
    private static Command buildCommandForSetAudience(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("setAudience");
        String audienceLevel = form.get("audienceLevel");
        cmd.setAudienceLevel(audienceLevel);
        cmd.setAudienceID(form.getAudienceIDs().toArray(
                new NameValuePairImpl[0]));
        cmd.setEventParameters(form.getParameters().toArray(
                new NameValuePairImpl[0]));
        return cmd;
    }

    /**
     * Same Boolean.valueOf rule as startSession: only the text true in any case enables debug.
     */
    private static Command buildCommandForSetDebug(QueryStringWrapper form)
            throws JSONException {
        Command cmd = new CommandImpl();
        cmd.setMethodIdentifier("setDebug");
        String debugStr = form.get("debug");
        boolean debug = Boolean.valueOf(debugStr);
        cmd.setDebug(debug);
        return cmd;
    }


    /**
     * Writes audienceLevel. When AudienceIdV2.getAllComponents returns non-null, it also writes
     * the components as an audienceID n/t/v array. This is the shape getAudienceIDs reads back.
     */
    public static void formatAudienceIDs(JSONObject json, IAudienceID audienceId) throws JSONException {
        json.put("audienceLevel", audienceId.getAudienceLevel());
        Collection<NameValuePair> components = AudienceIdV2.getAllComponents(audienceId);
        if(components != null) {
            JSONArray parameters = getParametersAsJSONArray(components.toArray(new NameValuePair[0]));
            json.put("audienceID", parameters);
        }
    }

    /**
     * Build the AudienceID object from a simple JSONObject.
     * @param json JSON object to build object from.
     * @return the AudienceIDV2 built from the JSON or null if it could not be built.
     * @throws JSONException thrown when parsing the data.
     */
    public static AudienceIdV2 getAudienceIDs(JSONObject json) throws JSONException {

        // if audience level isn't set then assume there are no audienceID fields either.
        String audienceLevel = json.optString("audienceLevel");
        if(audienceLevel==null) {
            return null;
        }

        List<NameValuePair> audienceIdList = new ArrayList<NameValuePair>();
        JSONObject p;
        NameValuePair nvp;
        JSONArray params = json.optJSONArray("audienceID");
        // Unlike parseParameters, the raw v value is passed as read, without converting numbers or
        // parsing date text.
        for(int idx=0;params!=null && idx<params.length();idx++) {
            p = (JSONObject) params.get(idx);
            nvp = new NameValuePairImpl(p.getString("n"), p.getString("t"), p.get("v"));
            audienceIdList.add(nvp);
        }

        // A missing or empty audienceID array also returns null, so a level with no components
        // produces no object.
        if(audienceIdList.isEmpty()){
            return null;
        }

        AudienceIdV2 audienceId = AudienceIdV2.create(audienceLevel, audienceIdList.toArray(new NameValuePair[0]));

        return audienceId;
    }

    /**
     * Parses a batch in the shape formatBatchResponse writes. batchStatusCode is required, and
     * responses are parsed in array order. A missing or empty responses array leaves the responses
     * unset.
     */
    static BatchResponse getBatchResponseFromJSON(JSONObject responseJson) throws JSONException{
        BatchResponseImpl bResp = new BatchResponseImpl();
        bResp.setBatchStatusCode(responseJson.getInt("batchStatusCode"));

        JSONArray respAry = getJsonArray(responseJson, "responses");
        if(respAry!=null){
            int respCount = respAry.length();
            List<Response> respList = new ArrayList<Response>(respCount);
            for(int idx=0; idx<respCount; idx++){
                // Each element is cast to JSONObject, so a non-object entry raises
                // ClassCastException rather than JSONException.
                JSONObject indResp = (JSONObject)respAry.get(idx);
                Response resp = parseIndividualResponseJSON(indResp);

                respList.add(resp);
            }

            bResp.setResponses(respList.toArray(new Response[0]));
        }

        return bResp;
    }

    /**
     * Reads the required statusCode, then sessionId, an optional version, messages, profile and
     * offer lists. Missing or empty arrays leave those fields null rather than empty.
     */
    private static Response parseIndividualResponseJSON(JSONObject json) throws JSONException {
        ResponseImpl resp = new ResponseImpl();
        resp.setStatusCode(json.getInt("statusCode"));
        resp.setSessionID(json.optString("sessionId"));
        if(!json.isNull("version")) {
            resp.setApiVersion(json.getString("version"));
        }
        resp.setAdvisoryMessages(parseAdvisoryMessages(json));
        resp.setProfileRecord(parseParameters(json, "profile"));

        OfferList[] ols = parseOfferLists(json);
        if(ols!=null) {
            // Offer lists are added one at a time in array order.
            for(OfferList ol: ols){
                resp.addOfferList(ol);
            }
        }
        return resp;
    }

    /**
     * Returns null both when the key is missing and when the array is empty, so callers treat the
     * two cases the same way. As a result, an empty array written by the formatting side reads
     * back as null.
     */
    private static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
        if(!json.containsKey(key)) {
            return null;
        }

        JSONArray ary = json.getJSONArray(key);
        int count = ary.length();

        if(count==0){
            return null;
        }

        return ary;
    }

    /**
     * Returns null when there are no messages. msgCode, msgLevel and msg are required. detailMsg
     * is set only when the key holds a non-null value.
     */
    private static AdvisoryMessage[] parseAdvisoryMessages(JSONObject json) throws JSONException {
        JSONArray msgAry = getJsonArray(json, "messages");
        if(msgAry==null){
            return null;
        }

        int msgCount = msgAry.length();
        List<AdvisoryMessage> msgList = new ArrayList<AdvisoryMessage>(msgCount);
        for(int idx=0; idx<msgCount; idx++){
            JSONObject msgJson = msgAry.getJSONObject(idx);
            AdvisoryMessageImpl msg = new AdvisoryMessageImpl();
            msg.setMessageCode(msgJson.getInt("msgCode"));
            msg.setStatusLevel(msgJson.getInt("msgLevel"));
            msg.setMessage(msgJson.getString("msg"));
            if(!msgJson.isNull("detailMsg")) {
                msg.setDetailMessage(msgJson.getString("detailMsg"));
            }
            msgList.add(msg);
        }

        return msgList.toArray(new AdvisoryMessage[0]);
    }

    /**
     * ip and defaultString default to null when missing. The offers of each list are parsed by the
     * list-level parseOffers.
     */
    private static OfferList[] parseOfferLists(JSONObject json) throws JSONException {
        JSONArray olAry = getJsonArray(json, "offerLists");
        if(olAry==null){
            return null;
        }

        int olCount = olAry.length();

        List<OfferListImpl> olList = new ArrayList<OfferListImpl>(olCount);
        for(int idx=0; idx<olCount; idx++){
            JSONObject olJson = olAry.getJSONObject(idx);
            OfferListImpl ol = new OfferListImpl();
            ol.setInteractionPointName(olJson.optString("ip", null));
            ol.setDefaultString(olJson.optString("defaultString", null));

            ol.setRecommendedOffers(parseOffers(olJson));

            olList.add(ol);
        }

        return olList.toArray(new OfferList[0]);
    }

    /**
     * Parses the offers of one list. Each offer needs n, treatmentCode and score, while code, desc
     * and attributes are optional. parseIndividualOffer reads the same keys in the same way, so a
     * change to offer fields has to be made in both.
     */
    private static Offer[] parseOffers(JSONObject olJson) throws JSONException {
        JSONArray oAry = getJsonArray(olJson, "offers");
        if(oAry==null){
            return null;
        }

        int oCount = oAry.length();

        List<OfferImpl> oList = new ArrayList<OfferImpl>(oCount);

        for(int idx=0; idx<oCount; idx++){
            JSONObject oJson = oAry.getJSONObject(idx);
            OfferImpl o = new OfferImpl();
            o.setOfferName(oJson.getString("n"));

            // parse the offer code array.
            JSONArray offCodeAry = getJsonArray(oJson, "code");
            if(offCodeAry!=null){
                int ocCount = offCodeAry.length();
                if(ocCount>0){
                    List<String> offerCodes = new ArrayList<String>(ocCount);
                    for(int i=0; i<ocCount; i++){
                        offerCodes.add(offCodeAry.getString(i));
                    }
                    o.setOfferCode(offerCodes.toArray(new String[0]));
                }
            }

            o.setTreatmentCode(oJson.getString("treatmentCode"));

			// score is read as an int, so the offer keeps a whole-number score.
			o.setScore(oJson.getInt("score"));
			if (!oJson.isNull("desc")) {
				o.setDescription(oJson.getString("desc"));
			}
			o.setAdditionalAttributes(parseParameters(oJson, "attributes"));
			oList.add(o);
		}

		return oList.toArray(new Offer[0]);
	}

    
    
    /**
     * Parses a single offer object with the same key rules as the loop in the list-level
     * parseOffers. It backs the public parseOffers overloads, which take a bare array of offers.
     */
    private static Offer parseIndividualOffer(JSONObject jsonOffer) throws JSONException
    {
        OfferImpl offer = new OfferImpl();
        offer.setOfferName(jsonOffer.getString("n"));

        // parse the offer code array.
        JSONArray offCodeAry = getJsonArray(jsonOffer, "code");
        if(offCodeAry!=null){
            int ocCount = offCodeAry.length();
            if(ocCount>0){
                List<String> offerCodes = new ArrayList<String>(ocCount);
                for(int i=0; i<ocCount; i++){
                    offerCodes.add(offCodeAry.getString(i));
                }
                offer.setOfferCode(offerCodes.toArray(new String[0]));
            }
        }

        offer.setTreatmentCode(jsonOffer.getString("treatmentCode"));
        offer.setScore(jsonOffer.getInt("score"));
        if (!jsonOffer.isNull("desc")) {
            offer.setDescription(jsonOffer.getString("desc"));
        }
        offer.setAdditionalAttributes(parseParameters(jsonOffer, "attributes"));
        
        return offer;
    }

    /**
     * Given a simple JSON string parse an array of offer objects from it.
     * @param jsonOffersStr to parse offers from.
     * @return offers contained in the JSON.
     * @throws JSONException thrown when parsing the data.
     */
    public static Collection<Offer> parseOffers(String jsonOffersStr) throws JSONException {
        // A null string returns null rather than an empty collection, whereas the text [] gives an
        // empty collection.
        if (jsonOffersStr == null) {
            return null;
        }

        JSONArray jsonOffers = new JSONArray(jsonOffersStr);

        return parseOffers(jsonOffers);
    }

    /**
     * Given an array of JSON objects parse an array of offer objects from it.
     * @param jsonOffers to parse offers from.
     * @return offers contained in the JSON.
     * @throws JSONException thrown when parsing the data.
     */
    public static Collection<Offer> parseOffers(JSONArray jsonOffers) throws JSONException {
        // This path does not go through getJsonArray, so an empty array stays an empty collection
        // instead of becoming null.
        Collection<Offer> offers = new ArrayList<Offer>();

        for (int idx = 0; idx<jsonOffers.length(); idx++) {
            offers.add(parseIndividualOffer(jsonOffers.getJSONObject(idx)));
        }

        return offers;
    }


    /**
     * Reads an n/t/v array stored under nodeName into name/value pairs, and returns null when the
     * array is missing or empty. The type t decides how v is stored: numeric as a Double, datetime
     * parsed by DateFormatter, and anything else as String.valueOf text. For example,
     * {"n":"age","t":"numeric","v":42} becomes a numeric pair holding 42.0.
     */
    public static NameValuePair[] parseParameters(JSONObject oJson, String nodeName) throws JSONException {
        JSONArray nvpAry = getJsonArray(oJson, nodeName);
        if(nvpAry==null){
            return null;
        }

        int nvpCount = nvpAry.length();

        List<NameValuePairImpl> nvpList = new ArrayList<NameValuePairImpl>(nvpCount);
        for(int idx=0; idx<nvpCount; idx++){
            JSONObject nvpJson = nvpAry.getJSONObject(idx);
            NameValuePairImpl nvp = new NameValuePairImpl();
            nvp.setName(nvpJson.getString("n"));
            String nvpType = nvpJson.optString("t");
            Object nvpValue = nvpJson.opt("v");
            nvp.setValueDataType(nvpType);
            // Numeric values are converted to Double, whichever number type "v" was parsed as.
            if("numeric".equalsIgnoreCase(nvpType)){
                // A null v stays null. A non-numeric v with type numeric fails the Number cast
                // with ClassCastException.
                nvp.setValueAsNumeric(nvpValue == null ? null : Double.valueOf(((Number)nvpValue).doubleValue()));
            } else if("datetime".equalsIgnoreCase(nvpType)){
                try {
                    // A datetime v must be a string. A ParseException from DateFormatter is
                    // wrapped in a JSONException, so callers only handle one exception type.
                    nvp.setValueAsDate(DateFormatter.parseStringIntoDate((String) nvpValue));
                } catch (ParseException e) {
                    JSONException je = new JSONException(e);
                    throw je;
                }
            }
            else{
                // For other types, a null v is stored as the four-letter text null, because
                // String.valueOf turns null into that text.
                nvp.setValueAsString(String.valueOf(nvpValue));
            }

            nvpList.add(nvp);
        }

        return nvpList.toArray(new NameValuePair[0]);
    }


    /**
     * batchStatusCode is always written, and responses only when there is at least one. On a
     * JSONException it returns a hand-built body in which both the batch and the response use
     * status 2, with the given sessionId and the exception message as the only advisory message.
     */
    public static String formatBatchResponse(String sessionId,
                                             BatchResponse response) {

        try {
            Response[] responses = response.getResponses();

            JSONObject batchJson = new JSONObject();
            batchJson.put("batchStatusCode", response.getBatchStatusCode());

            if(responses!=null && responses.length>0) {
                JSONArray cmdResList = new JSONArray();
                for (Response r : responses) {
                    JSONObject json = formatIndividualResponse(r);
                    cmdResList.put(json);
                }
                batchJson.put("responses",cmdResList);
            }

            return batchJson.toString();
        } catch (JSONException e) {
            // With sessionId s1 and message bad, the result is
            // {"batchStatusCode":2,"responses":[{"sessionId":"s1","statusCode":2,"messages":[{"msg":"bad","msgCode":0,"msgLevel":2}]}]};
            // %1$d fills all three status places.
            return String.format("{\"batchStatusCode\":%1$d,"
                    + "\"responses\":" + "[{\"sessionId\":\"%2$s\",\"statusCode\":%1$d,"
                    + "\"messages\":[{\"msg\":\"%3$s\",\"msgCode\":0,\"msgLevel\":%1$d}]}"
                    + "]}", 2, sessionId, e.getMessage());
        }
    }

    /**
     * Public wrapper that returns the text form of formatIndividualResponse.
     */
    public static String formatIndividualResponseJSONString(Response response) throws JSONException {
        return formatIndividualResponse(response).toString();
    }
    /**
     * Public wrapper that exposes formatOfferResponse.
     */
    public static JSONObject formatOfferResponseJSON(Response response) throws JSONException {
    	return formatOfferResponse(response);
    }

    /**
     * Works like formatIndividualResponse, but instead of nested offerLists it writes one flat
     * offers array. That array holds the offers of every list, in list order, with no per-list ip
     * or defaultString. offers is always written, and is an empty array when there are no lists or
     * no offers.
     */
    private static JSONObject formatOfferResponse(Response response) throws JSONException
    {
        JSONObject json = new JSONObject();

        // The session ID is HTML-escaped before going into the JSON, so a character such as <
        // arrives as &lt;.
        json.put("sessionId", StringEscapeUtils.escapeHtml(response.getSessionID()));
        json.put("statusCode", response.getStatusCode());
        json.put("version", response.getApiVersion());
        formatAdvisoryMessages(response.getAdvisoryMessages(),json);
        addParametersToJson("profile", response.getProfileRecord(), json);
        List<Object> offersList = new ArrayList<Object>();
        
        OfferList[] ofrLists = response.getAllOfferLists();
        if(null != ofrLists) {
        	for (OfferList ol: ofrLists) {
        		JSONObject olFields = new JSONObject();

        		olFields.put("ip", ol.getInteractionPointName());
        		if (StringUtils.isNotBlank(ol.getDefaultString())) {
        			olFields.put("defaultString", ol.getDefaultString());
        		}
        		Offer[] ofrs = ol.getRecommendedOffers();
        		if(null != ofrs) {
	        		for (Offer ofr : ofrs) {
	        			JSONObject offerFields = formatIndividualOffer(ofr);
	        			offersList.add(offerFields);
	        		}
        		}
        	}
        	}
        
        json.put("offers", offersList);
        return json;
    }
    
    /**
     * Given a JSON String parse the start session command
     * @param contents to parse command from
     * @return the start session command parsed from the JSON string
     * @throws JSONException
     */ 
    public static Command getStartSessionCommandFromJSON(String contents) throws JSONException 
    {
        // Accepts only a body whose commands array has exactly one entry, and returns null for any
        // other count. It always builds a startSession command from that entry, whatever the
        // entry's action says.
        Command cmd = null;

        try {
            JSONObject json = new JSONObject(contents);
            JSONArray commands = json.getJSONArray("commands");
            QueryStringWrapper cmdWrapper = null;

            if (null == commands || commands.length() != 1)
                return null;
            cmdWrapper = new QueryStringWrapper(commands.getJSONObject(0));
            if (null != cmdWrapper) {
                cmd = buildSingleCommand(cmdWrapper,"startSession");
            }

        } catch (JSONException e) {
            // Thrown again with a generic message plus the original stack trace.
            JSONException e1 = new JSONException(
                    "Exception getting command from JSON object");
            e1.setStackTrace(e.getStackTrace());
            throw e1;
        }
        return cmd;
    }

    /**
     * Given a JSON String parse the parameters of its top-level object
     * @param contents to parse parameters from
     * @return the parameters parsed from the JSON string
     * @throws JSONException
     */
    public static List<NameValuePair> getParameters(String contents) throws JSONException
    {
        // The whole top-level object is wrapped as one command, so its parameters are read the
        // same way a command's parameters are.
        JSONObject json = new JSONObject(contents);
        QueryStringWrapper cmdWrapper = new QueryStringWrapper(json);
        List<NameValuePair> params = cmdWrapper.getParameters();
        return params;
    }
    
    /**
     * Writes sessionId (HTML-escaped), statusCode and version. It then writes messages when they
     * are non-null, and profile and offerLists when they are non-empty. This is the shape
     * parseIndividualResponseJSON reads.
     */
    private static JSONObject formatIndividualResponse(Response response)
            throws JSONException {
        JSONObject json = new JSONObject();

        json.put("sessionId", StringEscapeUtils.escapeHtml(response.getSessionID()));
        json.put("statusCode", response.getStatusCode());
        json.put("version", response.getApiVersion());
        formatAdvisoryMessages(response.getAdvisoryMessages(),json);
        addParametersToJson("profile", response.getProfileRecord(), json);
        formatOfferLists(response.getAllOfferLists(), json);
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtype"})
    private static void formatOfferLists(OfferList[] offerLists, JSONObject json) throws JSONException {
        // A null or empty array leaves offerLists absent.
        if (offerLists == null || offerLists.length == 0)
            return;
        JSONArray olList = new JSONArray();
        for (OfferList ol: offerLists){
            JSONObject olFields = new JSONObject();

            olFields.put("ip", ol.getInteractionPointName());
            // defaultString is written whenever it is non-null, even when blank, whereas
            // formatOfferResponse requires non-blank text.
            if (ol.getDefaultString() != null) {
                olFields.put("defaultString",ol.getDefaultString());
            }
            formatOffers(ol.getRecommendedOffers(), olFields);
            olList.put(olFields);
        }
        json.put("offerLists", olList);
    }

    private static void formatOffers(Offer[] offers, JSONObject olFields) throws JSONException {
        // offers is added to the list object only when the list has at least one offer.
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


    /**
     * Public counterpart of parseOffers(JSONArray). A null collection returns null, and an empty
     * collection returns an empty array.
     */
    public static JSONArray formatOffers(Collection<Offer> offers) throws JSONException{

        if (offers == null) {
            return null;
        }

        JSONArray jsonOffers = new JSONArray();

        for (Offer o : offers) {
            jsonOffers.add(formatIndividualOffer(o));
        }

        return jsonOffers;
    }

    /**
     * Writes n, code as a list, treatmentCode, score and desc, with desc put even when it is null.
     * attributes is left out when null or empty.
     */
    private static JSONObject formatIndividualOffer(Offer offer) throws JSONException {
        JSONObject jsonOffer = new JSONObject();
        jsonOffer.put("n",offer.getOfferName());
        jsonOffer.put("code", Arrays.asList(offer.getOfferCode()));
        jsonOffer.put("treatmentCode",offer.getTreatmentCode());
        jsonOffer.put("score", offer.getScore());
        jsonOffer.put("desc", offer.getDescription());
        addParametersToJson("attributes", offer.getAdditionalAttributes(), jsonOffer);
        return jsonOffer;
    }

    /**
     * A null array writes nothing, but an empty array writes an empty messages array. msg is
     * HTML-escaped, while detailMsg is written as given.
     */
    private static void formatAdvisoryMessages(AdvisoryMessage[] msgs,JSONObject json)
            throws JSONException {
        if (msgs == null)
            return;
        JSONArray messageList = new JSONArray();
        for (AdvisoryMessage msg : msgs) {
            JSONObject msgFields = new JSONObject();
            msgFields.put("msgCode", msg.getMessageCode());
            msgFields.put("msgLevel", msg.getStatusLevel());
            msgFields.put("msg", StringEscapeUtils.escapeHtml(msg.getMessage()));
            msgFields.put("detailMsg", msg.getDetailMessage());
            messageList.put(msgFields);
        }
        json.put("messages", messageList);
    }



}
