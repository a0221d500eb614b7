package com.pridaria.interact.eventhandler;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;

import java.util.Iterator;
import java.util.Map;

/**
 * This class is an implementation of the ICondition class.  The evaluation of this condition shall be true only when all the parameters match.
 * 
 */
public class SimpleCondition implements ICondition
{
	/**
	 * The caller's map is stored as given, so changes the caller makes later also change what this
	 * condition matches.
	 */
	private Map<String,Object> conditions;
	
	/**
	 * Create a SimpleCondition object
	 * 
	 * @param conditions the key value pair of conditions this object should match
	 */
	public SimpleCondition(final Map<String,Object> conditions)
	{
		this.conditions = conditions;
	} // constructor()
	
	/**
	 * @see ICondition#getId()
	 */
	@Override
	public int getId()
	{
		return conditions == null ? 0 : conditions.hashCode();
	} // getId()
	
	public boolean evaluate(final NameValuePair[] parameters) throws SystemException
	{
		return evaluate(NVPUtil.convertNVPToMap(parameters));
	} // evaluate(NameValuePair[])
	
	@Override
	public boolean evaluate(final Map<String,Object> parameters)
	{
		boolean conditionEmpty = conditions == null || conditions.size() == 0;
		
		if(conditionEmpty) return true;
		
		boolean parameterEmpty = parameters == null || parameters.size() == 0;
		
		// Non-empty conditions can never match when no parameters are present.
		if(!conditionEmpty && parameterEmpty) return false;
		
		boolean match = true;
		for(Iterator<Map.Entry<String,Object>> entryIter = conditions.entrySet().iterator(); entryIter.hasNext();)
		{
			Map.Entry<String,Object> e = entryIter.next();
			String paramName = e.getKey();
			Object expectedValue = e.getValue();
			
			Object actualValue = parameters.get(paramName);
			if(actualValue == null)
			{
				// An expected null matches only a key that is present with a null value, not a key
				// that is missing.
				if(expectedValue == null && parameters.containsKey(paramName)) continue;
				match = false;
			} // if
			else if(actualValue.equals(expectedValue)) continue;
			else match = false;
			// Stops at the first mismatch; match is already false when this line is reached.
			break; // if we got here there was no match
		} // for
		
		return match;
	} // evaluate(Map<String,Object>)
} // class SimpleCondition
