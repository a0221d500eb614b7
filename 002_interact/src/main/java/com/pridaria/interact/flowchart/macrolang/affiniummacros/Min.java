/*
 * Returns the smallest Double among the macro's values. The argument is either a List, scanned one
 * element at a time, or a single Double. A NaN sentinel marks that no value has been found yet.
 * Null elements are skipped, and any element that is not a Double raises an EvaluationException
 * wrapping a WRONG_ARG_TYPE_ERROR.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;

import java.io.Serializable;
import java.util.List;

/**
 * The Min macro finds the numerically lowest value of its values.
 * Null values are skipped; if there is no value, 0 is returned.
 */
public class Min extends VectorFunction {


    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     *
     */
    public Min() {
        super( "Min" ) ;
    }


    // *************************************************************************
    // **** Overridden Methods                                              ****
    // ************************************************************************* 
    
    @Override
    protected Object evaluateValues( Object values ) throws EvaluationException {
        // NaN until a value is found
        Double result = Double.NaN;

        if (values instanceof List) {
	        List<Object> valuesList = (List<Object>) values;
	        for ( Object value : valuesList ) {
	            if ( value == null ) {
	                continue; // Skip nulls
	            }
	            // Only Double passes this check, so an Integer or Long element is rejected even
	            // though it is numeric.
	            if ( !(value instanceof Double)) {
	                Throwable t = 
	                new ExprEvalException( InteractErrorCode.WRONG_ARG_TYPE_ERROR,
	                                           new Serializable[]{ 1, macroName, "Number" } );
	                throw new EvaluationException( t );
	            }
	            double doubleValue = ((Double)value).doubleValue();
	            // The isNaN test takes the first non-null value, and after that only a strictly
	            // smaller one replaces it; for [4.0, null, 2.0, 9.0] the result goes NaN, 4.0, 2.0
	            // and stays 2.0.
	            if ( result.isNaN() || result > doubleValue ) {
	                result = (Double)value;
	            }
	        }
        }
        else {
        	if ( !(values instanceof Double)) {
                Throwable t = 
                new ExprEvalException( InteractErrorCode.WRONG_ARG_TYPE_ERROR,
                                           new Serializable[]{ 1, macroName, "Number" } );
                throw new EvaluationException( t );
            }
        	result = (Double)values ;
        }
        // A result still NaN here means the list was empty or all null; for example an empty list
        // returns 0.0 instead of NaN.
        if (result.isNaN())
        	result = 0.0;
        return result;
      
    } // evaluateValues()


}
