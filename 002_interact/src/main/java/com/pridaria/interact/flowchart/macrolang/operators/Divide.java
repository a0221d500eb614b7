/*
 * Evaluates the Divide macro for two numbers and returns their quotient as a double. A zero
 * divisor or any non-number argument raises an EvaluationException that wraps the matching error
 * code.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;

public class Divide extends BaseMacro {
	private static final long serialVersionUID = 1L;

	public Divide() {
		super("Divide", 2);
	}
	
	@Override
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
		if (value1 instanceof Double && value2 instanceof Double) {
			Double double1 = (Double) value1;
			Double double2 = (Double) value2;
			
			// Checked before dividing, since double division by zero would yield infinity or NaN
			// rather than fail.
			if (double2 == 0) {
				Throwable t = new ExprEvalException(InteractErrorCode.DIVIDE_BY_ZERO);
				throw new EvaluationException(t);
			}
			double retVal = double1 / double2;
			return retVal;
		} else {
			// Names argument 2 if it is not a number, and argument 1 otherwise.
			int wrongArgNum = 1;
			if (!(value2 instanceof Double)) {
				wrongArgNum = 2;
			}
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, wrongArgNum, macroName, "Number");
			throw new EvaluationException(t);
		}
	}
}
