package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.LogicalBaseMacro;

import java.io.Serializable;

public class Or extends LogicalBaseMacro {

	private static final long serialVersionUID = 1L;

	public Or() {
		super("Or", 2, 1);
        this.handleNullValues = true;
	}

	@Override
	protected Object evaluateSingleValue(Object o1, Object o2) throws EvaluationException {

		int comparisonResult = 0;

		// Nulls are allowed and count as 0; any other non-Double is an error, reported as argument
		// 2 whenever o2 is not a Double.
		if ((o1 != null && !(o1 instanceof Double)) || (o2 != null && !(o2 instanceof Double))) {
			int wrongArgNum = 1;
			if (!(o2 instanceof Double)) {
				wrongArgNum = 2;
			}
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum,macroName, "Number"});
			throw new EvaluationException(t);
		}

		Double double1 = (o1 == null) ? 0 : (Double) o1;
		Double double2 = (o2 == null) ? 0 : (Double) o2;

		// Operands are truncated first, so 0.4 Or 0 gives 0.
		comparisonResult = (double1.intValue() == 0 && double2.intValue() == 0) ? 0 : 1;
		return (double) comparisonResult;
	}

}
