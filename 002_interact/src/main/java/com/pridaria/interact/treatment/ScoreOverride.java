package com.pridaria.interact.treatment;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.types.EnableState;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ScoreOverride implements IScoreOverride, Serializable {
	public static final long serialVersionUID = 1L;
	private static InteractLogger _logger = InteractLogger.getLogger(ScoreOverride.class);
	/**
	 * Matched case-insensitively, so "score" or "Cellcode" are reserved too.
	 */
	private Set<String> reservedFields = new TreeSet<String>(
			String.CASE_INSENSITIVE_ORDER);
	protected Map<String, Object> _scoreOverrideMap;
	private IOfferCode offerCode = null;
	
	public ScoreOverride(Map<String, Object> scoreOverrideMap)
	{
		this(scoreOverrideMap, null);
	}
	
	public ScoreOverride(Map<String, Object> scoreOverrideMap, Collection<String> extraReservedFields)
	{
		// Only OfferCode1 to OfferCode5 are reserved here, although OfferCode reads up to
		// OFFERCODE10.
		reservedFields.add("OfferCode1");
		reservedFields.add("OfferCode2");
		reservedFields.add("OfferCode3");
		reservedFields.add("OfferCode4");
		reservedFields.add("OfferCode5");
		reservedFields.add("SCORE");
		reservedFields.add("OVERRIDETYPEID");
		reservedFields.add("PREDICATE");
		reservedFields.add("FINALSCORE");
		reservedFields.add("CELLCODE");
		reservedFields.add("ZONE");
		reservedFields.add("ENABLESTATEID");
		if(extraReservedFields != null && !extraReservedFields.isEmpty())
		{
			reservedFields.addAll(extraReservedFields);
		}
		// Takes a copy without null values, so later changes to the caller's map are not seen
		// here.
		_scoreOverrideMap = new HashMap<String, Object>();
		if (scoreOverrideMap != null) {
			for (Map.Entry<String, Object> e : scoreOverrideMap.entrySet()) {
				if (e.getValue() != null) {
					_scoreOverrideMap.put(e.getKey(), e.getValue());
				}
			}
		}
		// A record without offer code columns only logs, and getOfferCode then returns null.
		try {
			if (_scoreOverrideMap != null && !_scoreOverrideMap.isEmpty()) 
				offerCode = new OfferCode(_scoreOverrideMap);
		} catch (SystemException e) {
			_logger.error(InteractErrorCode.OFFER_CODE_NOT_FOUND_IN_OFFER_SUPPRESSION_TABLE.name(),e );
		}
	}

	@Override
	public Set<String> getParameterNames() {
		return Collections.unmodifiableSet(_scoreOverrideMap.keySet());
	}

	@Override
	public Object getValue(String parameterName) {
		return _scoreOverrideMap.get(parameterName);
	}

	@Override
	public Map<String, Object> getScoreOverrideMap() {
		return Collections.unmodifiableMap(_scoreOverrideMap);
	}

	/**
	 * Get the offer parameterization map.
	 * 
	 * @return A map containing the offer parameterization overrides and their
	 *         values. Reserved fields are matched case-insensitively.
	 */
	public Map<String, Object> getOfferParameterizationMap() {
		// The parameterization list is defined by the set of all
		// the fields except for the reserved fields. Fields
		// with null values were already dropped by the constructor.
		Map<String, Object> params = new HashMap<String, Object>();
		String paramName;
		for (Map.Entry<String, Object> e : _scoreOverrideMap.entrySet()) {
			paramName = e.getKey();
			if (!reservedFields.contains(paramName)) {
				params.put(paramName, e.getValue());
			}
		}
		return params;
	}

	/**
	 * Get the score.
	 * 
	 * @return A Double object or <code>null</code>.
	 */
	public Double getScore() {
		// Throws ClassCastException if the column holds a number type other than Double.
		return (Double) _scoreOverrideMap.get("SCORE");
	}

	/**
	 * Get the override type ID.
	 * 
	 * @return An integer representing the override type.
	 */
	public int getOverrideTypeId() {
		Double typeAsDouble = (Double) _scoreOverrideMap
				.get("OVERRIDETYPEID");
		// Fractional values are truncated, and a missing value gives 0.
		return typeAsDouble == null ? 0 : typeAsDouble.intValue();

	}

	/**
	 * Get the zone name.
	 * 
	 * @return A string or <code>null</code>.
	 */
	public String getZone() {
		return (String) _scoreOverrideMap.get("ZONE");
	}

	/**
	 * Get the offer code.
	 * 
	 * @return The offer code, or <code>null</code> if the score override
	 *         record has none.
	 */
	@Override
	public IOfferCode getOfferCode() {
		return offerCode;
	}

	/**
	 * Get the predicate or null if none.
	 * @return The predicate string or <code>null</code>
	 */
	public String getPredicate() {
		return (String)_scoreOverrideMap.get("PREDICATE");
	}
	
	/**
	 * Get the LIKELIHOODSCORE column value.
	 * 
	 * @return Double object or <code>null</code> if no value is present in the
	 *         score override record
	 */
	public Double getLikelihoodScore() {
		return (Double) _scoreOverrideMap.get("LIKELIHOODSCORE");
	}
	
	/**
	 * Get the AdjExploreScore column value.
	 * 
	 * @return Double object or <code>null</code> if no value is present in the
	 *         score override record
	 */
	public Double getAdjExploreScore() {
		return (Double) _scoreOverrideMap.get("ADJEXPLORESCORE");
	}

	/**
	 * Get the FINALSCORE column value.
	 * 
	 * @return Double object or <code>null</code> if no value is present in the
	 *         score override record
	 */
	public Double getLearningFinalScore() {
		return (Double) _scoreOverrideMap.get("FINALSCORE");
	}

	/**
	 * Get the CELLCODE column value.
	 * 
	 * @return String object or <code>null</code> if no value is present in the
	 *         score override record
	 */
	public String getCellCode() {
		return (String) _scoreOverrideMap.get("CELLCODE");
	}

	/**
	 * Get the ESTPC column value.
	 * 
	 * @return Double object or <code>null</code> if no value is present in the
	 *         score override record
	 */
	public Double getEstimatedPresentCount() {
		return (Double) _scoreOverrideMap.get("ESTPC");
	}
	
	/**
	 * Put a new key/value pair into an existing ScoreOverride.  This makes the
	 * score override mutable, so use with care.
	 * 
	 * @param name The name of the property to add
	 * @param value The value of the property to put in the set of mapped properties.  
	 */
	public void put(String name, Object value) {
		_scoreOverrideMap.put(name, value);
	}
	
	/**
	 * Gets the ENABLESTATEID value associated with this score override record.
	 * @see EnableState
	 * 
	 * @return EnableState.Disabled if there is no predicate; otherwise the
	 * 		   ENABLESTATEID value, or EnableState.UsePredicateAsBoolean if
	 * 		   that column is null.
	 */
	public int getEnableStateID() {
		Double stateAsDouble = (Double) _scoreOverrideMap
				.get("ENABLESTATEID");
		// With no predicate the stored ENABLESTATEID is ignored.
		if (getPredicate() == null) {   // Must be a simple score override
			return EnableState.Disabled.ordinal();
			
		} else {
			return (stateAsDouble == null) ? 
					EnableState.UsePredicateAsBoolean.ordinal()
					:
					stateAsDouble.intValue();
		}

	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ScoreOverride{");
		if (_scoreOverrideMap != null && !_scoreOverrideMap.isEmpty()) {
			for(Map.Entry<String, Object> entry : _scoreOverrideMap.entrySet()) {
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
				sb.append("; ");
			}
		}else {
			sb.append("<empty map>");
		}
		sb.append("}");

		return sb.toString();
	}
}
