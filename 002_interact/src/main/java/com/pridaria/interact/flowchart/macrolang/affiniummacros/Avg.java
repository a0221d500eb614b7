package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;

import java.io.Serializable;
import java.util.List;

/**
 * Macro performs the vector function 'AVG'; the input must be a List or a
 * single Number.  This class extends the VectorFunction class.  This macro sets
 * its macroName to Avg, this is used throughout the class for exception
 * throwing purposes.
 * 
 */
public class Avg extends VectorFunction {
    /* Setup the serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Initialize the foundation to perform the vector function AVG on any list
     * of values.  If the user has bad Type data a WRONG_ARG_TYPE_ERROR will be thrown.
     */
    public Avg ( ) {
        super("Avg");
    }

    /**
     * Same as it's parent
     */
    public Avg ( final String macroName ) { super( macroName ) ; }

    /**
     * Implements the AVG vector specific function that results in the average 
     * of the non-null values in a list of data.  A single Number is returned as is.
     * <p>
     * @param values any List, or a single Double.
     * @return Double based on Input value.
     * @throws EvaluationException WRONG_ARG_TYPE_ERROR for any other type.
     */
    @Override
    protected Double evaluateValues(final Object values) throws EvaluationException {
        /* Make sure we have a default return value if things go wrong */
        double result = 0;

        /* If the argument is a Vector, add up the components. */
        if (values instanceof List) {
            final Sum sumFunction = new Sum(macroName);
            // The sum skips nulls, so the count of non-null values is read from the same Sum
            // instance after evaluating; a fresh instance would not carry that count.
            double sum = sumFunction.evaluateValues(values);
            int numValues = sumFunction.getNumNonNullValues();
            // An empty or all-null list yields 0 rather than dividing by zero. Example: [2, null,
            // 4] sums to 6 over 2 values, giving 3.
            if (numValues > 0) {
                result = sum / numValues;
            } else {
                result = 0;
            }

        } else if (values instanceof Double) { /* a single value is its own average */
            // Only a Double passes as a single value; other Number types such as Integer fall
            // through to the type error.
            result = ((Double) values);
        } else {
            /* All other types throw this error. */
            Throwable t = new ExprEvalException(
                                                InteractErrorCode.WRONG_ARG_TYPE_ERROR,
                                                new Serializable[] {1, macroName,
                                                "Number"});
            // Argument position 1 is reported because this macro takes one argument.
            throw new EvaluationException(t);
        }

        return new Double(result);
    }
    
    
}
