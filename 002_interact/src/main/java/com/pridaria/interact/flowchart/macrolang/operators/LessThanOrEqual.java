/*
 * Evaluates LessThanOrEqualTo as 1.0 when the first value compares at or below the second, and 0.0
 * otherwise.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;

public class LessThanOrEqual extends ComparisonOperator {
	private static final long serialVersionUID = 1L;

	public LessThanOrEqual() {
		super("LessThanOrEqualTo", 2);
		super.handleNullValues = true;
	}

	@Override
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
		int retVal = 0;
		
		// A null on either side returns 0.0 even when both are null, so this is not the negation
		// of GreaterThan.
		if (value1 == null || value2 == null) {
			retVal = 0;
		} else {
			int comparison = super.compare(value1, value2);
			retVal = (comparison <= 0) ? 1 : 0;
		}
		return (double)retVal;
	}
}
