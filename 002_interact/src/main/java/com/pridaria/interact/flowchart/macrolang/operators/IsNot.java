/*
 * Supplies IsNot semantics for IsBase. TRUE matches a Number whose integer part is zero, and FALSE
 * matches one whose integer part is non-zero. NULL matches any present value other than the NULL
 * constant, and UNKNOWN always matches. Other criteria are handed to NotEqual.evaluateSingleValue.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;

/*
* - The IsNot operator decides non-membership of 'TRUE','FALSE','NULL','UNKNOWN' 
* over top element in the stack.
*/

public class IsNot extends IsBase {

	private static final long serialVersionUID = 9217024823968738162L;

	public IsNot() {
		this("Is Not");
	}
	
	public IsNot(String macroName) {
		super(macroName);
	}
	
	public Double performIsOperation(Object value, Object expectedVal) throws EvaluationException {
		Double result = 0D;
		if (expectedVal instanceof ComparisonConstants) {
			ComparisonConstants isCriterion = (ComparisonConstants)expectedVal;
			switch (isCriterion) {
			case TRUE:
				// A non-numeric value gives 0.0 here just as it does under Is, so "text" Is TRUE
				// and "text" Is Not TRUE are both 0.0.
				if ((value != null) && (value instanceof Number)) {
					if (((Number) value).intValue() == 0) {
						result = 1D;
					}
				}
				break;
			case FALSE:
				if ((value != null) && (value instanceof Number)) {
					if (((Number) value).intValue() != 0) {
						result = 1D;
					}
				}
				break;
			case NULL:
				// NULL is untyped. NULL will be of NULL type.
				if ((value != null) && (value != ComparisonConstants.NULL)) {
					result = 1D;
				}
				break;
			case UNKNOWN:
				// UNKNOWN gives 1.0 for every value, including null.
				result = 1D;
				break;
			default:
				break;

			}
		} else {
			NotEqual notequalOp = new NotEqual();
			result = notequalOp.evaluateSingleValue(value, expectedVal);
		}
		return result;
	}

	@Override
	protected Double performIsOperation(ComparisonConstants isCriterion) {
		return 0D;
	}
}
