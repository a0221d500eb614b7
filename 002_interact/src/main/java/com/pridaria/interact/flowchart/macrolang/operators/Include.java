/*
 * Implements the Include operator on the Jep stack. The left operand must be an ExprResult or a
 * Collection, and BaseIncludes.includes tests whether the right operand, either a single value or
 * a collection, is present in it. An ExprResult is tested per audience ID, and each answer is
 * stored as a one-element list under that ID. A plain Collection pushes a single Double. Any other
 * left operand raises WRONG_ARG_TYPE_ERROR.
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

/*
* - This class evaluates 'Include' predicate over 2 operands.
* - LHS operand must be a Collection
*/

public class Include extends BaseIncludes {
	private static final long serialVersionUID = 3120472709713317263L;

	public Include() {
		super("Include");
	}

	public void run(Stack<Object> stack) throws EvaluationException {
	    checkStack(stack);
	    Object arg2 = stack.pop();
	    Object arg1 = stack.pop();

	    if (arg1 instanceof ExprResult) {
	    	ExprResult arg1Value = (ExprResult) arg1;
	    	ExprResult finalResult = new ExprResult();
	    	for (IAudienceID audienceId : arg1Value.getAudienceIds()) {
				List<Object> valuesForId = arg1Value.getResult(audienceId);
				// When arg2 is a collection, every one of its elements must match some value for
				// 1.0. For example, values {a, b, c} against target {a, c} give 1.0, against {a,
				// d} give 0.0, and against an empty target give 1.0.
				Double r = includes(valuesForId, arg2);
				// Exactly one Double is stored for each audience, wrapped in a single-element
				// list.
				finalResult.setResult(audienceId, Arrays.<Object>asList(r));
			}
	    	stack.push(finalResult);
	    }
	    else if (arg1 instanceof Collection<?>) {
		    @SuppressWarnings("unchecked")
		    Collection<Object> arg1Value = (Collection) arg1;
			Double r = includes(arg1Value, arg2);
		    stack.push(r);
	    } else {
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {2, macroName, "Collection"}); 
			throw new EvaluationException(t);
	    }
	}
}
