/*
 * Implements the In operator as a Jep PostfixMathCommand: it pops the set to search and then the
 * value or values to look up, and pushes membership results. The shape of the left operand decides
 * the output. An ExprResult gives an ExprResult keyed by the same audience IDs, a Collection gives
 * a list with one entry per element, and a scalar gives one Double. Membership is tested with
 * Equal, so strings match after trimming and ignoring case. Each result is 1.0, 0.0, or null for a
 * null left value.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/*
 * - The In operator decides membership in the row-set . 
 */

public class In extends PostfixMathCommand {
	private static final long serialVersionUID = -8082946870328182590L;
	protected final String macroName;

	public In() {
		this("In");
	}

	public In(String macroName) {
		this.macroName = macroName;
		super.numberOfParameters = 2;
	}

	/**
	 * Evaluates the expression stating if the value is in object. If it's not in object answer is false.
	 * 
	 */
	public void run(Stack<Object> stack) throws EvaluationException {
	    checkStack(stack);
	    
	    // The right operand is on top of the stack, so it is popped before the left one.
	    Object arg2 = stack.pop();
	    Object arg1 = stack.pop();
	    
	    if (arg1 instanceof ExprResult) {
			ExprResult finalResult = new ExprResult();
			ExprResult arg1Value = (ExprResult) arg1;
			// When the right side is also an ExprResult, each audience's values are searched only
			// among the right operand's values for the same audience ID.
			for (IAudienceID audienceId : arg1Value.getAudienceIds()) {
				List<Object> valuesForId = arg1Value.getResult(audienceId);
				for (Object value : valuesForId) {
					finalResult.addResult(audienceId, isValueInObject(value, arg2, audienceId));
				}
			}
			stack.push(finalResult);
		} else if (arg1 instanceof Collection) {
			List<Object> finalResult = new LinkedList<Object>();
			Collection<Object> arg1Value = (Collection<Object>) arg1;
			for (Object value : arg1Value) {
				// A null audience ID makes an ExprResult on the right pool the values of all its
				// audiences.
				finalResult.add(isValueInObject(value, arg2, null));
			}
			stack.push(finalResult);
		} else {
			stack.push(isValueInObject(arg1, arg2, null));
		}
	}

	@SuppressWarnings("unchecked")
	private Double isValueInObject(Object valueToCheck, Object arg2, IAudienceID audienceId) throws EvaluationException {
		if (valueToCheck == null) {
			// A null value yields null rather than 0.0, and the right operand is not examined at
			// all.
			return null;
		}
		if (arg2 instanceof ExprResult) {
			ExprResult arg2Value = (ExprResult) arg2;
			Collection<Object> valuesForId;
			if(audienceId==null){
				valuesForId = new ArrayList<Object>();
				for (IAudienceID id : arg2Value.getAudienceIds()) {
						valuesForId.addAll(arg2Value.getResult(id));
				}
				
			}else {
				valuesForId = arg2Value.getResult(audienceId);
			}
			return isValueInList(valueToCheck, valuesForId);
		} else if (arg2 instanceof Collection) {
			Collection<Object> listOfValues = (Collection) arg2;
			return isValueInList(valueToCheck, listOfValues);
		} else {
			Collection<Object> listOfValues = new LinkedList<Object>();
			listOfValues.add(arg2);
			return isValueInList(valueToCheck, listOfValues);
		}
	}

	private Double isValueInList(Object valueToCheck, Collection<Object> listOfValues) throws EvaluationException {
		// A new Equal carrying this macro's name is built on every call.
		Equal equalOperator = new Equal(macroName);
		for (Object valueInList : listOfValues) {
			// Null entries never match. For example, 5 In {null, 5} gives 1.0 and 5 In {null}
			// gives 0.0.
			if(valueInList==null)
				continue;
			// The first match returns 1.0 at once. Incomparable types, such as a Number against a
			// String, throw from Equal instead of counting as a non-match.
			Double comparisonResult = equalOperator.evaluateSingleValue(valueToCheck, valueInList);
			if (comparisonResult.intValue()==1){
				return comparisonResult;
			}

		}

		return 0.0;
	}

}
