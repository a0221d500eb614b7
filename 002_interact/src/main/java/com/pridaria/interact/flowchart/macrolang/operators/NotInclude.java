/*
 * Evaluates the negation of the base includes test as a stack macro: it pops the second operand,
 * then the first, and pushes the negated result. When the first operand is a per-audience result,
 * the test runs on each audience's value list; when it is a plain collection, one result is
 * pushed. Any other first operand raises a wrong-argument-type error.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class NotInclude extends BaseIncludes {
	private static final long serialVersionUID = -3918089841386986257L;

	public NotInclude() {
		super("NotInclude");
	}

	@SuppressWarnings("unchecked")
	public void run(Stack<Object> stack) throws EvaluationException {
		checkStack(stack);

		// get second argument
		Object arg2 = stack.pop();

		// get first argument
		Object arg1 = stack.pop();

		// first check if argument is of type ExprResult
		if (arg1 instanceof ExprResult) {
			ExprResult arg1Value = (ExprResult) arg1;

			ExprResult finalResult = new ExprResult();

			// iterate over list of audience ids
			for (IAudienceID audienceId : arg1Value.getAudienceIds()) {
				List<Object> valuesForId = arg1Value.getResult(audienceId);

				// Each audience gets a one-element list holding its own negated result, so the
				// pushed result has exactly the audience ids of the input.
				finalResult.setResult(audienceId, Arrays.asList(new Object[] { includes(valuesForId, arg2) }));

			}

			stack.push(finalResult);
		} else if (arg1 instanceof Collection) {
			Collection<Object> arg1Value = (Collection<Object>) arg1;
			stack.push(includes(arg1Value, arg2));
		} else {
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
					new Serializable[] { 2, macroName, "Collection" });
			throw new EvaluationException(t);
		}
	}

	/**
	 * Maps the base result r to |r - 1|, so a base result of 1 (found) becomes 0 and 0 becomes 1.
	 */
	protected Double includes(Collection<Object> valueCollection, Object targetValue) throws EvaluationException {
		double result = super.includes(valueCollection, targetValue);

		// In case of NotInclude return 1-result of includes
		return Math.abs(result - 1);
	}
}
