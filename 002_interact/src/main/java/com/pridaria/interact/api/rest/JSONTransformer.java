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
 * Helper class used to transform Commands and Responses to and from JSON objects.
 */
public class JSONTransformer {

	/**
	 * Get a JSON-formatted string representation of a sessionID and a sequence of at
	 * least one Command object.
	 * 
	 * @param sessionId The session ID to be included in the JSON object
	 *
	 * @param cmds One or more Command objects
	 * 
	 * @return The string representation of the JSON object
	 * 
	 * @throws JSONException if an error occurs in creating the JSON object
	 */
	public static String getJsonRepresentationFromCommandArray(String sessionId, Command... cmds) throws JSONException {

		JSONObject json = new JSONObject();
		json.put("sessionId", sessionId);

		JSONArray cmdAry = new JSONArray();

		for (Command c : cmds) {
			// Per-command session IDs are deliberately omitted (null is passed); the session ID
			// appears once at the top level of the batch.
			cmdAry.put(getJsonFromSingleCommand(null, c));
		}

		json.put("commands", cmdAry);

		return json.toString();
	}


	private static JSONObject getJsonFromSingleCommand(String sessionId, Command cmd) throws JSONException {

		JSONObject json = new JSONObject();

		String action = cmd.getMethodIdentifier();
		json.put("action", action);

		// Adding session ID if passed in
		if (sessionId != null && sessionId.trim().length() > 0) {
			json.put("sessionId", sessionId);
		}

		if ("startSession".equals(action)) {

			json.put("ic", cmd.getInteractiveChannel());
			addParametersToJson("audienceID", cmd.getAudienceID(), json);
			json.put("audienceLevel", cmd.getAudienceLevel());
			json.put("relyOnExistingSession", cmd.getRelyOnExistingSession());
			json.put("debug", cmd.getDebug());
			addParametersToJson("parameters", cmd.getEventParameters(), json);

		} else if ("getOffers".equals(action)) {

			json.put("ip", cmd.getInteractionPoint());
			json.put("numberRequested", cmd.getNumberRequested());

		} else if ("postEvent".equals(action)) {

			json.put("event", cmd.getEvent());
			addParametersToJson("parameters", cmd.getEventParameters(), json);

		} else if ("getProfile".equals(action)) {
			// Nothing else to add

		} else if ("setAudience".equals(action)) {

			addParametersToJson("audienceID", cmd.getAudienceID(), json);
			json.put("audienceLevel", cmd.getAudienceLevel());
			addParametersToJson("parameters", cmd.getEventParameters(), json);

		} else if ("setDebug".equals(action)) {

			json.put("debug", cmd.getDebug());

		} else if ("endSession".equals(action)) {
			// Nothing else to add

		} else if ("getVersion".equals(action)) {
			// Nothing else to add

		} else if ("getOffersForMultipleInteractionPoints".equals(action)) {

			addGetOfferRequestsToJson(cmd.getGetOfferRequests(), json);

		}

		return json;
	}

	private static void addGetOfferRequestsToJson(GetOfferRequest[] getOfferRequests, JSONObject json)
			throws JSONException {

		// A null or empty request array leaves out the "getOfferRequests" key entirely instead of
		// writing an empty array.
		if (getOfferRequests == null || getOfferRequests.length == 0)
			return;

		JSONArray getOfferRequestsJSONArray = new JSONArray();

		for (GetOfferRequest getOfferRequest : getOfferRequests) {
			Map<String, Object> getOfferReqFields = new HashMap<String, Object>();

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

	private static Map<String, Object> getOfferAttributeRequirements(OfferAttributeRequirements offerAttributeRequirements)
			throws JSONException {
		Map<String, Object> attrReq = new HashMap<String, Object>();

		attrReq.put("numberRequested", offerAttributeRequirements.getNumberRequested());
		attrReq.put("attributes", getParametersAsJSONArray(offerAttributeRequirements.getAttributes()));

		// Child requirements are serialized recursively, so nesting depth follows the input; a
		// cycle among children would recurse without end.
		if (offerAttributeRequirements.getChildRequirements() != null
				&& offerAttributeRequirements.getChildRequirements().length > 0) {
			JSONArray moreChildren = new JSONArray();
			for (OfferAttributeRequirements child : offerAttributeRequirements.getChildRequirements())
				moreChildren.add(getOfferAttributeRequirements(child));

			attrReq.put("childOfferAttrReqs", moreChildren);
		}

		return attrReq;
	}

	/**
	 * Add an array of name-value pairs as JSON elements to the specified JSON
	 * object. This is a helper method that can be called to process parameters that
	 * might be included in a command JSON object (event parameters or audience
	 * parameters)
	 * 
	 * @param parametersName The unique name by which the array of parameters will
	 *                       be attached to the JSON object as a child element.
	 *
	 * @param parameters     The name-value pairs to be added as JSON elements
	 *
	 * @param json           The JSON object to be modified by adding the provided
	 *                       name-value pairs.
	 * 
	 * @throws JSONException if an error occurs in updating the JSON elements
	 */
	public static void addParametersToJson(String parametersName, NameValuePair[] parameters, JSONObject json) throws JSONException {

		// Null or empty parameters leave the key absent instead of writing an empty array, which
		// readers using getJsonArray also treat as absent.
		if (parameters == null || parameters.length == 0) {
			return;
		}

		json.put(parametersName, getParametersAsJSONArray(parameters));
	}

	private static JSONArray getParametersAsJSONArray(NameValuePair[] parameters) throws JSONException {
		JSONArray params = new JSONArray();

		for (NameValuePair nvp : parameters) {
			Map<String, Object> nvpFields = new HashMap<String, Object>(3);
			nvpFields.put("n", nvp.getName());
			nvpFields.put("t", nvp.getValueDataType());
			Object value = null;
			// Type names are matched ignoring case; an unrecognised type still writes "n" and "t"
			// but with a null "v".
			if ("string".equalsIgnoreCase(nvp.getValueDataType())) {
				value = nvp.getValueAsString();
			} else if ("numeric".equalsIgnoreCase(nvp.getValueDataType())) {
				value = nvp.getValueAsNumeric();
			} else if ("datetime".equalsIgnoreCase(nvp.getValueDataType())) {
				// Dates are written through DateFormatter so parseParameters can read them back
				// with the matching parser.
				value = DateFormatter.getDateAsString(nvp.getValueAsDate());
			}
			nvpFields.put("v", value);
			params.put(nvpFields);
		}

		return params;
	}

	/**
	 * Populate a list of commands from a JSON string. Returns the Session ID either
	 * from the JSON string or, if not present there, from the first Command
	 * 
	 * @param contents    A JSON string
	 * @param commandList A list to be populated with the Command objects created
	 *                    from the JSON string
	 * 
	 * @return The session ID
	 * 
	 * @throws JSONException if an error is encountered reading the JSON
	 */
	public static String getCommandsFromJSON(String contents, List<Command> commandList) throws JSONException {

		String sessionId = "";
		try {
			JSONObject json = new JSONObject(contents);
			sessionId = json.optString("sessionId");

			JSONArray commands = json.getJSONArray("commands");

			QueryStringWrapper[] commandWrappers = null;
			// A request with an empty "commands" array is treated as a single command whose fields
			// sit on the top-level object itself.
			if (commands == null || commands.length() == 0) {
				commandWrappers = new QueryStringWrapper[1];
				commandWrappers[0] = new QueryStringWrapper(json);
			} else {
				commandWrappers = new QueryStringWrapper[commands.length()];

				for (int idx = 0; idx < commands.length(); idx++) {
					QueryStringWrapper form = new QueryStringWrapper(commands.getJSONObject(idx));
					commandWrappers[idx] = form;
				}
			}

			if (commandWrappers == null || commandWrappers.length == 0) {
				return sessionId;
			}

			// The top-level session ID wins; only when it is missing or blank is the first
			// command's "sessionId" used.
			if (sessionId == null || sessionId.trim().length() == 0) {
				sessionId = commandWrappers[0].get("sessionId");
			}

			for (QueryStringWrapper form : commandWrappers) {
				String action = form.get("action");

				// Entries without an "action" are skipped silently, and unknown actions produce
				// null and are skipped too, so the list may be shorter than the input array.
				if (action != null) {
					Command cmd = buildSingleCommand(form);
					if (cmd != null) {
						commandList.add(cmd);
					}
				}
			}

			return sessionId;

		} catch (JSONException e) {

			// On any parse failure the list is emptied, so callers never see a partial set of
			// commands; commands added before the failure are discarded.
			commandList.clear();
			JSONException e1 = new JSONException(
					"Exception getting command from JSON object for session <" + sessionId + ">");
			// The new exception carries the session ID in its message but reuses the original
			// stack trace, so the failure point inside the JSON library stays visible.
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}

	/**
	 * Builds a command of the given action from a QueryStringWrapper.
	 * 
	 * @param form The QueryStringWrapper that represents the object to be used
	 * 
	 * @param action The action for which a Command is to be built
	 * 
	 * @return The reconstructed Command, or null if the action is not supported
	 * 
	 * @throws JSONException if an error occurs building the command from the
	 *                       information
	 */
	public static Command buildSingleCommand(QueryStringWrapper form, String action) throws JSONException {

		// Same dispatch as the private overload, but the action comes from the caller instead of
		// the form, so the form's own "action" field is not consulted.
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
		} else if (action.equalsIgnoreCase("setAudience")) {
			cmd = buildCommandForSetAudience(form);
		} else if (action.equalsIgnoreCase("setDebug")) {
			cmd = buildCommandForSetDebug(form);
		} else if (action.equalsIgnoreCase("getOffersForMultipleInteractionPoints")) {
			cmd = buildCommandForGetOffersForMultiIPs(form);
		}

		return cmd;
	}

	/**
	 * Reads the action from the form and dispatches to the matching builder, ignoring case;
	 * returns null when the action is missing or unknown.
	 */
	private static Command buildSingleCommand(QueryStringWrapper form) throws JSONException {

		String action = form.get("action");

		if (action == null) {
			return null;
		}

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
		} else if (action.equalsIgnoreCase("setAudience")) {
			cmd = buildCommandForSetAudience(form);
		} else if (action.equalsIgnoreCase("setDebug")) {
			cmd = buildCommandForSetDebug(form);
		} else if (action.equalsIgnoreCase("getOffersForMultipleInteractionPoints")) {
			cmd = buildCommandForGetOffersForMultiIPs(form);
		}

		return cmd;
	}

	private static Command buildCommandForEndSession(QueryStringWrapper form) {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("endSession");

		return cmd;
	}

	private static Command buildCommandForPostEvent(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("postEvent");

		String eventName = form.get("event");
		cmd.setEvent(eventName);

		cmd.setEventParameters(form.getParameters().toArray(new NameValuePairImpl[0]));

		return cmd;
	}

	private static Command buildCommandForStartSession(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("startSession");

		String icName = form.get("ic");
		cmd.setInteractiveChannel(icName);

		String audienceLevel = form.get("audienceLevel");
		cmd.setAudienceLevel(audienceLevel);

		cmd.setAudienceID(form.getAudienceIDs().toArray(new NameValuePairImpl[0]));

		List<NameValuePair> parameters = form.getParameters();

		// Temporary audience ID parameters are passed along with the standard parameters
		List<NameValuePair> auIdParam = form.getTemporaryAudienceIDParameters();
		if (auIdParam != null && auIdParam.size() > 0) {
			parameters.addAll(auIdParam);
		}

		cmd.setEventParameters(parameters.toArray(new NameValuePairImpl[0]));

		String debugStr = form.get("debug");
		// Boolean.valueOf is true only for "true" ignoring case; a missing or any other value
		// means false.
		boolean debug = Boolean.valueOf(debugStr);
		cmd.setDebug(debug);

		String relyStr = form.get("relyOnExistingSession");
		// Same parsing as debug: anything other than "true" (any case) leaves
		// relyOnExistingSession false.
		boolean rely = Boolean.valueOf(relyStr);
		cmd.setRelyOnExistingSession(rely);
		return cmd;
	}

	private static Command buildCommandForGetOffers(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("getOffers");

		String ipName = form.get("ip");
		cmd.setInteractionPoint(ipName);

		int numberRequested;

		try {
			numberRequested = Integer.parseInt(form.get("numberRequested"));
		} catch (NumberFormatException e) {
			// A missing or non-numeric "numberRequested" falls back to 5 offers rather than
			// failing the request; Integer.parseInt(null) also throws NumberFormatException and
			// lands here.
			numberRequested = 5;
		}

		cmd.setNumberRequested(numberRequested);

		return cmd;
	}

	private static Command buildCommandForGetOffersForMultiIPs(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();

		cmd.setMethodIdentifier("getOffersForMultipleInteractionPoints");
		cmd.setGetOfferRequests(form.getGetOfferRequests().toArray(new GetOfferRequest[0]));

		return cmd;
	}

	private static Command buildCommandForGetProfile(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("getProfile");

		return cmd;
	}

	private static Command buildCommandForGetVersion(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("getVersion");

		return cmd;
	}

	private static Command buildCommandForSetAudience(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("setAudience");

		String audienceLevel = form.get("audienceLevel");
		cmd.setAudienceLevel(audienceLevel);

		cmd.setAudienceID(form.getAudienceIDs().toArray(new NameValuePairImpl[0]));

		cmd.setEventParameters(form.getParameters().toArray(new NameValuePairImpl[0]));

		return cmd;
	}

	private static Command buildCommandForSetDebug(QueryStringWrapper form) throws JSONException {

		Command cmd = new CommandImpl();
		cmd.setMethodIdentifier("setDebug");

		String debugStr = form.get("debug");
		boolean debug = Boolean.valueOf(debugStr);
		cmd.setDebug(debug);

		return cmd;
	}

	/**
	 * Formats an IAudienceID into a JSONObject, storing its audience level and
	 * all of its components.
	 * 
	 * @param json The JSONObject in which to store the results
	 * 
	 * @param audienceId The IAudienceId object to be represented in JSON form
	 * 
	 * @throws JSONException if an error occurs writing the audience ID into the
	 *                       JSON object
	 */
	public static void formatAudienceIDs(JSONObject json, IAudienceID audienceId) throws JSONException {
		json.put("audienceLevel", audienceId.getAudienceLevel());

		Collection<NameValuePair> components = AudienceIdV2.getAllComponents(audienceId);
		if (components != null) {
			JSONArray parameters = getParametersAsJSONArray(components.toArray(new NameValuePair[0]));
			json.put("audienceID", parameters);
		}
	}

	/**
	 * Constructs an audience ID (instance of AudienceIdV2) from a JSONObject.
	 * 
	 * @param json The JSONObject in which the audience information is represented as
	 *             properties
	 * 
	 * @return An AudienceIDV2 object that can be passed to various methods
	 *         accepting an IAudienceID, or null if no audience ID components
	 *         are present
	 * 
	 * @throws JSONException if an error occurs building the AudienceIdV2 from the
	 *                       information (this could happen from various conditions
	 *                       such as malformed parameters or valid parameters with
	 *                       invalid values)
	 */
	public static AudienceIdV2 getAudienceIDs(JSONObject json) throws JSONException {

		String audienceLevel = json.optString("audienceLevel");

		// optString returns an empty string rather than null for a missing key, so a missing level
		// does not stop here; the empty-components check below decides the null result.
		if (audienceLevel == null) {
			return null;
		}

		List<NameValuePair> audienceIdList = new ArrayList<NameValuePair>();

		JSONArray params = json.optJSONArray("audienceID");
		if (params != null) {
			for (int idx = 0; idx < params.length(); idx++) {
				JSONObject p = (JSONObject) params.get(idx);
				// Each component needs "n", "t" and "v"; a missing key or a non-object element
				// throws and aborts the whole audience ID.
				NameValuePair nvp = new NameValuePairImpl(p.getString("n"), p.getString("t"), p.get("v"));
				audienceIdList.add(nvp);
			}
		}

		// An audience level with no components is treated as no audience ID at all.
		if (audienceIdList.isEmpty()) {
			return null;
		}

		AudienceIdV2 audienceId = AudienceIdV2.create(audienceLevel, audienceIdList.toArray(new NameValuePair[0]));

		return audienceId;
	}

	/**
	 * Get a BatchResponse object, including individual responses, from a JSON
	 * representation of the batch response.
	 * 
	 * @param responseJson The JSON representation of the batch response
	 * 
	 * @return The BatchResponse object constructed from the JSON string
	 * 
	 * @throws JSONException if an error occurred in reconstructing the
	 *                       BatchResponse object
	 */
	static BatchResponse getBatchResponseFromJSON(JSONObject responseJson) throws JSONException {
		BatchResponseImpl bResp = new BatchResponseImpl();
		bResp.setBatchStatusCode(responseJson.getInt("batchStatusCode"));

		// Batch response may have no individual responses
		JSONArray respAry = getJsonArray(responseJson, "responses");
		// With no responses the BatchResponse keeps its default responses value instead of an
		// empty array.
		if (respAry != null) {
			int respCount = respAry.length();
			List<Response> respList = new ArrayList<Response>(respCount);

			for (int idx = 0; idx < respCount; idx++) {
				JSONObject indResp = (JSONObject) respAry.get(idx);
				Response resp = parseIndividualResponseJSON(indResp);
				respList.add(resp);
			}

			bResp.setResponses(respList.toArray(new Response[0]));
		}

		return bResp;
	}

	private static Response parseIndividualResponseJSON(JSONObject json) throws JSONException {
		ResponseImpl resp = new ResponseImpl();

		// Attributes that should always appear
		resp.setStatusCode(json.getInt("statusCode"));
		// optString gives an empty string, not null, when "sessionId" is missing.
		resp.setSessionID(json.optString("sessionId"));

		// Other attributes
		if (!json.isNull("version")) {
			resp.setApiVersion(json.getString("version"));
		}

		resp.setAdvisoryMessages(parseAdvisoryMessages(json));

		resp.setProfileRecord(parseParameters(json, "profile"));

		// Offer lists
		OfferList[] ols = parseOfferLists(json);

		if (ols != null) {
			for (OfferList ol : ols)
				resp.addOfferList(ol);
		}

		return resp;
	}

	/**
	 * A missing key and an empty array both come back as null, so callers need only one check for
	 * "nothing to read".
	 */
	private static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
		if (!json.containsKey(key)) {
			return null;
		}

		JSONArray ary = json.getJSONArray(key);
		int count = ary.length();

		if (count == 0) {
			return null;
		}

		return ary;
	}

	private static AdvisoryMessage[] parseAdvisoryMessages(JSONObject json) throws JSONException {
		JSONArray msgAry = getJsonArray(json, "messages");
		if (msgAry == null) {
			return null;
		}

		int msgCount = msgAry.length();
		List<AdvisoryMessage> msgList = new ArrayList<AdvisoryMessage>(msgCount);

		for (int idx = 0; idx < msgCount; idx++) {
			JSONObject msgJson = msgAry.getJSONObject(idx);
			AdvisoryMessageImpl msg = new AdvisoryMessageImpl();
			msg.setMessageCode(msgJson.getInt("msgCode"));
			msg.setStatusLevel(msgJson.getInt("msgLevel"));
			msg.setMessage(msgJson.getString("msg"));
			if (!msgJson.isNull("detailMsg")) {
				msg.setDetailMessage(msgJson.getString("detailMsg"));
			}
			msgList.add(msg);
		}
		return msgList.toArray(new AdvisoryMessage[0]);
	}

	private static OfferList[] parseOfferLists(JSONObject json) throws JSONException {
		JSONArray olAry = getJsonArray(json, "offerLists");
		if (olAry == null) {
			return null;
		}

		int olCount = olAry.length();
		List<OfferListImpl> olList = new ArrayList<OfferListImpl>(olCount);

		for (int idx = 0; idx < olCount; idx++) {
			JSONObject olJson = olAry.getJSONObject(idx);

			OfferListImpl ol = new OfferListImpl();
			// The null default keeps a missing "ip" or "defaultString" as null instead of an empty
			// string.
			ol.setInteractionPointName(olJson.optString("ip", null));
			ol.setDefaultString(olJson.optString("defaultString", null));
			ol.setRecommendedOffers(parseOffers(olJson));
			olList.add(ol);
		}

		return olList.toArray(new OfferList[0]);
	}

	private static Offer[] parseOffers(JSONObject olJson) throws JSONException {
		JSONArray oAry = getJsonArray(olJson, "offers");
		if (oAry == null) {
			return null;
		}

		int oCount = oAry.length();
		List<OfferImpl> oList = new ArrayList<OfferImpl>(oCount);

		for (int idx = 0; idx < oCount; idx++) {
			JSONObject oJson = oAry.getJSONObject(idx);

			OfferImpl o = new OfferImpl();
			o.setOfferName(oJson.getString("n"));
			JSONArray offCodeAry = getJsonArray(oJson, "code");
			if (offCodeAry != null) {
				int ocCount = offCodeAry.length();
				if (ocCount > 0) {
					List<String> offerCodes = new ArrayList<String>(ocCount);
					for (int i = 0; i < ocCount; i++) {
						offerCodes.add(offCodeAry.getString(i));
					}
					o.setOfferCode(offerCodes.toArray(new String[0]));
				}
			}
			o.setTreatmentCode(oJson.getString("treatmentCode"));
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
	 * Parses one offer with the same field rules as the array-based parseOffers: "n",
	 * "treatmentCode" and "score" are required, while "code", "desc" and "attributes" are
	 * optional.
	 */
	private static Offer parseIndividualOffer(JSONObject jsonOffer) throws JSONException {
		OfferImpl offer = new OfferImpl();
		offer.setOfferName(jsonOffer.getString("n"));
		JSONArray offCodeAry = getJsonArray(jsonOffer, "code");
		if (offCodeAry != null) {
			int ocCount = offCodeAry.length();
			if (ocCount > 0) {
				List<String> offerCodes = new ArrayList<String>(ocCount);
				for (int i = 0; i < ocCount; i++) {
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
	 * Get a Collection of offers from a JSON representation of a list (JSONArray)
	 * of offers
	 * 
	 * @param jsonOffersStr A JSON string representing an offer list
	 * 
	 * @return A collection of offers from the JSON object
	 * 
	 * @throws JSONException if an error occurs in reading/interpreting the JSON
	 *                       string
	 */
	public static Collection<Offer> parseOffers(String jsonOffersStr) throws JSONException {

		if (jsonOffersStr == null) {
			return null;
		}

		JSONArray jsonOffers = new JSONArray(jsonOffersStr);
		return parseOffers(jsonOffers);
	}

	/**
	 * Get a Collection of offers from a local representation of a JSONArray
	 * 
	 * @param jsonOffers A JSONArray representing the list of offers
	 * 
	 * @return A collection of offers from the JSON object
	 * 
	 * @throws JSONException if an error occurs in reading/interpreting the JSONArray
	 */
	public static Collection<Offer> parseOffers(JSONArray jsonOffers) throws JSONException {

		// An empty array gives an empty collection; a null array throws.
		Collection<Offer> offers = new ArrayList<Offer>();
		for (int idx = 0; idx < jsonOffers.length(); idx++) {
			offers.add(parseIndividualOffer(jsonOffers.getJSONObject(idx)));
		}

		return offers;
	}

	/**
	 * Parse a list of name-value pairs from a local representation of JSONObject
	 * 
	 * This method is used with the profile and attributes properties of
	 * the Interact response to convert the information in the JSON representation
	 * of a list of parameters into an array of NameValuePairImpl objects.
	 * 
	 * @param oJson A JSON object with a property named nodeName that represents
	 *              the list of parameters
	 * 
	 * @param nodeName The property of the oJson representing the array of
	 *                 parameters to parse
	 * 
	 * @return An array of NameValuePairImpl objects, or null if the property is
	 *         missing or empty
	 * 
	 * @throws JSONException if an error occurs in reading/interpreting the JSONArray
	 */
	public static NameValuePair[] parseParameters(JSONObject oJson, String nodeName) throws JSONException {

		JSONArray nvpAry = getJsonArray(oJson, nodeName);
		if (nvpAry == null) {
			return null;
		}

		int nvpCount = nvpAry.length();
		List<NameValuePairImpl> nvpList = new ArrayList<NameValuePairImpl>(nvpCount);

		for (int idx = 0; idx < nvpCount; idx++) {
			JSONObject nvpJson = nvpAry.getJSONObject(idx);

			NameValuePairImpl nvp = new NameValuePairImpl();
			nvp.setName(nvpJson.getString("n"));

			String nvpType = nvpJson.optString("t");
			Object nvpValue = nvpJson.opt("v");
			nvp.setValueDataType(nvpType);

			if ("numeric".equalsIgnoreCase(nvpType)) {
				// Any Number type from the parser (an integer literal such as 5 included) is
				// converted to a Double.
				nvp.setValueAsNumeric(nvpValue == null ? null : Double.valueOf(((Number) nvpValue).doubleValue()));
			} else if ("datetime".equalsIgnoreCase(nvpType)) {
				try {
					// A datetime value must be a string in DateFormatter's format; a
					// ParseException is rethrown as JSONException so callers handle a single
					// exception type.
					nvp.setValueAsDate(DateFormatter.parseStringIntoDate((String) nvpValue));
				} catch (ParseException e) {
					JSONException je = new JSONException(e);
					throw je;
				}
			} else {
				// string is the default, and covers any other data type
				nvp.setValueAsString(String.valueOf(nvpValue));
			}
			nvpList.add(nvp);
		}

		return nvpList.toArray(new NameValuePair[0]);
	}

	/**
	 * formatBatchResponse
	 * 
	 * Serializes a Batch Response into a JSON string
	 * 
	 * @param sessionId The session ID used in the error response
	 * 
	 * @param response The batch response to be serialized
	 * 
	 * @return response The response string
	 */
	public static String formatBatchResponse(String sessionId, BatchResponse response) {

		try {

			Response[] responses = response.getResponses();

			JSONObject batchJson = new JSONObject();

			batchJson.put("batchStatusCode", response.getBatchStatusCode());

			if (responses != null && responses.length > 0) {
				JSONArray cmdResList = new JSONArray();

				for (Response r : responses) {
					JSONObject json = formatIndividualResponse(r);
					cmdResList.put(json);
				}

				batchJson.put("responses", cmdResList);
			}

			return batchJson.toString();
		} catch (JSONException e) {

			return String.format(
					"{\"batchStatusCode\":%1$d,\"responses\":[{\"sessionId\":\"%2$s\",\"statusCode\":%1$d,\"messages\":[{\"msg\":\"%3$s\",\"msgCode\":0,\"msgLevel\":%1$d}]}]}",
					2, sessionId, e.getMessage());
		}
	}

	/**
	 * formatIndividualResponseJSONString
	 * 
	 * Serializes an individual Response into a JSON string
	 * 
	 * @param response the Interact Response to be serialized
	 * 
	 * @return A JSON string representing the individual Response
	 */

	public static String formatIndividualResponseJSONString(Response response) throws JSONException {
		return formatIndividualResponse(response).toString();
	}

	public static JSONObject formatOfferResponseJSON(Response response) throws JSONException {

		return formatOfferResponse(response);

	}

	private static JSONObject formatOfferResponse(Response response) throws JSONException {

		JSONObject json = new JSONObject();

		// The session ID is HTML-escaped before output, so characters such as < and & reach
		// clients as entities.
		json.put("sessionId", StringEscapeUtils.escapeHtml(response.getSessionID()));
		json.put("statusCode", response.getStatusCode());
		json.put("version", response.getApiVersion());

		formatAdvisoryMessages(response.getAdvisoryMessages(), json);
		addParametersToJson("profile", response.getProfileRecord(), json);

		List<Object> offersList = new ArrayList<Object>();

		OfferList[] ofrLists = response.getAllOfferLists();
		if (null != ofrLists) {
			for (OfferList ol : ofrLists) {

				JSONObject olFields = new JSONObject();

				olFields.put("ip", ol.getInteractionPointName());

				// Blank default strings are dropped here, while formatOfferLists drops only null
				// ones.
				if (StringUtils.isNotBlank(ol.getDefaultString())) {

					olFields.put("defaultString", ol.getDefaultString());
				}

				Offer[] ofrs = ol.getRecommendedOffers();
				if (null != ofrs) {

					for (Offer ofr : ofrs) {

						JSONObject offerFields = formatIndividualOffer(ofr);
						offersList.add(offerFields);
					}
				}
			}
		}

		// Offers from every offer list are flattened into one array; the interaction point of each
		// offer is not kept.
		json.put("offers", offersList);

		return json;
	}

	public static Command getStartSessionCommandFromJSON(String contents) throws JSONException {

		Command cmd = null;

		try {
			JSONObject json = new JSONObject(contents);

			JSONArray commands = json.getJSONArray("commands");

			QueryStringWrapper cmdWrapper = null;

			// Only a request holding exactly one command is accepted; zero or several yields null
			// rather than an error.
			if (null == commands || commands.length() != 1) {
				return null;
			}

			cmdWrapper = new QueryStringWrapper(commands.getJSONObject(0));

			if (null != cmdWrapper) {
				// The action is forced to startSession regardless of the command's own "action"
				// field.
				cmd = buildSingleCommand(cmdWrapper, "startSession");
			}

			return cmd;
		} catch (JSONException e) {

			JSONException e1 = new JSONException("Exception getting command from JSON object");
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
	}

	public static List<NameValuePair> getParameters(String contents) throws JSONException {

		JSONObject json = new JSONObject(contents);
		QueryStringWrapper cmdWrapper = new QueryStringWrapper(json);
		List<NameValuePair> params = cmdWrapper.getParameters();

		return params;
	}

	private static JSONObject formatIndividualResponse(Response response) throws JSONException {

		JSONObject json = new JSONObject();

		json.put("sessionId", StringEscapeUtils.escapeHtml(response.getSessionID()));
		json.put("statusCode", response.getStatusCode());
		json.put("version", response.getApiVersion());

		formatAdvisoryMessages(response.getAdvisoryMessages(), json);
		addParametersToJson("profile", response.getProfileRecord(), json);

		formatOfferLists(response.getAllOfferLists(), json);

		return json;
	}

	private static void formatOfferLists(OfferList[] offerLists, JSONObject json) throws JSONException {

		if ((offerLists == null) || (offerLists.length == 0))
			return;

		JSONArray olList = new JSONArray();

		for (OfferList ol : offerLists) {

			JSONObject olFields = new JSONObject();

			olFields.put("ip", ol.getInteractionPointName());

			// An empty default string is still written here; only null is left out.
			if (ol.getDefaultString() != null) {
				olFields.put("defaultString", ol.getDefaultString());
			}

			formatOffers(ol.getRecommendedOffers(), olFields);

			olList.put(olFields);
		}

		json.put("offerLists", olList);

	}

	private static void formatOffers(Offer[] offers, JSONObject olFields) throws JSONException {

		if ((offers == null) || (offers.length == 0))
			return;

		JSONArray offerList = new JSONArray();

		for (Offer o : offers) {

			JSONObject offerFields = formatIndividualOffer(o);

			offerList.put(offerFields);
		}

		olFields.put("offers", offerList);
	}

	/**
	 * Get a JSONArray representing the specified collection of offers.
	 * 
	 * @param offers The offers to be serialized into a JSONArray.
	 * 
	 * @return The JSONArray representing the specified collection of offers to be
	 *         serialized into a JSONArray, or null if the specified offers
	 *         collection is null. It is possible, however, that the offers
	 *         collection is empty, and so too then will be the resulting
	 *         JSONArray.
	 * 
	 * @throws JSONException if an error is encountered serializing the offers into
	 *                       a JSONArray
	 */
	public static JSONArray formatOffers(Collection<Offer> offers) throws JSONException {

		// A null collection maps to null, an empty one to an empty array.
		if (offers == null) {
			return null;
		}

		JSONArray jsonOffers = new JSONArray();

		for (Offer o : offers) {
			jsonOffers.add(formatIndividualOffer(o));
		}

		return jsonOffers;
	}

	private static JSONObject formatIndividualOffer(Offer offer) throws JSONException {

		JSONObject jsonOffer = new JSONObject();

		jsonOffer.put("n", offer.getOfferName());
		// Arrays.asList needs a non-null array; a null offer code throws here.
		jsonOffer.put("code", Arrays.asList(offer.getOfferCode()));
		jsonOffer.put("treatmentCode", offer.getTreatmentCode());
		jsonOffer.put("score", offer.getScore());
		jsonOffer.put("desc", offer.getDescription());

		addParametersToJson("attributes", offer.getAdditionalAttributes(), jsonOffer);

		return jsonOffer;
	}

	private static void formatAdvisoryMessages(AdvisoryMessage[] msgs, JSONObject json) throws JSONException {

		// A null message array omits "messages", but an empty one still writes an empty array.
		if (msgs == null)
			return;

		JSONArray messageList = new JSONArray();

		for (AdvisoryMessage msg : msgs) {
			JSONObject msgFields = new JSONObject();

			msgFields.put("msgCode", msg.getMessageCode());
			msgFields.put("msgLevel", msg.getStatusLevel());
			// Only the main message is HTML-escaped; the detail message is written as is.
			msgFields.put("msg", StringEscapeUtils.escapeHtml(msg.getMessage()));
			msgFields.put("detailMsg", msg.getDetailMessage());

			messageList.put(msgFields);
		}

		json.put("messages", messageList);
	}

}
