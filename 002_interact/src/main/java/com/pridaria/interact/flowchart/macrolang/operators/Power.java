/*
 * Raises the first operand to the power of the second with Math.pow. Only Double operands are
 * accepted; null, an Integer or any other type raises a wrong-argument-type error.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;

import java.io.Serializable;

public class Power extends BaseMacro {

	private static final long serialVersionUID = 1L;

	public Power() {
		super("Power", 2);
	}

	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException
	{

		if (value1 instanceof Double && value2 instanceof Double) {
			Double double1 = (Double) value1;
			Double double2 = (Double) value2;

			double retVal = Math.pow(double1, double2);
			return retVal;
		} else {
			// Argument 1 is named only when the second operand is a Double; if both are wrong,
			// argument 2 is named.
			int wrongArgNum = 1;
			if (!(value2 instanceof Double)) {
				wrongArgNum = 2;
			}
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
					new Serializable[] { wrongArgNum, macroName, "Number" });
			throw new EvaluationException(t);
		}
	}
}
