package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;

/*
* - This class evaluates a 'Equal' predicate over 2 operands.
*/

public class Equal extends ComparisonOperator {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default constructor
	 */
	public Equal() {
		this("Equal");
	}
	
	/**
	 * Constructor
	 * @param macroName  Name of macro string to be used for generating errors.This string
	 * may be different from 'Equal' due to derived classes.
	 */
	public Equal(String macroName) {
		super(macroName, 2);
		super.handleNullValues = true;
	}
	
	protected Double evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
		int retVal = 0;
		// A comparison constant on the right (TRUE, FALSE, NULL, UNKNOWN) hands the test to Is, so
		// Equal to NULL matches a null left side.
		if (value2 instanceof ComparisonConstants) {
			Is isOperator = new Is(macroName);
			retVal = isOperator.performIsOperation(value1, (ComparisonConstants)value2).intValue();
			
		} else {
			
			// Null against anything other than a constant is never equal and gives 0.0.
			if ((value1 == null) || (value2 == null))
				return (double)retVal;
			
			// *** NOTE ***
			// We make the equal compare a lot more "forgiving" if both operands are Strings.
			// We trim both and ignore the case when comparing.
			
			if ((value1 instanceof String) && (value2 instanceof String)) {
				// Strings are trimmed first, so " Yes " equals "yes".
				int comparison = super.compare(((String)value1).trim(), ((String)value2).trim());
				retVal = (comparison == 0)? 1 : 0;
			}
			else {
				int comparison = super.compare(value1, value2);
				retVal = (comparison == 0)? 1 : 0;
			}
		}
		return (double)retVal;
	}
}
