/*
 * Computes the integer remainder of two numbers. Both operands must be Double, each is truncated
 * to int, and the remainder is returned as a double.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;

import java.io.Serializable;

public class Mod extends BaseMacro {

	private static final long serialVersionUID = 1L;

	public Mod() {
		super("Mod", 2);
	}

	@Override
	protected Object evaluateSingleValue(Object o1, Object o2) throws EvaluationException {
		if (!(o1 instanceof Double) || !(o2 instanceof Double)) {
			int wrongArgNum = 1;
			if (!(o2 instanceof Double)) {
				wrongArgNum = 2;
			}
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum,macroName, "Number"});
			throw new EvaluationException(t);
		}

		// intValue truncates toward zero, so 7.9 Mod 2.5 is 7 % 2 = 1.0, and a divisor such as 0.5
		// truncates to 0 and is rejected below. Java's % keeps the dividend's sign, so -7 Mod 3
		// gives -1.0.
		int intValue1 = ((Double) o1).intValue();
		int intValue2 = ((Double) o2).intValue();

		if (intValue2 == 0) {
			Throwable t = new ExprEvalException(InteractErrorCode.DIVIDE_BY_ZERO, new Serializable[] {});
			throw new EvaluationException(t);
		}

		int retVal = intValue1 % intValue2;
		return (double) retVal;
	}

}
