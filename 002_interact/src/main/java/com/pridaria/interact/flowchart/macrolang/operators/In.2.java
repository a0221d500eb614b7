package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.session.AudienceId;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * IN operator: tests each value on the left for membership in the right operand, keeping
 * per-audience structure.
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
	
	@SuppressWarnings("unchecked")
	public void run(Stack<Object> stack) throws EvaluationException {
		checkStack(stack);
		// Pop order is reversed: the right operand is on top of the stack.
		Object arg2 = (Object)stack.pop();
		Object arg1 = (Object)stack.pop();
		
		if (arg1 instanceof ExprResult) {
			ExprResult finalResult = new ExprResult();
			ExprResult arg1Value = (ExprResult) arg1;
			// Each audience's values are tested only against that same audience's values on the
			// right, when the right is also an ExprResult.
			for (AudienceId audienceId: arg1Value.getAudienceIds()) {
				List<Object> valuesForId = arg1Value.getResult(audienceId);
				for(Object value : valuesForId){
					// One result is added per value, so an audience with three values gets three
					// results, and a null value contributes a null.
					finalResult.addResult(audienceId, isValueInObject(value, arg2, audienceId));
				}
			}
			stack.push(finalResult);
		} else if (arg1 instanceof List) {
			List<Object> finalResult = new LinkedList<Object>();
			List<Object> arg1Value = (List<Object>) arg1;
			for(Object value : arg1Value){
				finalResult.add(isValueInObject(value, arg2, null));
			}
			stack.push(finalResult);
		} else {
			// A scalar left side yields a single Double, or null if it is null.
			stack.push(isValueInObject(arg1, arg2, null));
		}
	}
	
	private Double isValueInObject(Object valueToCheck, Object arg2, AudienceId audienceId) throws EvaluationException {
		
		if (valueToCheck == null) {
			// A null left value gives null (unknown), not 0.0.
			return null;
		}
		
		if (arg2 instanceof ExprResult) {
			List<Object> valuesForId;
			ExprResult arg2Value = (ExprResult) arg2;
			
			if(audienceId == null){
				// Values to check are not per audience, so collect the values of all audiences
				valuesForId = new ArrayList<Object>();
				// With no audience to match, the right values of every audience are pooled into
				// one list.
				for(AudienceId id : arg2Value.getAudienceIds()){
					valuesForId.addAll(arg2Value.getResult(id));
				}
			} else {
				valuesForId = arg2Value.getResult(audienceId);
			}
			return isValueInList(valueToCheck, valuesForId);	
		
		} else if (arg2 instanceof List) {
			List<Object> listOfValues = (List<Object>) arg2;
			return isValueInList(valueToCheck, listOfValues);
		} else {
			// A single right value is treated as a one-element list.
			List<Object> listOfValues = new LinkedList<Object>();
			listOfValues.add(arg2);
			return isValueInList(valueToCheck, listOfValues);
		}
	}

	/**
	 * Checks whether the given value present in the list of values.
	 *
	 * @param valueToCheck The value to check for in given list of values.
	 * @param listOfValues The complete list of values.
	 * @return valueToCheck IN listOfValues
	 */
	private Double isValueInList(Object valueToCheck, List<Object> listOfValues) throws EvaluationException {
		// Membership uses Equal, so matching follows its rules: case and surrounding whitespace
		// ignored for strings, dates by format.
		Equal equalOperator = new Equal(macroName);

		for(Object valueInList : listOfValues) {
			if (valueInList == null) {
				// NULL values in the list will not hit anything
				continue;
			}

			// Type mismatches between the value and a list entry throw rather than being skipped.
			Double comparisonResult = (Double) equalOperator.evaluateSingleValue(valueToCheck, valueInList);
			if (comparisonResult.intValue() == 1) {
				return comparisonResult;
			}
		}
		return 0.0;
	}
}
