/*
 * TreatmentData records one presented treatment: audience, cell and campaign, the offer with its
 * attributes, dates, selection method, learning settings, user variables and a contacted flag.
 * getDetailsInJSON writes the detail fields as a compact JSON string. setDetailsFromJSON reads
 * them back onto a shell object whose offer is already set. Each offer attribute and user variable
 * goes through transformNVPToJSON or transformNVPFromJSON, which store a name, a value and a type
 * tag. The session-data constructor builds the offer from deployed attribute definitions and
 * converts event-pattern variables to statuses.
 */
package com.pridaria.interact.services.contact;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.services.xsessionresponse.IXSessionResponseData;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;
import com.pridaria.interact.util.IdAndNameKeyedMap;
import com.pridaria.interact.util.Pair;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Stores specific treatment information for future reference after a treatment
 * has been presented
 * 
 * The class also has static methods for creating data from/to JSON, which
 * holds the detail fields of the treatment.
 * 
 */
public class TreatmentData implements Serializable {
	private static final long serialVersionUID = -2611573706673550426L;

	// Keys used in creating/parsing JSON data
	private static final String VALUE = "v";
	/**
	 * Only numbers, strings and dates carry a type tag. Any other value is written with its name
	 * alone and comes back as null.
	 */
	private static final String TYPE = "t";
	private static final String TYPE_NUMBER = "num";
	private static final String TYPE_STRING = "str";
	private static final String TYPE_DATETIME = "dt";

	/**
	 * Short keys keep the stored details string compact. Reader and writer must use the same keys.
	 */
	private static final String DETAIL_USER_VARIABLES = "uv";
	private static final String NAME = "n";
	private static final String DETAIL_OFFER_ATTR_ID = "id";
	private static final String DETAIL_OFFER_ATTRIBUTES = "oa";
	private static final String DETAIL_LEARNING_MODEL_ID = "lModel";
	private static final String DETAIL_LEARNING_MODE = "lMode";
	private static final String DETAIL_SELECTION_METHOD = "sel";
	private static final String DETAIL_EFFECTIVE_TIME = "effTS";
	private static final String DETAIL_EXPIRATION_TIME = "expTS";
	private static final String DETAIL_OFFER_NAME = "off";
	private static final String DETAIL_CAMPAIGN_ID = "cmp";
	private static final String DETAIL_CELL_ID = "cell";

	/**
	 * This is null when the object is built from session response data, because that constructor
	 * passes a null sequence number.
	 */
	private final Long sequenceNum; // in-memory identifier unique to this data
	private IAudienceID audienceId;
	private String ipName;
	private long cellId;
	private Long campaignId;
	private String treatmentCode;
	private Date presentDate;
	private PresentedOffer offer;
	private Date expirationDate;
	private Date effectiveDate;
	/**
	 * addUserVariable replaces the value of a name that is already present. getUserVariables hands
	 * out this same map, not a copy.
	 */
	private Map<String, Object> userVariables = new HashMap<String, Object>();
	private int selectionMethod;
	/**
	 * Because this defaults to Undefined rather than null, the learning mode key is written unless
	 * a caller explicitly sets null.
	 */
	private LearningMode learningMode = LearningMode.Undefined;
	private Long learningModelId;

	/**
	 * This only ever goes from false to true, through contact().
	 */
	private boolean contacted;

	/**
	 * Sets the detail parts of the treatment data object from JSON data -- used
	 * for loading data from persistent store
	 * 
	 * NOTE: the offer must already be set on the object
	 * 
	 * @param TreatmentData
	 *            trmt -- a shell treatment object with most fields set except
	 *            the details
	 * @param String
	 *            detailsJSON -- a JSON string with the details to be de-serialized
	 * @throws JSONException
	 *             if the JSON data is malformed
	 */
	@SuppressWarnings("unchecked")
	public static void setDetailsFromJSON(TreatmentData trmt, String detailsJSON)
			throws JSONException {
		JSONObject json = new JSONObject(detailsJSON);

		// Cell, offer attributes, selection method and user variables are read unconditionally.
		// Campaign, dates, learning mode and model id are read only when their keys are present,
		// and the missing dates and campaign become null.
		trmt.setCellId(json.getLong(DETAIL_CELL_ID));
		trmt.setCampaignId(json.has(DETAIL_CAMPAIGN_ID) ? json
				.getLong(DETAIL_CAMPAIGN_ID) : null);
		// setOffer accepts only PresentedOffer, so this cast holds. A shell with no offer fails on
		// the next line's dereference.
		PresentedOffer offer = (PresentedOffer) trmt.getOffer();
		offer.setOfferName(json.optString(DETAIL_OFFER_NAME));

		JSONArray oaJSON = json.getJSONArray(DETAIL_OFFER_ATTRIBUTES);

		// The offer's attributes are replaced as a whole, not merged with any already set.
		IdAndNameKeyedMap<Object> offerAttributes = new IdAndNameKeyedMap<Object>();
		for (int idx = 0; idx < oaJSON.size(); idx++) {
			JSONObject oa = oaJSON.getJSONObject(idx);
			Long attrId = oa.getLong(DETAIL_OFFER_ATTR_ID);

			Pair<String, Object> nvp = transformNVPFromJSON(oa);
			String attrName = nvp.getLeft();
			Object attrValue = nvp.getRight();

			offerAttributes.put(attrId, attrName, attrValue);
		}
		offer.setAttributes(offerAttributes);

		trmt.setEffectiveDate(json.has(DETAIL_EFFECTIVE_TIME) ? new Date(
				json.getLong(DETAIL_EFFECTIVE_TIME)) : null);
		trmt.setExpirationDate(json.has(DETAIL_EXPIRATION_TIME) ? new Date(
				json.getLong(DETAIL_EXPIRATION_TIME)) : null);
		trmt.setSelectionMethod(json.getInt(DETAIL_SELECTION_METHOD));
		if (json.has(DETAIL_LEARNING_MODE))
			trmt.setLearningMode(LearningMode.getById(json
					.getInt(DETAIL_LEARNING_MODE)));
		if (json.has(DETAIL_LEARNING_MODEL_ID))
			trmt.setLearningModelId(json.getInt(DETAIL_LEARNING_MODEL_ID));

		JSONArray uvJSON = json.getJSONArray(DETAIL_USER_VARIABLES);
		for (int idx = 0; idx < uvJSON.size(); idx++) {
			JSONObject uv = uvJSON.getJSONObject(idx);

			Pair<String, Object> nvp = transformNVPFromJSON(uv);
			String varName = nvp.getLeft();
			Object varValue = nvp.getRight();

			// Variables are added to the existing map, so earlier entries survive and a repeated
			// name keeps the last value read.
			trmt.addUserVariable(varName, varValue);
		}
	}

	/**
	 * The name is always read. The value stays null when either tag is missing or the tag is
	 * unrecognized. Numbers always come back as Double, whatever type was written, so an Integer 5
	 * returns as 5.0.
	 */
	private static Pair<String, Object> transformNVPFromJSON(JSONObject json)
			throws JSONException {
		String name = json.getString(NAME);
		Object value = null;
		if (json.has(TYPE) && json.has(VALUE)) {
			String type = json.getString(TYPE);
			if (TYPE_STRING.equals(type)) {
				value = json.getString(VALUE);
			} else if (TYPE_NUMBER.equals(type)) {
				value = (Double) json.getDouble(VALUE);
			} else if (TYPE_DATETIME.equals(type)) {
				// A date stored as 1.5E12 milliseconds is truncated to the long 1500000000000
				// before the Date is built.
				value = new Date(
						(Long) (Double.valueOf(json.getDouble(VALUE)).longValue()));
			}
		}
		return new Pair<String, Object>(name, value);
	}

	/**
	 * Null optional fields are left out entirely, which is what lets the reader's has() checks
	 * turn them back into null. The cell id and the selection method are always written.
	 */
	@SuppressWarnings("unchecked")
	public static String getDetailsInJSON(TreatmentData trmt)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put(DETAIL_CELL_ID, trmt.cellId);
		PresentedOffer offer = (PresentedOffer) trmt.getOffer();
		if (offer.getOfferName() != null)
			json.put(DETAIL_OFFER_NAME, offer.getOfferName());
		if (trmt.expirationDate != null)
			json.put(DETAIL_EXPIRATION_TIME, trmt.expirationDate.getTime());
		if (trmt.effectiveDate != null)
			json.put(DETAIL_EFFECTIVE_TIME, trmt.effectiveDate.getTime());
		json.put(DETAIL_SELECTION_METHOD, trmt.selectionMethod);
		if (trmt.learningMode != null)
			json.put(DETAIL_LEARNING_MODE, trmt.learningMode.getId());
		if (trmt.learningModelId != null)
			json.put(DETAIL_LEARNING_MODEL_ID, trmt.learningModelId.longValue());
		if (trmt.campaignId != null)
			json.put(DETAIL_CAMPAIGN_ID, trmt.campaignId.longValue());

		JSONArray offerAttrJSON = new JSONArray();

		IdAndNameKeyedMap<Object> offerAttributes = offer
				.getAllOfferAttributes();
		// The attribute map iterates as raw entries keyed by an (id, name) Pair, hence the
		// unchecked cast below.
		Iterator it = offerAttributes.iterator();
		while (it.hasNext()) {
			Map.Entry<Pair<Long, String>, Object> e = (Map.Entry<Pair<Long, String>, Object>) it
					.next();
			JSONObject oaJSON = new JSONObject();
			oaJSON.put(DETAIL_OFFER_ATTR_ID, e.getKey().getLeft().longValue());
			// The attribute id is stored beside the name/value pair so that the reader can rebuild
			// the id-and-name keyed map.
			transformNVPToJSON(oaJSON, e.getKey().getRight(), e.getValue());
			offerAttrJSON.add(oaJSON);
		}
		json.put(DETAIL_OFFER_ATTRIBUTES, offerAttrJSON);

		JSONArray userVarJSON = new JSONArray();
		for (Entry<String, Object> e : trmt.userVariables.entrySet()) {
			JSONObject uvJSON = new JSONObject();
			transformNVPToJSON(uvJSON, e.getKey(), e.getValue());
			userVarJSON.add(uvJSON);
		}
		json.put(DETAIL_USER_VARIABLES, userVarJSON);

		return json.toString();
	}

	/**
	 * Numbers are widened to double, so a Long 42 is stored as 42.0 with tag num. Dates are stored
	 * as epoch milliseconds with tag dt. For a null or other value only the name is put, and the
	 * reader returns it as null.
	 */
	private static void transformNVPToJSON(JSONObject json, String name,
			Object value) throws JSONException {
		json.put(NAME, name);
		if (value instanceof Number) {
			json.put(VALUE, ((Number) value).doubleValue());
			json.put(TYPE, TYPE_NUMBER);
		} else if (value instanceof String) {
			json.put(VALUE, (String) value);
			json.put(TYPE, TYPE_STRING);
		} else if (value instanceof Date) {
			json.put(VALUE, ((Date) value).getTime());
			json.put(TYPE, TYPE_DATETIME);
		}
	}

	/**
	 * Cell, campaign, dates, treatment code and present date are not set here, so callers must
	 * fill them before persisting or serializing.
	 */
	public TreatmentData(IXSessionResponseData xData, IOffer depOffer) {
		this((Long) null);
		setAudienceId(xData.getAudienceId());
		setSelectionMethod(xData.getSelectionMethod());

		// When there is no deployed offer, the offer field stays null.
		if (depOffer != null) {
			PresentedOffer offer = new PresentedOffer();
			offer.setOfferId(depOffer.getOfferId());
			offer.setOfferCode(depOffer.getOfferCode());
			offer.setOfferName(depOffer.getOfferName());

			IdAndNameKeyedMap<Object> offerAttributes = new IdAndNameKeyedMap<Object>();
			IOfferAttributes depOfferAttributes = depOffer.getOfferAttributes();
			// Each attribute id comes from the deployment cache's definition for that name,
			// because the stored map is keyed by both id and name.
			for (String attrName : depOfferAttributes.getParameterNames()) {
				// Attributes without a deployed definition are silently skipped
				DepAttributeDef attrDef = DeploymentCacheManager.getInstance()
						.getOfferAttributeDef(attrName);
				if (attrDef == null)
					continue;

				offerAttributes.put(attrDef.getId(), attrName,
						depOfferAttributes.getValue(attrName));
			}
			offer.setAttributes(offerAttributes);

			setOffer(offer);
		}

		Map<String, Object> userVariables = xData.getUserDefinedVars();
		// The prefix is lowercased here and each variable name is lowercased below, so matching
		// ignores case on both sides.
		String eventPatternPrefix = DeploymentCacheManager.getInstance()
				.getEventPatternPrefix().toLowerCase();
		for (Entry<String, Object> uv : userVariables.entrySet()) {
			String varName = uv.getKey();
			Object value;

			if (varName.toLowerCase().startsWith(eventPatternPrefix)) {
				// event pattern values are numeric and are stored as the
				// event pattern status instead
				value = EventPatternStatus.getStatus(((Number) uv.getValue())
						.byteValue());
			} else {
				value = uv.getValue();
			}
			// Each remaining variable, converted or not, lands in the user variable map under its
			// original name.
			addUserVariable(varName, value);
		}
	}

	/**
	 * The sequence number is fixed for the object's life and may be null.
	 */
	public TreatmentData(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	/**
	 * Marks the object as contacted. No method clears the flag again.
	 */
	public void contact() {
		contacted = true;
	}

	public boolean isContacted() {
		return contacted;
	}

	public Long getSequenceNum() {
		return sequenceNum;
	}

	public IAudienceID getAudienceId() {
		return audienceId;
	}

	public void setAudienceId(IAudienceID audienceId) {
		this.audienceId = audienceId;
	}

	public String getIpName() {
		return ipName;
	}

	public void setIpName(String ipName) {
		this.ipName = ipName;
	}

	public long getCellId() {
		return cellId;
	}

	public void setCellId(long cellId) {
		this.cellId = cellId;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

	public String getTreatmentCode() {
		return treatmentCode;
	}

	public void setTreatmentCode(String treatmentCode) {
		this.treatmentCode = treatmentCode;
	}

	public Date getPresentDate() {
		return presentDate;
	}

	public void setPresentDate(Date presentDate) {
		this.presentDate = presentDate;
	}

	public IOffer getOffer() {
		return offer;
	}

	public void setOffer(PresentedOffer offer) {
		this.offer = offer;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	/**
	 * Callers receive the live map, so their changes alter this treatment's variables.
	 */
	public Map<String, Object> getUserVariables() {
		return userVariables;
	}

	public void addUserVariable(String varName, Object varValue) {
		this.userVariables.put(varName, varValue);
	}

	public int getSelectionMethod() {
		return selectionMethod;
	}

	public void setSelectionMethod(int selectionMethod) {
		this.selectionMethod = selectionMethod;
	}

	public LearningMode getLearningMode() {
		return learningMode;
	}

	public void setLearningMode(LearningMode learningMode) {
		this.learningMode = learningMode;
	}

	public Long getLearningModelId() {
		return learningModelId;
	}

	/**
	 * The boxed field is null only until this is first called. The primitive parameter cannot
	 * carry null.
	 */
	public void setLearningModelId(long learningModelId) {
		this.learningModelId = learningModelId;
	}

	@Override
	public String toString() {
		// The cell, campaign, dates, user variables and learning fields are left out of this text.
		return "TreatmentData [sequenceNum=" + sequenceNum + ", audienceId="
				+ audienceId + ", ipName=" + ipName + ", treatmentCode="
				+ treatmentCode + ", presentDate=" + presentDate + ", offer="
				+ offer + ", selectionMethod=" + selectionMethod
				+ ", contacted=" + contacted + "]";
	}

}
