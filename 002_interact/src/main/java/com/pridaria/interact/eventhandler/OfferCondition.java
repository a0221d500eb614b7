package com.pridaria.interact.eventhandler;

import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferAttributes;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 
 * This class is an internal class that serves to include offers into events.  The class takes an offer id, code or some parameter value of the offer
 * and the evaluate() when passed an instance of TreatmentData, it will match the objects against it's internal set of conditions.
 * 
 */
public class OfferCondition implements ICondition
{
	
	/**
	 * The key for searching offer id 
	 */
	public static final String OFFER_ID = "offer.id";
	
	/**
	 * The key for searching offer name
	 */
	public static final String OFFER_NAME = "offer.name";

	/**
	 * The key for searching offer codes
	 */
	public static final String OFFER_CODES = "offer.codes";	
	
	/**
	 * Read-only view of the caller's map, or null. A null or empty map makes evaluate() accept
	 * every input.
	 */
	private final Map<String,Object> conditions;

	/**
	 * Create an OfferCondition object.
	 * 
	 * @param conditions The conditions that this object should match.  the conditions can have one or any combination of the following keys:
	 * <ul>
	 * <li>OFFER_ID
	 * <li>OFFER_NAME
	 * <li>OFFER_CODES
	 * <li>Session data fields
	 * </ul>
	 */
	public OfferCondition(final Map<String,Object> conditions)
	{
		this.conditions = conditions == null ? null : Collections.unmodifiableMap(conditions);
	} // constructor
	
	@Override
	public int getId()
	{
		// Equal condition maps give equal ids, so two conditions with the same keys and values
		// share one id.
		return conditions == null ? 0 : conditions.hashCode();
	} // getId()

	@Override
	public boolean evaluate(final Map<String,Object> parameters)
	{
		if(conditions == null ||  conditions.size() == 0)
			return true;
		
		if(parameters == null || parameters.size() == 0)
			return false;
		
		// The treatment under test travels in the parameters under this internal key; without it
		// nothing can be matched against an offer.
		Object obj = parameters.get("Internal_TargetTreatment");
		
		if(!(obj instanceof TreatmentData)) return false;
		
		TreatmentData treatment = (TreatmentData) obj;
		IOffer offer = treatment.getOffer();		
				
		// both session attributes and offer attributes passed too
		Map<String,Object> paramMap = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);
		paramMap.putAll(parameters);

		IOfferAttributes attrs = offer.getOfferAttributes();
		Set<String> paramNames = attrs.getParameterNames();
		for (String param : paramNames) {
			paramMap.put(param, attrs.getValue(param));
		}
		
		// every condition must match its actual value
		for(Map.Entry<String,Object> ce : conditions.entrySet())
		{
			String condName = ce.getKey();
			Object expCondVal = ce.getValue();
			Object actCondVal = null;
			if(OFFER_ID.equals(condName))
			{
				actCondVal = offer.getOfferId();
				// Numbers are widened to Long so that a condition given as an Integer, such as 5,
				// can still equal an offer id read as a Long, such as 5L.
				if(expCondVal instanceof Number)
					expCondVal = expCondVal instanceof Long ? (Long) expCondVal : Long.valueOf(((Number) expCondVal).longValue());
			}
			else if(OFFER_NAME.equals(condName))
			{
				actCondVal = offer.getOfferName();
			}
			else if(OFFER_CODES.equals(condName))
			{
				actCondVal = offer.getOfferCode().getParts();
			}				
			else
			{
				// Any other key is looked up case-insensitively among session parameters and offer
				// attributes. A key absent from both yields null.
				actCondVal = paramMap.get(condName);
			}
			
			// The first condition that does not match rejects the treatment; all conditions must
			// hold.
			if(!MiscellaneousUtils.isEqual(expCondVal, actCondVal))
				return false;
				
		}
		return true;
	} // evaluate( parameters)
} // class OfferCondition
