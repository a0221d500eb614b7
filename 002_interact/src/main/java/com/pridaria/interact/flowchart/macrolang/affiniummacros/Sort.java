package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Sorts the given list of values.
 * 
 * 
 */
public class Sort extends VectorFunction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * There is only one parameter. Either a Value or a Vector.
	 */
	public Sort() {
		super("Sort");
		numberOfParameters = 1;
	}

	/**
	 * Sorts a list in place and returns it; a single Double or String value is returned unchanged.
	 */
	@Override
	protected Object evaluateValues(Object values) throws EvaluationException {
		// set the result 
		Object result;
		if (values instanceof List) {
			// Sorts the caller's list in place and returns that same object. The elements must be
			// mutually Comparable, so mixing Double and String throws ClassCastException.
			Collections.sort((List)values);
			result = values;
		} else if ((values instanceof Double) || (values instanceof String)) {
			// A single value is treated as a one-element list and returned as is.
			result = values;
		} else {
			// throw the wrong type exception
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR
					,new Serializable[] { Integer.valueOf(1), macroName, "List" });
			throw new EvaluationException(t);
		}
		
		return result;
	}
}
