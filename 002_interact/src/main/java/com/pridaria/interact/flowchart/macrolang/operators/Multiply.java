/*
 * Multiplies two numbers and returns their product as a double; an operand that is not a Double
 * raises a wrong-type error.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;

import java.io.Serializable;

public class Multiply extends BaseMacro {

	private static final long serialVersionUID = 1L;

	public Multiply() {
		super("Multiply", 2);
	}

	@Override
	protected Object evaluateSingleValue(Object o1, Object o2) throws EvaluationException {
		if (!(o1 instanceof Double) || !(o2 instanceof Double)) {
			// The reported position is 2 whenever the second operand is wrong, even if the first
			// is wrong too; otherwise it is 1.
			int wrongArgNum = 1;
			if (!(o2 instanceof Double)) {
				wrongArgNum = 2;
			}
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum,macroName, "Number"});
			throw new EvaluationException(t);
		}

		Double double1 = (Double) o1;
		Double double2 = (Double) o2;

		double retVal = double1 * double2;
		return retVal;

	}

}
