package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Returns the number of values in the given argument.
 * 
 * 
 */
public class Size extends VectorFunction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * There is only one parameter. Either a Value or a Vector.
	 */
	public Size() {
		// The name is passed to VectorFunction and used as macroName in error messages.
		super("Size");
		numberOfParameters = 1;
	}

	/**
	 * Returns the size of a collection, or 1 for a single Double or String value.
	 */
	@Override
	protected Object evaluateValues(Object values) throws EvaluationException {
		// set the result
		Double result = Double.NaN;
		if (values instanceof Collection) {
			// An empty collection gives 0, and nulls inside the collection count toward the size.
			int size = ((Collection) values).size();
			result = (double) size;
		} else if ((values instanceof Double) || (values instanceof String)) {
			result = 1d;
		} else {
			// throw the wrong type exception
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR
					,new Serializable[] { Integer.valueOf(1), macroName, "Collection type" });
			throw new EvaluationException(t);
		}
		
		// If the result is NaN then set it to 0
		if (result.isNaN()) {
			// Every branch above sets a finite count or throws, so this check does not change the
			// result.
			result = 0d;
		}
		
		return result;
	}
}
