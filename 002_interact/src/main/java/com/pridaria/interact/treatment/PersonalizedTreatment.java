package com.pridaria.interact.treatment;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeEntity;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepLearningModel;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.configuration.ConfigurationSettingsHolder;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.macrolang.operators.ComparisonConstants;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.macrolang.OfferInclusionRuleParserImpl;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.OfferAttributeValueTracker;
import com.pridaria.interact.runtime.types.OfferEffectiveDateFlag;
import com.pridaria.interact.runtime.types.OfferExpirationDateFlag;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.treatment.optimization.IPredicate;
import com.pridaria.interact.treatment.optimization.IScoreOverride;
import com.pridaria.interact.treatment.optimization.ITreatment;
import com.pridaria.interact.treatment.optimization.InteractDataType;
import com.pridaria.interact.treatment.optimization.impl.v2.LearningModel;
import com.pridaria.interact.treatment.optimization.v2.ILearningModel;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;
import com.pridaria.interact.util.IdAndNameKeyedMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <pre>
 * This class represents a treatment for a specific session.
 * 
 * The wrapped treatment contains the static data about an offer/cell combination.
 * 
 * A personalized treatment extends this with session-specific data, like a treatment code, the effective/expiration date
 * and the personalized offer attributes
 * </pre>
 * */
public class PersonalizedTreatment implements ITreatment, com.pridaria.interact.treatment.optimization.v2.ITreatment, Serializable {

	/** Logger */
	private static InteractLogger _logger = InteractLogger.getLogger(PersonalizedTreatment.class);
	
    /**
     * Sentinel meaning "no value found yet", distinct from null, because null is a legitimate
     * value read from session data or an expression and must not fall back to the static value.
     */
    private static final Object UNASSIGNED_VALUE = new Object();

	public static final long serialVersionUID = 1L;
	/** Reference to the wrapped treatment */
	private Treatment _treatment = null;

	/** Expiration date for this treatment */
	private Date _expirationDate;
	/** Effective date for this treatment */
	private Date _effectiveDate;

	/** 
	 * The collection of personalized offer attributes (indexed by attribute ID)
	 * This map is part of the treatment code (offer attributes)
	 */
	private Map<Long, Object> _personalizedOfferAttributesMapByID = new LinkedHashMap<Long, Object>();

	/** The collection of all offer attributes that we want to track or export.
	    *  Includes all attributes that we personalize
	    *  and all other attributes that include their default values */
	private IdAndNameKeyedMap<Object> _allOfferAttributesMapByName = new IdAndNameKeyedMap<Object>();
	/** 
	 * The treatment code
	 * Contains the static treatment code (i.e. everything represented by the parent treatment object) 
	 * and a hash of the personalized offer attributes
	 */
	private String _treatmentCode = null;
	/** Learning mode, as discovered based on learning specification at different levels */
	private LearningMode _learningMode = LearningMode.Undefined;

	/** Learning model */
	private LearningModel _learningModel;

	// Runtime info
	/** Session on top of which this treatment is built */
	private InteractSession _session;
	/** Interaction point */
	private String _ipName;
	private Double _ipId;
	private Long _zoneId;
	private boolean contacted = false;
	private transient String sessionId;
	private transient IAudienceID audienceId;
	
	private transient volatile boolean personalized = false;
	
	private transient DeploymentCache _deploymentCache;

	/** Get the prefix to be used when generating treatment codes */
	private static String getPrefix()	{
		return ConfigurationSettingsHolder.getSettings().getTreatmentCodePrefix();
	}
	
	public PersonalizedTreatment(com.pridaria.interact.treatment.optimization.v2.ITreatment originalTreatment, InteractSession session, DepZone zone, DeploymentCache deploymentCache, boolean globalLearningEnabled) {
		this._session = session;
		this._deploymentCache = deploymentCache;
		if(session != null)
		{
			this.sessionId = session.getId();
			this.audienceId = session.getAudienceId();
		}
		// Make a copy of the treatment
		_treatment = ((Treatment) originalTreatment).createNewInstance();
		_treatment.setTrace( _logger.isTraceEnabled() );
		
		figureOutLearningMode(_treatment, zone, globalLearningEnabled);
	}
	
	public PersonalizedTreatment(com.pridaria.interact.treatment.optimization.v2.ITreatment originalTreatment, InteractSession session, DepIntPoint ip, DeploymentCache deploymentCache, boolean globalLearningEnabled) {
		// The zone comes from the interaction point, so learning lookup happens before the IP
		// fields below are set.
		this(originalTreatment, session, ip == null ? null : ip.getZone(), deploymentCache, globalLearningEnabled);
		
		if(ip != null )
		{
			_ipName = ip.getName();
			// Stored as a Double so the value fits the numeric attribute type check when used as
			// an offer attribute.
			_ipId = (double)ip.getId();
			_zoneId = ip.getZone().getId();
			
			// Keys are upper-cased to match how actual values are looked up.
			_treatment.setActualValueUsed("UACIInteractionPointID".toUpperCase(), _ipId);
			_treatment.setActualValueUsed("UACIInteractionPointName".toUpperCase(), _ipName);
		}
	}

	public DeploymentCache getDeploymentCache()
	{
		// Resolved lazily from the session's channel when none was passed in or after
		// deserialization, since the field is transient.
		if(_deploymentCache == null && _session != null)
			_deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(_session.getInteractiveChannelId());
			
		return _deploymentCache;
	}
	
	public String getSessionId()
	{
		// The cached ID is transient; after deserialization it is null and the session is asked
		// instead.
		return sessionId != null ? sessionId : _session == null ? null : _session.getId();
	}
	
	public IAudienceID getAudienceId()
	{
		return audienceId != null ? audienceId : _session == null ? null : _session.getAudienceId();
	}
	
	/** 
	 * <pre>
	 * Personalizes treatment.
	 * This includes:
	 * - Calculation of effective/expiration date if appropriate (e.g. based on contact timestamp or absolute date)
	 * - Personalization of offer attributes
	 * - Generation of the treatment code
	 * </pre>
	 * */
	public void personalize() throws ExprEvalException {
		// Fast path without locking once personalization is done; it relies on personalized being
		// volatile.
		if(personalized)
			return;
		
		synchronized (this) {
			// Second check inside the lock: two threads may both pass the unsynchronized check
			// above, and only the first to enter may personalize, so attributes and the code are
			// computed once.
			if(personalized)
				return;
			
			long ts0 = System.currentTimeMillis();
			
			// Calculate offer attributes and accompanying parameters
			personalizeOfferAttributes(_session, _ipName, _ipId, getDeploymentCache());
			
			long ts1 = System.currentTimeMillis();
			
			ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.PersonalizeOfferAttributes, ts1-ts0);
			
			// The code is built only after personalizeOfferAttributes has filled the personalized
			// map, so it hashes the final attribute values; reordering these steps would hash an
			// empty map and give every treatment of the same cell and offer the same code.
			_treatmentCode = generateTreatmentCode(this);
			
			ServiceAPIMonitorObject.increaseMeasurementWithStartTime(PerformanceMeasurementEntry.GenerateTreatmentCodes, ts1);
			
			// Set last, after the code is stored; personalized is volatile, so a thread that sees
			// true through the unlocked check also sees the finished maps and treatment code.
			personalized = true;
		}
	}
	
	/**
	 * Wraps the given treatment directly without copying; no session, zone or learning mode is
	 * set.
	 */
	public PersonalizedTreatment(com.pridaria.interact.treatment.optimization.v2.ITreatment originalTreatment) {
		_treatment = (Treatment) originalTreatment;
	}

	/**
	 * Get the static data that does NOT include personalized values
	 * @return
	 */
	public Treatment getStaticData()	{
		return _treatment;
	}
	
	public Long getZoneId()	{
		return _zoneId;
	}

	public void setEffectiveDate(Date effectiveDate) {
		_effectiveDate = effectiveDate;
	}

	public Date getEffectiveDate() {
		return _effectiveDate;
	}

	public void setExpirationDate(Date expirationDate) {
		_expirationDate = expirationDate;
	}

	public Date getExpirationDate() {
		return _expirationDate;
	}

	/** Get personalized offer attributes */
	public Map<Long, Object> getPersonalizedOfferAttributesMapByID() {
		return _personalizedOfferAttributesMapByID;
	}

	/** 
	 * Get all offer attributes (i.e. static values for attributes that are not personalized) 
	 **/
	public IdAndNameKeyedMap<Object> getAllOfferAttributesMap() {
		return _allOfferAttributesMapByName;
	}

	/** 
	 * Get all offer attributes (i.e. static values for attributes that are not personalized) by name
	 **/
	public Map<String, Object> getAllOfferAttributesMapByName() {
		return _allOfferAttributesMapByName.getMapByName();
	}

	/** 
	 * Get the treatment code
	 * @return
	 * The treatment code
	 * */
	@Override
	public String getTreatmentCode() {
		return _treatmentCode;
	}
	
	/** 
	 * Set the treatment code.
	 * @param trmtCode
	 * */
	public void setTreatmentCode(String trmtCode) {
		_treatmentCode = trmtCode;
	}

	/**
	 * Add an attribute in the collection of all offer attributes
	 * @param attrDef The attribute definition
	 * @param value The attribute value
	 * @param source Where the value came from (used for tracking)
	 * @param isPersonalized Flag to indicate if the value is personalized or not
	 * @throws ExprEvalException If the value does not match the attribute type
	 */

	private void addAttributeValue(DepAttributeDef attrDef, Object value, String  source, boolean isPersonalized) throws ExprEvalException {
		
		if(value != null) {
			int typeId = attrDef.getAttributeType();
			// Only String, Double and Date attribute types are checked; a value of another
			// declared type is stored unchecked. Null values skip the check and are stored as
			// null.
			if(
					(typeId == InteractDataType.String.ordinal() && !(value instanceof String)) ||
					(typeId == InteractDataType.Double.ordinal() && !(value instanceof Number)) ||
					(typeId == InteractDataType.Date.ordinal() && !(value instanceof Date))
			) {
				String message = "Invalid value <"+value+"> ("+value.getClass().getName()+") for attribute "+attrDef.getName()+" ("+attrDef.getId()+" - "+typeId+") in offer "+getOfferId();
				
				if(_logger.isInfoEnabled())
					_logger.info(message);
				
				String sourceType = value.getClass().getSimpleName();
				// Assumes the type ID is a valid ordinal of InteractDataType; an out-of-range ID
				// would throw here instead of the ExprEvalException.
				String destType = InteractDataType.values()[typeId].name();
				throw new ExprEvalException(InteractErrorCode.INCOMPATIBLE_DATA_TYPES, new String[]{ sourceType, destType });
			}
		}
		
		// Every attribute, personalized or static, goes into the by-name map; only personalized
		// ones also go into the by-ID map that feeds the treatment code.
		_allOfferAttributesMapByName.put(attrDef.getId(), attrDef.getName(), value);
		// If personalized, also add to the collection of personalized attribute values
		if (isPersonalized)
		{
			_personalizedOfferAttributesMapByID.put(attrDef.getId(), value);
		}
		
		// Log value used to trace file
		long offerId = _treatment.getOfferId();
		OfferAttributeValueTracker.OfferAttributeValueLogEntry valueEntry = OfferAttributeValueTracker.OfferAttributeValueLogEntry.create(getSessionId(), getAudienceId(), offerId, Long.valueOf(attrDef.getId()), value, source);
		OfferAttributeValueTracker.trackOfferAttributeValue(_logger, valueEntry);
	}

	/**
	 * Personalize the offer attributes.
	 * Also, calculate the effective and expiration date if needed
	 * @throws ExprEvalException 
	 */
	protected void personalizeOfferAttributes(InteractSession session, String ipName, Double ipId, DeploymentCache deploymentCache) throws ExprEvalException {
		long tsGetAttrParamValue = 0;
		int countGetAttrParamValue = 0;
		
		// If the offer has no offer attributes, get out
		List<DepOfferAttribute> personalizableAttributes = _treatment.getDepOfferAttributesAsList();
		// A null list leaves both attribute maps empty and the dates unset; the treatment code
		// then contains only the filler hashes.
		if (personalizableAttributes == null) return;

		EvalContext evalCnxt = null;

		// One timestamp is taken for the whole pass, so effective date, duration-based and
		// end-of-month expiration all derive from the same contact time.
		Date now = new Date();

		for (DepOfferAttribute personalizableAttribute : personalizableAttributes) {
			Long attributeId = personalizableAttribute.getAttributeId();
			DepAttributeDef attrDef = deploymentCache.getAttributeDefById(attributeId);
			// An attribute without a definition is skipped entirely and so takes no part in the
			// treatment code.
			if(attrDef == null)	{
				_logger.warn("Cannot find the definition of attribute " + attributeId + ". It will not be personalized");
				continue;
			}
			String attrName = attrDef.getName();

			DepAttributeEntity templateAttribute = personalizableAttribute.getTemplateAttribute();

			// If this attribute is a parameter, get its value by executing the macro.
			// Else, it is a static attribute, get its value from the persistent store
			if (templateAttribute != null && templateAttribute.isParameter()) {
				// Check if this is an effective or expiration <Flag, Date> combination
				// If this attribute is an absolute date, just use the date value from the offer attribute table
				// If this is a duration-based expiration, add the duration as specified within the offer attribute.
				// Attribute ID 1 is the effective date
				if (attrDef.getId() == 1L) {
					//Follow the flag
					if (_treatment.getEffectiveDateFlag() == OfferEffectiveDateFlag.AbsoluteDate.ordinal()) {
						Date value = personalizableAttribute.getDatetimeValue();
						setEffectiveDate(value);
						addAttributeValue(attrDef, value, "effectiveAbsoluteDate", true);
					}
					else	{
						// By default, use the contact time
						setEffectiveDate(now);
						addAttributeValue(attrDef, now, "effectiveNow", true);
					}
				}
				// Attribute ID 2 is the expiration date
				else if (attrDef.getId() == 2L) {
					//Follow the flag
					if (_treatment.getExpirationDateFlag() == OfferExpirationDateFlag.AbsoluteDate.ordinal()) {
						Date value = personalizableAttribute.getDatetimeValue();
						setExpirationDate(value);
						addAttributeValue(attrDef, value, "expireAbsoluteDate", true);
					}
					else if (_treatment.getExpirationDateFlag() == OfferExpirationDateFlag.DurationAfterContact.ordinal()) {
						// Expiration duration (attribute ID 3), a numeric value in days
						DepOfferAttribute expDur = _treatment.getOfferAttribute(3L);
						Date calculatedExpirationDate = calculateDatePlusDuration(now, (int)expDur.getNumberValue());
						setExpirationDate(calculatedExpirationDate);
						addAttributeValue(attrDef, calculatedExpirationDate, "expireDurationAfterContact", true);
					}
					else if (_treatment.getExpirationDateFlag() == OfferExpirationDateFlag.EndOfMonthAfterContact.ordinal()) {
						// Any expiration flag other than the three handled leaves the expiration
						// date unset and the attribute out of both maps.
						Date calculatedExpirationDate = calculateMonthEnd(now);
						setExpirationDate(calculatedExpirationDate);
						addAttributeValue(attrDef, calculatedExpirationDate, "expireEndOfMonthAfterContact", true);
					}
				}
				else {
					// Personalize the attribute value

					// Check if we have easily-personalizable values (ip name/id etc.)
					Object value = UNASSIGNED_VALUE;
					String valueSource = null;
					if("UACIInteractionPointName".equalsIgnoreCase(attrName)) {
						value = ipName;
						valueSource = "ipName";
					}
					else if("UACIInteractionPointID".equalsIgnoreCase(attrName)) {
						value = ipId;
						valueSource = "ipID";
					}
					else if("UACICellCode".equalsIgnoreCase(attrName)) {
						value = _treatment.getCellCode();
						valueSource = "cellCode";
					}
					else if("UACICellName".equalsIgnoreCase(attrName)) {
						value = _treatment.getCellName();
						valueSource = "cellName";
					}
					else
					{
						// Evaluate the parameterization expression if there is one.
						// If there is none or its evaluation fails, pull the value from the runtime session by the attribute's name
						boolean overriden = false;
	
						String expression = _treatment.getOfferAttributeParameterization(attrName);
	
						if (expression != null)	{
							OfferInclusionRuleParserImpl parser =
								(OfferInclusionRuleParserImpl) OfferInclusionRuleParserImpl.getInstance();

							// The evaluation context is built lazily once per pass and reused for
							// every parameterized attribute; only attributes with an expression
							// pay for it.
							if(evalCnxt == null)	{
								evalCnxt = parser.createEvalContext(
										deploymentCache.getTableMappingInfo(session.getAudienceId().getAudienceLevel()), _treatment);
								evalCnxt.setSessionData(session.getSessionData());
								evalCnxt.setAudienceIds( Arrays.asList(new IAudienceID[]{ session.getAudienceId() }) );
							}
							long tsParamStart = System.currentTimeMillis();
							try	{
								value = parser.getData(expression, session.getAudienceId(), evalCnxt);
								// Campaign dates are unwrapped to java.util.Date and comparison
								// constants turned into their names, so the type check in
								// addAttributeValue accepts them.
								if(value instanceof CampaignDate)
									value = ((CampaignDate)value).getDate();
								if(value instanceof ComparisonConstants)
									value = ((ComparisonConstants)value).name();
								
								overriden = true;
								valueSource = "expression("+expression+")";
								
								long tsParamEnd = System.currentTimeMillis();
								tsGetAttrParamValue += (tsParamEnd - tsParamStart);
								countGetAttrParamValue++;
								
							}	catch(SystemException se)	{
								_logger.warn("Error evaluate expression "+expression+" for audience ID " + session.getAudienceId().toString() + " at audience level " + session.getAudienceId().getAudienceLevel(), se);								
							}
						}
						
						// Check value in session
						if(! overriden)	{
							value = session.getSessionData(attrName);
							valueSource = "session";
							
							// A null value still counts as found when the session holds the key
							// explicitly; only a key absent from the session falls back to the
							// static offer value.
							if(value == null && ! session.hasSessionData(attrName))
							{
								// "value" will be set later in a generic way (see below)
								value = UNASSIGNED_VALUE;
								valueSource = null;
							}								
						}
					}

					// Identity comparison against the sentinel; only values found here are written
					// back into the offer attribute, the static value is left untouched.
					if(value != UNASSIGNED_VALUE)
						OfferAttributes.setDepOfferAttributeValue(personalizableAttribute, attrDef, value);
					else	{
						// If no value was found above (session data, parameterization, ip, etc.), get the static value as set in Campaign
						// NOTE: If we fall into this, it is still possible that the value is null in the static list too.
						value = OfferAttributes.getDepOfferAttributeValue(personalizableAttribute, attrDef);
						valueSource = "static";
					}
					
					addAttributeValue(attrDef, value, valueSource, true);
				}
			}
			else	{
				// Add the value of the static offer attribute (as configured in Campaign)
				Object value = OfferAttributes.getDepOfferAttributeValue(personalizableAttribute, attrDef);
				
				addAttributeValue(attrDef, value, templateAttribute == null ? "static_noTemplate" : "static_notParameterizable", false);
			}
		}
		
		// Records total expression time and the number of successful evaluations; failed
		// evaluations are counted in neither.
		ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetAttrParamValue, tsGetAttrParamValue, countGetAttrParamValue);
	}

	/**
	 * Generate the treatment code
	 * @param treatment
	 * @return
	 */
	public static String generateTreatmentCode(PersonalizedTreatment treatment) {

		StringBuilder sb = new StringBuilder();
		String DELIMITER = ".";
		String OBJECT_FILLER = "UNICA";
		String localPrefix = getPrefix();
		
		// Get the treatment code prefix and append it to the code first
		if(localPrefix != null && localPrefix.trim().length() > 0)	{
			sb.append(localPrefix);
		}
		// Cell and Offer Codes
		sb.append(Long.toHexString(treatment.getStaticData().getCellId()));
		sb.append(DELIMITER);
		sb.append(Long.toHexString(treatment.getStaticData().getOfferId()));
		sb.append(DELIMITER);
		// If there is an offer attribute list, expand it
		if (treatment.getPersonalizedOfferAttributesMapByID() != null) {
			// Copied into a list so it can be indexed from either end by hashCodeGenerator.
			ArrayList<Map.Entry<Long, Object>> list = new ArrayList<Map.Entry<Long, Object>>(treatment.getPersonalizedOfferAttributesMapByID().entrySet());
			
			// Generate hash codes for id and value pairs. 
			// This assumes that attribute IDs are unique
			sb.append(Long.toHexString(hashCodeGenerator(list, false, OBJECT_FILLER)));
			sb.append(DELIMITER);
			// Now simply reverse the order of the list and repeat
			sb.append(Long.toHexString(hashCodeGenerator(list, true, OBJECT_FILLER)));
		}
		return sb.toString();
	}

	
	/**
	 * Hashcode generator for attribute id and value pairs.
	 * @param entries The list of map entries containing the pairs of attribute IDs and values
	 * @param reverse Boolean parameter used to indicate whether we want the list iterated in direct or reverse order.
	 * @param filler An object to be used as a filler if the list is empty
	 */
	public static long hashCodeGenerator(List<Map.Entry<Long, Object>> entries, boolean reverse, Object filler) {
		if (entries == null)
			return 0;
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17,37);
		// Iteration order setup
		int index=0; // Start offset
		int next=1; // Iteration step
		int end=entries.size(); // End offset
		if (reverse) {
			// Reverse pass walks from the last entry down to index 0; end is -1 so the loop stops
			// after index 0. With 3 entries the indexes visited are 2, 1, 0.
			index=entries.size()-1;
			next=-1;
			end=-1;
			// If this is the reverse order iteration and list is empty append a filler object
			if (entries.size()==0)
				hashCodeBuilder.append(filler);		 
		}
	
		// The loop condition is != rather than <, so it works for both directions; it relies on
		// index, next and end being set consistently above.
		for (; index!=end; index=index+next) {
	         hashCodeBuilder.append (entries.get(index).getKey());
	         hashCodeBuilder.append (entries.get(index).getValue());
		}
		// If the list is empty append a filler object
		if (!reverse && entries.size()==0)
			hashCodeBuilder.append (filler);
		return hashCodeBuilder.toHashCode();
	}

	/**
	 * Return the last date of the month, keeping the time of day
	 * @param now
	 * @return
	 */
	public static Date calculateMonthEnd(Date now) {
		Calendar timestamp = Calendar.getInstance();
		timestamp.setTime(now);
		// Set to the last day of the month
		int endOfMonth = timestamp.getActualMaximum(Calendar.DAY_OF_MONTH);
		timestamp.set(Calendar.DAY_OF_MONTH, endOfMonth);
		return timestamp.getTime();
	}

	/**
	 * Add <durationInDays> days to a date
	 * @param now
	 * @return
	 */
	public static Date calculateDatePlusDuration(Date now, int durationInDays) {
		Calendar timestamp = Calendar.getInstance();
		timestamp.setTime(now);
		// Adding to DAY_OF_MONTH rolls into later months and years, e.g. 30 January plus 3 days
		// gives 2 February; negative durations move backwards.
		timestamp.add(Calendar.DAY_OF_MONTH, durationInDays);
		return timestamp.getTime();
	}

	/** @inheritDoc */
	@Override
	public Double getMarketerScore() {
		return _treatment.getMarketerScore();
	}

	public void setScore(Double score) {
		_treatment.setScore(score);
	}

	/** @inheritDoc */
	@Override
	public long getCellId() {
		return _treatment.getCellId();
	}

	/** @inheritDoc */
	@Override
	public String getCellName() {
		return _treatment.getCellName();
	}

	/** @inheritDoc */
	@Override
	public String getCellCode() {
		return _treatment.getCellCode();
	}

	/** @inheritDoc */
	@Override
	public IOffer getOffer() {
		return _treatment.getOffer();
	}

	public void setOffer(IOffer offer) {
		_treatment.setOffer(offer);
	}

	/** @inheritDoc */
	@Override
	public IScoreOverride getOverrideValues() {
		return _treatment.getOverrideValues();
	}

	public void setOverrideValues(Map<String,Object> scoreOverrideMap) {
		_treatment.setOverrideValues(scoreOverrideMap);
	}

	public void setOverrideValues(IScoreOverride overrideValues) {
		_treatment.setOverrideValues(overrideValues);
	}

	/** @inheritDoc */
	@Override
	public void setActualValueUsed(String parmName, Object value) {
		_treatment.setActualValueUsed(parmName, value);
	}

	/** @inheritDoc */
	@Override
	public void setSelectionMethod(int selectionMethod) {
		_treatment.setSelectionMethod(selectionMethod);
	}

	/**
	 * Get the learning score for this treatment
	 * @return
	 * */
	@Override
	public Double getLearningScore() 	{
		return _treatment.getLearningScore();
	}

	@Override
	public Double getPredicateScore() 	{
		return _treatment.getPredicateScore();
	}

	public void setPredicateScore(Double score)	{
		_treatment.setPredicateScore(score);
	}

	@Override
	public IPredicate getPredicate()	{
		return _treatment.getPredicate();
	}

	public Map<String, Object> getActualValuesUsed() {
		return _treatment.getActualValuesUsed();
	}

	/** @inheritDoc */
	@Override
	public OfferCode getOfferCode() {
		return _treatment.getOfferCode();
	}

	/** @inheritDoc */
	@Override
	public String getOfferName() {
		return _treatment.getOfferName();
	}

	/** @inheritDoc */
	@Override
	public String getOfferDescription() {
		return _treatment.getOfferDescription();
	}

	/** @inheritDoc */
	@Override
	public long getOfferId() {
		return _treatment.getOfferId();
	}

	/** @inheritDoc */
	@Override
	public int getScore() {
		return _treatment.getScore();
	}

	/** @inheritDoc */
	@Override
	public IOfferAttributes getOfferAttributes() {
		return _treatment.getOfferAttributes();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Personalized Treatment {");
		sb.append(" Original Treatment=");
		sb.append(_treatment);
		sb.append(" Expiration date=");
		sb.append(_expirationDate);
		sb.append(" Effective date=");
		sb.append(_effectiveDate);
		sb.append(" TreatmentCode=");
		sb.append(_treatmentCode);
		sb.append("}");
		return sb.toString();

	}
	
	/**
	 * Get the learning mode for this treatment
	 * This is set by convergence of the different levels of learning specifications
	 * @return
	 */
	@Override
	public LearningMode getLearningMode() {
		return _learningMode;
	}

	/**
	 * Get the learning model for this treatment
	 * @return
	 */
	@Override
	public ILearningModel getLearningModel() {
		return _learningModel;
	}

	/**
	 * Figure out the learning specification for this treatment
	 */
	protected void figureOutLearningMode(Treatment originalTreatment, DepZone depZone, boolean globalLearningEnabled) {
		// Learning is resolved from the most specific level outward: rule group, zone, then
		// interactive channel; the first level that gives an explicit setting wins and the rest
		// are skipped.
		boolean learningAllSet = false;
		long ts0 = System.currentTimeMillis();

		LearningMode globalLearningMode = LearningMode.LearningOff;
		
		// First check if learning is in principle enabled 
		if (globalLearningEnabled) {
			// Set global learning mode to ON
			globalLearningMode = LearningMode.LearningOn;

			//Set the learning mode
			
			if(_treatment.isTraceEnabled()) _logger.trace("Setting learning specification at the rule group level with learning mode " + originalTreatment.getRuleGroupLearningMode() + " and learning model " + originalTreatment.getRuleGroupLearningModel());
			
			// Check the rule group for learning specification
			learningAllSet = setLearning(originalTreatment.getRuleGroupLearningMode(), originalTreatment.getRuleGroupLearningModel());
			
			if (learningAllSet && _treatment.isTraceEnabled())	{
				logMyLearning("Learning specification at the rule group for:", originalTreatment.getOfferCode(), originalTreatment.getCellCode());				
			}
			long ts1 = System.currentTimeMillis();
			
			ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.FigureOutLearningAtRuleGroup, ts1 - ts0);
			
			if (!learningAllSet && depZone != null)	{
				//Set the learning mode
				if(_treatment.isTraceEnabled()) _logger.trace("Setting learning specification at the zone level with learning mode " + depZone.getLearningMode() + " and learning model " + depZone.getLearningModel());

				learningAllSet = setLearning(depZone.getLearningMode(), depZone.getLearningModel());
				if (learningAllSet && _treatment.isTraceEnabled())	{
					logMyLearning("Learning specification at the zone level for:", depZone.getName(), originalTreatment.getOfferCode(), originalTreatment.getCellCode());				
				}
			}

			// Finally check the IC level
			if (!learningAllSet) {
				// Check IC, only if learning has not already been set
				DepInteractChannel ic = depZone == null ? 
					(getDeploymentCache() == null ? null : getDeploymentCache().getIC()) :
					depZone.getInteractChannel();
				if (ic != null) {
					// Set the learning mode
					if(_treatment.isTraceEnabled()) _logger.trace("Setting learning specification at the ic level with learning mode " + ic.getLearningMode() + " and learning model " + ic.getLearningModel());

					learningAllSet = setLearning(ic.getLearningMode(), ic.getLearningModel());
					if (learningAllSet && _treatment.isTraceEnabled())	{
						logMyLearning("Learning specification at the ic level for:", ic.getName(), depZone == null ? null : depZone.getName(), originalTreatment.getOfferCode(), originalTreatment.getCellCode());				
					}
				}
				else	{
					_logger.warn("Cannot find interactive channel for treatment " + originalTreatment);
				}
			}

			long ts2 = System.currentTimeMillis();
			ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.FigureOutLearningAtZone, ts2 - ts1);

			// No level decided, so a default model named "Global" with the configured learning
			// attributes is used and mode is LearningOn.
			if (!learningAllSet) {
				// If learning has not been explicitly specified,
				// set global learning to on
				// For now, we will use the default attributes
				setLearningModel("Global", "", DeploymentCacheManager.getInstance().getLearningConfig().getLearningAttributes(), 0);
				setLearningMode(globalLearningMode);
				
				if(_treatment.isTraceEnabled()) _logger.trace("Learning specification at the global level for " + originalTreatment.getOfferCode() + " with cell " + originalTreatment.getCellCode()+": " + globalLearningMode);
			}
			else	{
				if(_treatment.isTraceEnabled()) _logger.trace("Learning specification at a lower level for " + originalTreatment.getOfferCode() + " with cell " + originalTreatment.getCellCode());
			}

			long ts3 = System.currentTimeMillis();
			ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.FigureOutLearningAtGlobal, ts3 - ts2);
		}
		else	{
			if(_treatment.isTraceEnabled()) _logger.trace("Learning specification - disabled at the global level for " + originalTreatment.getOfferCode() + " with cell " + originalTreatment.getCellCode());

			setLearningMode(LearningMode.LearningOff);
		}
	}
	
	/**
	 * Set the learning mode and model when a given level specifies them
	 * @param learningMode
	 * @param learningModel
	 * @return true if the learning specification was set. False if none specified at this level
	 */
	private boolean setLearning(Integer learningMode, DepLearningModel learningModel) {
		if (learningMode == null)
			return false;

		int mode = learningMode.intValue();
		
		// Nothing specified at this level, defer to the next level
		if (mode == (LearningMode.Inherit.ordinal()) || mode == LearningMode.Undefined.ordinal())
			return false;

		// learning is disabled at this level
		if (mode == LearningMode.LearningOff.ordinal()) {
			setLearningMode(mode);
			setLearningModel(null);
			return true;
		}

		// If learning is enabled, check if the learning model is also configured and enabled
		if (mode == LearningMode.LearningOn.ordinal()) {
			// If no model is attached or enabled, keep looking for learning specification
			if (learningModel == null || learningModel.getIsEnabled() != 1)
				return false;	
		}
		
		// Any other mode ordinal stops the search but setLearningMode(int) ignores it, so the mode
		// keeps its previous value.
		setLearningMode(mode);
		setLearningModel(mode == LearningMode.LearningOff.ordinal() ? null : learningModel);
		
		return true;
	}

	/**
	 * Set the learning model, by name, description and activated attributes
	 * @param name
	 * @param description
	 * @param attributes
	 * @param learningModelID
	 */
	protected void setLearningModel(String name, String description, Set<String> attributes, long learningModelID) {
		_learningModel = new LearningModel(name, description, attributes, learningModelID);
		
	}

	/**
	 * Set the learning model from a deployed learning model; a null model is ignored
	 * @param depLearningModel
	 */
	protected void setLearningModel(DepLearningModel depLearningModel){
		// A null model leaves any previously set model in place.
		if(depLearningModel != null)
			_learningModel = new LearningModel(depLearningModel);
	}

	/**
	 * Set the learning mode
	 * @param learningMode
	 */
	protected void setLearningMode(LearningMode learningMode) {
		this._learningMode = learningMode;
	}

	/**
	 * Set the learning mode
	 * @param learningMode
	 * The ordinal of a LearningMode; only Inherit, LearningOn and LearningOff are applied
	 */
	protected void setLearningMode(int learningMode) {
		// Ordinals other than these three leave the current mode unchanged.
		if (learningMode == LearningMode.Inherit.ordinal())
			this._learningMode = LearningMode.Inherit;
		else if (learningMode == LearningMode.LearningOn.ordinal())
			this._learningMode = LearningMode.LearningOn;
		else if (learningMode == LearningMode.LearningOff.ordinal())
			this._learningMode = LearningMode.LearningOff;
		return;
	}

	public boolean isContacted()	{
		return contacted;
	}
	
	public void contact() {
		this.contacted = true;		
	}
	
	private void logMyLearning(String desc, Object... objects) {
		StringBuilder sb = new StringBuilder();
		sb.append(desc);
		sb.append("[");
		if (objects != null) {
			for (Object o : objects) {
				sb.append(o);
				sb.append(" ");
			}
		}
		sb.append("]");
		_logger.trace(sb.toString());
	}

	/**
	 * Return the map of the parameterization strings for this treatment
	 * @return
	 */
	@Override
	public Map<String, String> getAttributeParameterizationMap(){
		return _treatment.getAttributeParameterizationMap();
	}

	public void setMaxScore(Double maxScore) {
		_treatment.setMaxScore(maxScore);
	}

	@Override
	public int getMaxScore() {
		return _treatment.getMaxScore();
	}

	public void setSuppressCount(Double count) {
		_treatment.setSuppressCount(count);		
	}

	@Override
	public int getSuppressCount() {
		return _treatment.getSuppressCount();
	}

	@Override
	public int getSuppressCountFromList() {
		// Returns the same value as getSuppressCount.
		return _treatment.getSuppressCount();
	}

	@Override
	public int getMaxScoreFromList() {
		// Returns the same value as getMaxScore.
		return _treatment.getMaxScore();
	}
}
