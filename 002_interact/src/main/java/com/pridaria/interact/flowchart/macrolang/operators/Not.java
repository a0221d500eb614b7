/*
 * Implements the unary logical Not. evaluateValue unwraps the operand's shape: an ExprResult per
 * audience ID, a List element by element, or a scalar. evaluateSingleValue then maps each value to
 * 1.0 when it is a Double with a zero integer part and to 0.0 otherwise. Null maps to 0.0 on the
 * List and scalar paths but stays null inside an ExprResult. Any other non-null type, including
 * Integer, raises WRONG_ARG_TYPE_ERROR.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/*
* - This class evaluates a unary 'Not' predicate over 1 operand.
*/

public class Not extends BaseMacro {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default constructor
	 */
	public Not() {
		this("Not");
	}
	
	/**
	 * Constructor
	 * @param macroName  Name of macro string to be used for generating errors.This string
	 * may be different from 'Not' due to derived classes.
	 */	
    public Not(String macroName) {
		// Not takes a single operand.
		super(macroName, 1);
		handleNullValues = true;
	}	
    
	protected Object evaluateSingleValue(Object value) throws EvaluationException {
		int comparisonResult = 0;

		if (value != null) {
			// Only Double is accepted, not any Number, so an Integer operand throws. Because
			// intValue truncates, 0.7 counts as zero and Not(0.7) gives 1.0.
			if (value instanceof Double) {
				Double doubleValue = (Double) value;
				if (doubleValue.intValue() == 0) {
					comparisonResult = 1;
				}
			} else {
				Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {1, macroName, "Number"}); 
				throw new EvaluationException(t);
			}
		}

		// A null value falls through to here and gives 0.0.
		return (double)comparisonResult;
	}
	
	protected Object evaluateValue(Object inValue) throws EvaluationException {
		Object retVal = null;

		if (inValue instanceof ExprResult) {
			ExprResult finalResult = new ExprResult();
			ExprResult inReturnValue = (ExprResult) inValue;
			for (IAudienceID audienceId : inReturnValue.getAudienceIds()) {
				List<Object> valuesForId = inReturnValue.getResult(audienceId);
				for (Object value : valuesForId) {
					Object resultForValue = null;
					// Nulls stay null here rather than going through evaluateSingleValue, which
					// would give 0.0.
					if (value != null)
						resultForValue = evaluateSingleValue(value);
					finalResult.addResult(audienceId, resultForValue);
				}
			}
			retVal = finalResult;
		}

		else if (inValue instanceof List<?>) {
			List<Object> finalResult = new LinkedList<Object>();
			List<Object> listValues = (List<Object>) inValue;
			for (Object value : listValues) {
				Object resultForValue = evaluateSingleValue(value);
				finalResult.add(resultForValue);
			}
			retVal = finalResult;
		}

		else {
			Object finalResult = evaluateSingleValue(inValue);
			retVal = finalResult;
		}

		return retVal;
	}

}
