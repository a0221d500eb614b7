/*
 * Implements the two-operand logical And of the macro language. Each operand is first passed
 * through BaseMacro's comparison-constant conversion. The result is 1.0 when both operands are
 * Numbers with non-zero integer parts and 0.0 in every other case. A null operand gives 0.0 rather
 * than an error. A non-numeric operand is logged and raises WRONG_ARG_TYPE_ERROR unless stack
 * traces are disabled for macros.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.LogicalBaseMacro;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;

/*
* - This class evaluates a 'And' predicate over 2 operands.
*/
public class And extends LogicalBaseMacro {
	private static InteractLogger log = InteractLogger.getLogger(And.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Default Constructor
	 */
	public And()
	{
		super("And", 2, 0);
		handleNullValues = true;
	}

	/* (non-Javadoc)
	 * @see com.pridaria.interact.flowchart.macrolang.BaseMacro#evaluateSingleValue(java.lang.Object, java.lang.Object)
	 */
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
		int comparisonResult = 0;
		value1 = BaseMacro.convertComparisonConstantToNumberIfPresent(value1);
		value2 = BaseMacro.convertComparisonConstantToNumberIfPresent(value2);
		
		if (value1 == null || value2 == null)
			return (double)comparisonResult;
		
		if ((value1 instanceof Number) && (value2 instanceof Number)) {
			Number double1 = (Number) value1;
			Number double2 = (Number) value2;

			// intValue truncates toward zero, so And(0.5, 1) gives 0.0 while And(1.5, 2) gives
			// 1.0.
			if ((double1.intValue() != 0) && (double2.intValue() != 0)) {
				comparisonResult = 1;
			}
		} else {
			// Some of the arguments are of wrong type.
			int wrongArgNum = 1;
			// Argument 2 is reported whenever value2 is not a Number, and argument 1 otherwise.
			if ( !(value2 instanceof Number)) {
				wrongArgNum = 2;
			}
			BaseMacro.logMacroError(log, macroName, value1, value2);
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum, macroName, "Number"});
			// Do not rethrow a full stack trace if configured in debug mode
			if(!BaseMacro.bDisableExceptionStackTracesInMacros)
				throw new EvaluationException(t);
		}
		
		// This line is also reached after a wrong-type operand when
		// BaseMacro.bDisableExceptionStackTracesInMacros is set. In that case the error is only
		// logged and the result stays 0.0.
		return (double)comparisonResult;
	}
}
