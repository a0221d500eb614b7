/*
 * Supplies the Is semantics for IsBase. Against TRUE, FALSE, NULL or UNKNOWN it returns 1.0 or
 * 0.0, and against any other value it falls back to Equal. TRUE and FALSE look at the integer part
 * of a Number, so 0.4 counts as FALSE, and non-numbers match neither.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;

/*
* - The Is operator decides membership of 'TRUE','FALSE','NULL','UNKNOWN' 
* over top element in the stack.
*/

public class Is extends IsBase {

	private static final long serialVersionUID = 1205850799369163993L;

	public Is() {
		this("Is");
	}
	
	public Is(String macroName) {
		super(macroName);
	}
	
	public Double performIsOperation(Object value, Object expectedVal) throws EvaluationException {
		Double result = 0D;
		if (expectedVal instanceof ComparisonConstants) {
			ComparisonConstants isCriterion = (ComparisonConstants)expectedVal;
			switch (isCriterion) {
			case TRUE:
				if ((value != null) && (value instanceof Number)) {
					if(((Number)value).intValue() != 0)
						result = 1D;
				}
				break;
			case FALSE:
				if ((value != null) && (value instanceof Number)) {
					if(((Number)value).intValue() == 0)
						result = 1D;
				}
				break;
			case NULL:
				// A value matches NULL when it is absent or when it is the NULL constant itself.
				if ((value == null) || (value == ComparisonConstants.NULL)) {
					result = 1D;
				}
				break;
			case UNKNOWN:
				// A present value never matches UNKNOWN; only the empty-collection overload below
				// gives 1.0 for it.
				result = 0D;
				break;
			default:
				break;
			
			}
		} else {
			
			Equal equalOp = new Equal();
			result = equalOp.evaluateSingleValue(value, expectedVal);
		}
		return result;
	}

	@Override
	protected Double performIsOperation(ComparisonConstants isCriterion) {
		Double result = 0D;
		if (isCriterion == ComparisonConstants.UNKNOWN) {
			result = 1D;
		}
		return result;
	}
}
