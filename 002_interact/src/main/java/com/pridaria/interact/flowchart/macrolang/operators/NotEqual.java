package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;

public class NotEqual extends ComparisonOperator 
{
	private static final long serialVersionUID = 1L;

	public NotEqual() 
	{
		super("NotEqual", 2);
		// handle nulls here
		super.handleNullValues = true;
	}

	/**
	 * Returns 1 when the values differ and 0 when they match; if either value is null the result
	 * is 0, so null never counts as "not equal".
	 */
	protected Double evaluateSingleValue(Object value1, Object value2) throws EvaluationException 
	{
		boolean success = true;
		int retVal = 0;
		
		// if second value is a comparison constant like "beg" or "end", then it is not an actual
		// comparison
		if (value2 instanceof ComparisonConstants)
		{
			IsNot isNotOperator = new IsNot(macroName);
			retVal=isNotOperator.performIsOperation(value1, (ComparisonConstants)value2).intValue();
		}
		else
		{
			// first, though, see if either is null, in which case, set success = false
			if ((value1 == null) || (value2 == null))
			{
				success=false;
			}

			if (success)
			{
				int comparison = super.compare(value1, value2);
				retVal = (comparison == 0) ? 0 : 1;
			}
		}
	
		return Double.valueOf(retVal);
	}
}
