/*
 * Evaluates a two-operand logical OR, returning 1.0 or 0.0 as a Double. Comparison constants are
 * first converted to numbers and null operands count as 0. A non-number operand logs the error and
 * raises a wrong-argument-type error, unless the global flag disabling macro stack traces is set,
 * in which case the method falls through and returns 0.0.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.LogicalBaseMacro;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;

public class Or extends LogicalBaseMacro 
{

	private static InteractLogger log = InteractLogger.getLogger(Or.class);
	private static final long serialVersionUID = 1L;

	public Or() 
	{
		super("Or", 2, 1);
		handleNullValues = true;
	}
	
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException
	{
		value1 = BaseMacro.convertComparisonConstantToNumberIfPresent(value1);
		value2 = BaseMacro.convertComparisonConstantToNumberIfPresent(value2);
		
		int comparisonResult = 0;
		// make sure both arguments are numbers
		if ( ((value1 != null) && !(value1 instanceof Number)) || ((value2 != null) && !(value2 instanceof Number)) )
		{
			// Argument 1 is reported when the second value is a Number, since then only the first
			// can be at fault; otherwise argument 2 is reported.
			int wrongArgNum = (value2 instanceof Number) ? 1 : 2;
			BaseMacro.logMacroError(log, macroName, value1, value2);
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
					new Serializable[] { wrongArgNum, macroName, "Number" });
			if (!BaseMacro.bDisableExceptionStackTracesInMacros) {
				throw new EvaluationException(t);
			}
		}
		else
		{
			// If either value is null, assume 0
			Number double1 = (value1 == null) ? 0d : (Number) value1;
			Number double2 = (value2 == null) ? 0d : (Number) value2;
		
			// Each operand is truncated with intValue before the zero test, so 0.5 OR 0 gives 0.0
			// while 1.5 OR 0 gives 1.0.
			comparisonResult = (((double1.intValue() == 0) && (double2.intValue() == 0))) ? 0 : 1;
		}
		
		return Double.valueOf(comparisonResult);		
	}
}
