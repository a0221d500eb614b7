package com.pridaria.interact.treatment;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeEntity;
import com.pridaria.Campaign.interact.deployment.model.DepLearningModel;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepRuleOfferAttributeMapping;
import com.pridaria.Campaign.interact.deployment.model.DepTargetCell;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.treatment.optimization.IPredicate;
import com.pridaria.interact.treatment.optimization.IScoreOverride;
import com.pridaria.interact.treatment.optimization.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.ILearningModel;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;
import com.pridaria.interact.util.CaseInsensitiveHashMap;
import com.pridaria.interact.util.CommonDataCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Container class for all the elements that make a Treatment: the offer, the
 * target cell, the scores and the learning settings.
 */

public class Treatment implements ITreatment, com.pridaria.interact.treatment.optimization.v2.ITreatment,
		Serializable {
	private static final long serialVersionUID = 1L;
	private static InteractLogger logger = InteractLogger.getLogger(Treatment.class);

	/**
	 * Offer information
	 */
	private IOffer _offer = null;

	/**
	 * Segment ID
	 */
	private Long _segmentId;

	private long _cellId;
	private String _cellCode;
	private String _cellName;

	/**
	 * Actual value of inputs used, e.g. the FINALSCORE passed in override by
	 * external learning engine.
	 */
	private Map<String, Object> _actualValuesUsed = new TreeMap<String, Object>();

	/**
	 * ScoreOverride values
	 */
	private IScoreOverride _overrideValues = null;

	/**
	 * Selection Method Used
	 */
	private int _selectionMethod = 3;

	/**
	 * Original Simple Scores
	 */
	private Double _score = null;

	/**
	 * Scores from Learning.
	 */
	private Double _predicateScore = null;

	/**
	 * Predicate object from Learning.
	 */
	private IPredicate _predicate;

	/**
	 * _learningMode = 0 means either not in optimization strategy or not in
	 * learning mode.
	 * _depLearningModel needs to be set only if _learningMode is not 0
	 */
	private int _learningMode = 0;
	private DepLearningModel _depLearningModel = null;

	/**
	 * A map to store, by the attribute variable name, the expression which
	 * will be used to initialize the variables as the treatment becomes active.
	 * It is possible that this map is empty (and this will be a normal use case.
	 * If a rule has all offer attributes NOT being parameterized, then this
	 * map will have no entries during creation time
	 */
	private Map<String, String> _attributeParameterizationMap = new CaseInsensitiveHashMap<String>();

	/*
	 * Attribute to store if trace is enabled.
	 */
	private boolean _isTraceEnabled = false;

	/**
	 * Maximum score
	 */
	private Double _maxScore = 0D;
	/**
	 * Suppression count
	 */
	private Double _suppressCount = 0D;

	/**
	 * Default constructor
	 */
	public Treatment() {
		// Gives the default instance an offer, so the offer-delegating setters and getters do not
		// fail on a null _offer.
		_offer = new Offer();
	}

	/**
	 * @param cell
	 * @param offer
	 */
	public Treatment(DepTargetCell cell, IOffer offer) {
		// A null cell leaves the cell id at 0 and the code and name null.
		if (cell != null) {
			_cellId = cell.getId();
			_cellCode = cell.getCellCode();
			_cellName = cell.getName();
		}
		_offer = offer;
	}

	/**
	 * constructor
	 * 
	 * @param cell
	 * @param offer
	 * @param attrDefMap
	 * @param attributeParamMapping
	 */
	@SuppressWarnings("deprecation")
	public Treatment(DepTargetCell cell, IOffer offer,
			Map<Long, DepAttributeDef> attrDefMap,
			List<DepRuleOfferAttributeMapping> attributeParamMapping) {
		this(cell, offer);
		if (attributeParamMapping != null) {
			for (DepRuleOfferAttributeMapping m : attributeParamMapping) {
				// attrDefMap must be non-null whenever attributeParamMapping is non-null, or this
				// throws NullPointerException.
				DepAttributeDef attrDef = attrDefMap.get(m.getAttributeId());
				if (attrDef == null) {
					// A missing definition is logged and skipped so the rest of the mappings are
					// still applied.
					logger.error("Cannot find the definition for offer attribute "
							+ ((m.getName() == null) ? Long.valueOf(m.getAttributeId()) : m.getName())
							+ ". This attribute will not be parameterized for offer " + offer.getOfferCode());
				}
				else {
					// Keyed by the definition name; the case-insensitive map lets
					// getOfferAttributeParameterization find it in any case.
					_attributeParameterizationMap.put(attrDef.getName(), m.getExpression());
				}
			}
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param cell
	 * @param offer
	 * @param attributeParamMapping
	 */
	public Treatment(DepTargetCell cell, IOffer offer, Map<String, Object> attributeParamMapping) {
		this(cell, offer);
		addOfferAttributeParameterizationMappings(attributeParamMapping);
	}

	public void setTrace(boolean trace) {
		_isTraceEnabled = trace;
	}

	public boolean isTraceEnabled() {
		return _isTraceEnabled;
	}

	/**
	 * @param attributeParamMapping
	 */
	public final void addOfferAttributeParameterizationMappings(Map<String, Object> attributeParamMapping) {
		// if no mappings to be added then just dont
		if (attributeParamMapping == null || attributeParamMapping.size() == 0) {
			return;
		}
		// this method is called only at the time treatment construction, so
		// its safe to use the embedded attributes collection.
		List<DepOfferAttribute> offerAttrList = this.getDepOfferAttributesAsList();
		// in rare cases this may be null... we'll not add any mappings, but
		// this is without consequences to the flow
		if (offerAttrList == null || offerAttrList.size() == 0) {
			return;
		}

		// map each parameterized offer attribute name and its id
		Map<String, Long> paramAttrIdByName = new HashMap<String, Long>();
		for (DepOfferAttribute attr : offerAttrList) {
			DepAttributeEntity templateAttr = attr.getTemplateAttribute();
			// Attributes without a template are skipped and can never be parameterized.
			if (templateAttr != null && // since unit tests will not have a
										// template attr object
					templateAttr.isParameter()) {
				// Names are interned case-insensitively on both sides so that the lookup below
				// matches a parameter name regardless of case.
				paramAttrIdByName.put(CommonDataCache.getCaseInsensitiveInternedString(templateAttr.getName()),
						attr.getAttributeId());
			}
		}

		// now walk the mapping from offer engine, and for each param name
		// lookup the corresponding attribute
		for (Map.Entry<String, Object> m : attributeParamMapping.entrySet()) {
			// if null expression (e.g. null) lets not add that to the
			// expressions map, because effectively, this will leave te
			// variables in uninitialized state.
			Object o = m.getValue();
			// since the parameter name field can be different from the
			// attribute name (case sensitivity etc) lets map by the string ID
			// that is the param name, not by the message id.
			String attrName = CommonDataCache.getCaseInsensitiveInternedString(m.getKey());
			Long attrId = paramAttrIdByName.get(attrName);
			// Skips null values so the variable is not initialized with a null expression, and
			// skips names that are not parameterized attributes of this offer.
			if (o != null && attrId != null) {
				// Non-string values are stored as their string form with surrounding whitespace
				// removed, e.g. 5 becomes "5".
				String expression = String.valueOf(o).trim();
				_attributeParameterizationMap.put(attrName, expression);
			}
		}
	}

	/**
	 * @param score
	 */
	public void setScore(Double score) {
		_score = score;
	}

	/**
	 * @return Original Marketer Score from within OfferInfo
	 */
	public int getScore() {
		// Unboxes _score, so this throws NullPointerException until setScore has been called with
		// a non-null value; fractional scores are truncated toward zero, e.g. 7.9 gives 7.
		return _score.intValue();
	}

	/**
	 * @return Original Marketer Score from within OfferInfo
	 */
	public Double getMarketerScore() {
		return _score;
	}

	/**
	 * @return Segment ID of the treatment
	 */
	public Long getSegmentId() {
		return _segmentId;
	}

	/**
	 * @param segment_id
	 *            the segment id to set
	 */
	public void setSegmentId(Long segment_id) {
		_segmentId = segment_id;
	}

	public long getCellId() {
		return _cellId;
	}

	protected void setCellId(long cellId) {
		_cellId = cellId;
	}

	public String getCellName() {
		return _cellName;
	}

	protected void setCellName(String name) {
		_cellName = name;
	}

	public String getCellCode() {
		return _cellCode;
	}

	protected void setCellCode(String cellCode) {
		_cellCode = cellCode;
	}

	/**
	 * Returns null if the offer has no attributes.
	 */
	public List<DepOfferAttribute> getDepOfferAttributesAsList() {
		// Requires the offer's attributes to be an OfferAttributes instance; a null _offer throws
		// here.
		OfferAttributes offerAttrs = (OfferAttributes) _offer.getOfferAttributes();
		if (offerAttrs != null)
			return offerAttrs.getDepOfferAttributes();
		else
			return null;
	}

	public DepOfferAttribute getOfferAttribute(long attributeId) {
		OfferAttributes offerAttrs = (OfferAttributes) _offer.getOfferAttributes();
		if (offerAttrs != null)
			return offerAttrs.getOfferAttribute(attributeId);
		else
			return null;
	}

	/**
	 * @return offerCode
	 */
	public OfferCode getOfferCode() {
		// Requires the offer code to be an OfferCode instance.
		return (OfferCode) _offer.getOfferCode();
	}

	/**
	 * @param oc
	 *            the offerCode to set
	 */
	protected void setOfferCode(OfferCode oc) {
		((Offer) _offer).setOfferCode(oc);
	}

	public long getOfferId() {
		return _offer.getOfferId();
	}

	protected void setOfferId(long offerId) {
		((Offer) _offer).setOfferId(offerId);
	}

	/**
	 * @return Offer Name
	 */
	public String getOfferName() {
		return _offer.getOfferName();
	}

	/**
	 * @param offerName
	 *            the offerName to set
	 */
	protected void setOfferName(String offerName) {
		((Offer) _offer).setOfferName(offerName);
	}

	public String getOfferDescription() {
		return _offer.getOfferDescription();
	}

	protected void setOfferDescription(String description) {
		((Offer) _offer).setOfferDescription(description);
	}

	public int getEffectiveDateFlag() {
		return ((Offer) _offer).getEffectiveDateFlag();
	}

	protected void setEffectiveDateFlag(int flag) {
		((Offer) _offer).setEffectiveDateFlag(flag);
	}

	public int getExpirationDateFlag() {
		return ((Offer) _offer).getExpirationDateFlag();
	}

	protected void setExpirationDateFlag(int flag) {
		((Offer) _offer).setExpirationDateFlag(flag);
	}

	/**
	 * @return the _overrideValues
	 */
	public IScoreOverride getOverrideValues() {
		return _overrideValues;
	}

	public void setOverrideValues(Map<String, Object> overrideValuesMap) {
		_overrideValues = new ScoreOverride(overrideValuesMap);
	}

	public void setActualValueUsed(String parmName, Object value) {
		// Stored in a TreeMap, so a null parameter name throws NullPointerException.
		_actualValuesUsed.put(parmName, value);
	}

	public Map<String, Object> getActualValuesUsed() {
		return _actualValuesUsed;
	}

	protected void setActualValuesUsed(Map<String, Object> actualValuesUsed) {
		// Merges into the existing map rather than replacing it, so earlier entries with other
		// keys remain.
		_actualValuesUsed.putAll(actualValuesUsed);
	}

	/**
	 * @param overrideValues
	 *            the score override to set
	 */
	protected void setOverrideValues(IScoreOverride overrideValues) {
		_overrideValues = overrideValues;
	}

	/**
	 * @return Offer Object
	 */
	public IOffer getOffer() {
		return _offer;
	}

	/**
	 * @param offer
	 *            the Offer Object to set
	 */
	public void setOffer(IOffer offer) {
		_offer = offer;
	}

	/**
	 * get predicateObjectForTreatment.
	 * 
	 * @return predicateObjectForTreatment.
	 */
	public IPredicate getPredicate() {
		return _predicate;
	}

	/**
	 * set predicateObjectForTreatment.
	 * 
	 * @param predicate
	 *            The predicateObjectForTreatment to set.
	 */
	public void setPredicate(IPredicate predicate) {
		_predicate = predicate;
	}

	/**
	 * method creates a new copy of Treatment based on current object
	 * 
	 * @return copy of treatment
	 */
	public Treatment createNewInstance() {
		Treatment newInstance = new Treatment();
		newInstance.setSegmentId(_segmentId);
		newInstance.setCellId(_cellId);
		newInstance.setCellCode(_cellCode);
		newInstance.setCellName(_cellName);
		newInstance.setScore(_score);
		// The override object is shared between the copy and this instance, not duplicated.
		newInstance.setOverrideValues(_overrideValues);
		// Copies the entries into the new instance's own map, so later setActualValueUsed calls on
		// either object do not affect the other; the values themselves are shared.
		newInstance.setActualValuesUsed(_actualValuesUsed);
		// Assumes _offer is an Offer; any other IOffer implementation makes this cast fail.
		newInstance.setOffer(((Offer) _offer).createNewInstance());
		newInstance.setPredicate(_predicate);
		// copy of learning specific fields
		newInstance.setRuleGroupLearningMode(_learningMode);
		newInstance.setRuleGroupLearningModel(_depLearningModel);
		// Entries are copied into the new instance's own case-insensitive map, keeping lookups
		// case-insensitive in the copy.
		newInstance.setOfferAttributeParameterizationMap(_attributeParameterizationMap);
		// set max score and suppress count
		newInstance.setMaxScore(_maxScore);
		newInstance.setSuppressCount(_suppressCount);
		return newInstance;
	}

	/**
	 * Method used to set the Selection Method
	 * 
	 * @param selectionMethod
	 */
	public void setSelectionMethod(int selectionMethod) {
		_selectionMethod = selectionMethod;
	}

	/**
	 * Method used to retrieve the Selection Method
	 * 
	 * @return
	 */
	public int getSelectionMethod() {
		return _selectionMethod;
	}

	/**
	 * Score computed by learning.
	 */

	public Double getPredicateScore() {
		return _predicateScore;
	}

	public void setPredicateScore(Double score) {
		_predicateScore = score;
	}

	/*
	 * Picks the score in this order: final score override, score override,
	 * predicate score, original marketer score.
	 */
	public Double getLearningScore() {
		Double score = null;
		// FINALSCORE wins over every other source; the cast means a non-Double value stored under
		// that key throws ClassCastException here rather than falling through to the next source.
		if ((_actualValuesUsed != null) && ((score = (Double) _actualValuesUsed.get("FINALSCORE")) != null)) {
			// score passed in override by external learning engine
			if (_isTraceEnabled) {
				logger.trace("Using overriding final score:" + score + " for treatment:" + this.toString());
			}
		} else if ((_overrideValues != null) && ((score = (Double) _overrideValues.getValue("SCORE")) != null)) {
			// score overriden
			if (_isTraceEnabled) {
				logger.trace("Using overriding score:" + score + " for treatment:" + this.toString());
			}
		} else if ((score = getPredicateScore()) != null) {
			// score computed locally by learning
			if (_isTraceEnabled) {
				logger.trace("Using predicate score:" + score + " for treatment:" + this.toString());
			}
		} else {
			// original score computed by marketers (base or context-dependent)
			score = _score;
			if (_isTraceEnabled) {
				logger.trace("Using original marketer score:" + score + " for treatment:" + this.toString());
			}
		}
		return score;

	}

	public String getTreatmentCode() {
		return null;
	}

	public IOfferAttributes getOfferAttributes() {
		return _offer.getOfferAttributes();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Treatment {");
		if (_offer != null) {
			sb.append(" Offer Name=");
			sb.append(_offer.getOfferName());

			sb.append(" Offer Code=");
			sb.append(_offer.getOfferCode());
		}

		sb.append(" CellID=");
		sb.append(_cellId);

		sb.append(" CellCode=");
		sb.append(_cellCode);

		sb.append(" CellName=");
		sb.append(_cellName);

		sb.append(" Score=");
		sb.append(_score);

		sb.append(" predicateScore=");
		sb.append(_predicateScore);

		sb.append(" Final score from learning=");
		// Unlike getLearningScore this does not guard _actualValuesUsed against null.
		sb.append((Double) _actualValuesUsed.get("FINALSCORE"));

		sb.append(" _learningMode=");
		sb.append(_learningMode);

		sb.append(" learningModel");
		sb.append(_depLearningModel);

		sb.append("}");

		return sb.toString();
	}

	@Override
	public LearningMode getLearningMode() {
		// Always Undefined; the rule group's learning setting is held separately in _learningMode.
		return LearningMode.Undefined;
	}

	@Override
	public ILearningModel getLearningModel() {
		return null;
	}

	/**
	 * Keep track of the learning mode. This is needed for the learning score picking logic 
	 *  
	 * @param learningMode
	 * @param depLearningModel
	 */
	public void rememberRuleGroupLearningSettings(Integer learningMode,DepLearningModel depLearningModel) 
	{
		// A null mode leaves both the mode and the model unchanged, so the model is never set
		// without a mode.
		if (learningMode != null) {
			_learningMode = learningMode;
			_depLearningModel = depLearningModel;
		}
	}

	public int getRuleGroupLearningMode() {
		return _learningMode;
	}

	public DepLearningModel getRuleGroupLearningModel() {
		return _depLearningModel;
	}

	public void setRuleGroupLearningMode(int ruleGroupLearningMode) {
		_learningMode = ruleGroupLearningMode;
	}

	public void setRuleGroupLearningModel(DepLearningModel depLearningModel) {
		_depLearningModel = depLearningModel;
	}

	public String getOfferAttributeParameterization(String attributeName) {
		return _attributeParameterizationMap.get(attributeName);
	}

	/**
	 * @param newMap
	 *            replaces the current attribute parameterization entries
	 */
	private void setOfferAttributeParameterizationMap(Map<String, String> newMap) {
		// Clearing first makes this a full replacement rather than a merge.
		_attributeParameterizationMap.clear();
		_attributeParameterizationMap.putAll(newMap);
	}

	public Map<String, String> getAttributeParameterizationMap() {
		return _attributeParameterizationMap;
	}
	
	/**
	 * Set maximum score
	 * @param maxScore
	 */
	public void setMaxScore(Double maxScore) {
		_maxScore = maxScore;
	}

	/**
	 * Get maximum score
	 * @return max score
	 */
	public int getMaxScore() {
		// Throws NullPointerException if setMaxScore was passed null; values are truncated, e.g.
		// 12.6 gives 12.
		return _maxScore.intValue();
	}

	/**
	 * Set suppression count
	 * @param count
	 */
	public void setSuppressCount(Double count) {
		_suppressCount = count;
	}
	
	/**
	 * Get suppression count
	 * @return suppression count
	 */
	public int getSuppressCount() {
		// Throws NullPointerException if setSuppressCount was passed null; truncated like
		// getMaxScore.
		return _suppressCount.intValue();
	}

	public int getSuppressCountFromList() {
		return _suppressCount.intValue();
	}

	public int getMaxScoreFromList() {
		return _maxScore.intValue();
	}
}
