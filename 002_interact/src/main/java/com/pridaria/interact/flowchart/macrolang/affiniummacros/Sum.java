/*
 * Adds numbers for the Sum macro. VectorFunction's one-argument run passes in either a plain value
 * or one list gathered from every audience id. Null list entries are skipped, and any other
 * non-Double raises a wrong-type error naming argument 1. The number of values actually added is
 * kept in a field and can be read after the call.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;

import java.io.Serializable;
import java.util.List;

public class Sum extends VectorFunction {
	private static final long serialVersionUID = 1L;
	//Holds the valid # of non-null values from the last execution of evaluateValues()
	private int numNonNullValues;
	
	public Sum(){
		super("Sum");
	}
	
	/**
	 * Lets a different macro name appear in error messages.
	 */
	public Sum(String macroName){
		super(macroName);
	}
	
	@SuppressWarnings({ "unused", "unchecked" })
	@Override
	protected Double evaluateValues(Object values) throws EvaluationException {
		double result = 0;
		// Reset on each call, so the count covers only the latest evaluation. It is instance
		// state, so it is shared by every caller of the same Sum object.
		numNonNullValues = 0;
		
        if (values instanceof List) {
            List<Object> valuesList = (List<Object>) values;
            for (Object value : valuesList) {
                // For [1.0, null, 2.5], the result is 3.5 with a count of 2. An empty list gives
                // 0.0 with a count of 0.
                if (value == null) {
                    continue;
                }

                // Count # of non-null values
                ++numNonNullValues;
                
                if (value instanceof Double) {
                    double doubleValue = (Double) value;
                    result += doubleValue;
                } else {
                    Throwable t
                    = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, 
                            new Serializable[] { 1, macroName, "Number"});
                    throw new EvaluationException(t);
                }
            }
        } else {
            if (values instanceof Double) {
            	// A single value that is not a list
            	// counts as exactly 1 non-null value.
            	numNonNullValues = 1;
            	
                result = (Double) values;
            } else {
                Throwable t
                = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, 
                        new Serializable[] { 1, macroName, "Number"});
                throw new EvaluationException(t);
            }
        }
		
		return new Double(result);
	}
	
	/*
	 * Gets the valid # of non-null values from the last execution.
	 */
	public int getNumNonNullValues() {
		// Meaningful only after evaluateValues has run; before the first call it is 0.
		return numNonNullValues;
	}
}
