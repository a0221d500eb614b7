/*
 * Base for the Is and IsNot operators. run pops a criterion and then a subject from the Jep stack
 * and leaves the actual test to the two abstract performIsOperation methods. An ExprResult subject
 * becomes a new ExprResult, one result list per audience ID. A Collection becomes a list of
 * results, and a scalar becomes one Double. getGlobalConstants exposes TRUE, FALSE, NULL and
 * UNKNOWN as named constants for use as the second operand.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/*
* - Base of the Is operators, which decide membership of 'TRUE','FALSE','NULL','UNKNOWN' 
* over top element in the stack.
*/

public abstract class IsBase extends PostfixMathCommand implements GlobalConstantMacro {

	private static final long serialVersionUID = -7638068421438447074L;
	/**
	 * This field is used only to name this macro in the wrong-type error.
	 */
	private final String macroName;

	public abstract Double performIsOperation(Object value, Object expectedVal) throws EvaluationException;
	protected abstract Double performIsOperation(ComparisonConstants isCriterion);
	
	public IsBase(String macroName) {
		this.macroName = macroName;
		super.numberOfParameters = 2;
	}

	public Map<String, Object> getGlobalConstants() {
		// A fresh map is built on every call, so changes a caller makes to it do not affect later
		// calls.
		Map<String, Object> globalConstants = new HashMap<String, Object>();
		globalConstants.put("TRUE", ComparisonConstants.TRUE);
		globalConstants.put("FALSE", ComparisonConstants.FALSE);
		globalConstants.put("NULL", ComparisonConstants.NULL);
		globalConstants.put("UNKNOWN", ComparisonConstants.UNKNOWN);
		return globalConstants;
	}
	
	public void run(Stack<Object> stack) throws EvaluationException {
	    checkStack(stack);

	    Object arg2 = stack.pop();
	    Object arg1 = stack.pop();
	    Object result;
	    
	    if (arg1 instanceof ExprResult) {
	    	ExprResult arg1Value = (ExprResult) arg1;
	    	ExprResult finalResult = new ExprResult();
	    	for (IAudienceID audienceId : arg1Value.getAudienceIds()) {
				List<Object> valuesForId = arg1Value.getResult(audienceId);
				// Each audience's list goes through performIs, so an audience with no values still
				// gets a one-element result.
				finalResult.setResult(audienceId, performIs(valuesForId, arg2));
			}
	    	stack.push(finalResult);
	    }
	    else if (arg1 instanceof Collection<?>) {
		    @SuppressWarnings("unchecked")
		    Collection<Object> arg1Value = (Collection) arg1;
			// The collection path passes arg2 through unchanged, and Is and IsNot fall back to
			// equality when it is not a constant. The scalar path below, by contrast, requires a
			// comparison constant.
			List<Object> r = performIs(arg1Value, arg2);
		    stack.push(r);
	    } else {
			// A scalar subject needs a comparison constant, so 5 Is 5 throws WRONG_ARG_TYPE_ERROR
			// here while [5] Is 5 is compared by value.
			ComparisonConstants isCriterion = getCriterion(arg2);
			result = performIsOperation(arg1, isCriterion);
			stack.push(result);
	    }
	}
	
	private ComparisonConstants getCriterion(Object arg2) throws EvaluationException{
	    ComparisonConstants isCriterion = null;
	    if (arg2 instanceof ComparisonConstants) {
	    	isCriterion = (ComparisonConstants) arg2;
	    	return isCriterion;
	    } else {
			// The expected-type text lists the four accepted constants.
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {2, macroName, "TRUE, FALSE, UNKNOWN, NULL"}); 
			throw new EvaluationException(t);
	    }
	}
	
	private List<Object> performIs(Collection<Object> values, Object arg2) throws EvaluationException{
		List<Object> resultList = new LinkedList<Object>();
		// An empty collection still yields one result, so the output list is never empty. For
		// example, [] Is UNKNOWN gives [1.0], [] Is Not UNKNOWN gives [0.0], and [] Is 5 throws.
		if(values.size() == 0){
			ComparisonConstants isCriterion = getCriterion(arg2);
    		Double result = performIsOperation(isCriterion);
    		resultList.add(result);
		} else {
			for (Object value : values) {
				Double result = performIsOperation(value, arg2);
				resultList.add(result);
		    }
		}
		return resultList;
	}
}
