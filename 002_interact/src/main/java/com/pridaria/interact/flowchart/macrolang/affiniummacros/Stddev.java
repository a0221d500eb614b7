/*
 * Computes the population standard deviation of the non-null numbers in a list argument. The mean
 * comes from an Avg created with this macro's name, and squared deviations are averaged over the
 * non-null count. A single Double yields 0.0, and any other argument type raises a
 * wrong-argument-type error.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;

import java.io.Serializable;
import java.util.List;

/**
 * Standard deviation of the non-null values.
 */
public class Stddev extends VectorFunction {
	
	private static final long serialVersionUID = 1L;

	public Stddev() {
		super("Stdev");
	}

	
	/**
	 * Evaluate.
	 * 
	 * @param values
	 *            a list of numbers or a single number.
	 */
	@Override
	protected Double evaluateValues(Object values) throws EvaluationException {

		double result = 0.0;
		int numNonNullValues = 0;
		if (values instanceof List<?>) {
			Avg avgFunction = new Avg(macroName);
			double average = avgFunction.evaluateValues(values);
			@SuppressWarnings("unchecked")
			List<Object> valuesList = (List<Object>)values;
			for( Object value : valuesList ) {
				if( value == null ) {
					continue;
				}
				++numNonNullValues;
				// Non-null elements are cast straight to Double.
				double doubleValue = (Double)value;
				result += Math.pow(doubleValue - average, 2.0);
			}
			// An empty or all-null list skips the division, so result stays 0.0 and the square
			// root returns 0.0.
			if( numNonNullValues > 0 ) {
				// This divides by the count, not count minus one: for 1 and 3 the mean is 2, the
				// squared deviations sum to 2, 2/2 is 1, and the root is 1.
				result /= numNonNullValues;
			}
			result = Math.pow(result, 0.5);
		}
		else if( values instanceof Double ) {
			// A single number has no spread.
			result = 0.0;
		}
		else {
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
					new Serializable[]{Integer.valueOf(1), macroName, "Number"});
			throw new EvaluationException(t);
		}

		return new Double(result);
	}
}
