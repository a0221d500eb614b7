/*
 * Upper-cases the argument of the Upper macro. BaseMacro is given the name and a count of 1, and
 * evaluateSingleValue converts each value. Dates are turned into date text first, so they come
 * back upper-cased, and any other non-string raises a wrong-type error naming argument 1.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.io.Serializable;
import java.util.Date;

public class Upper extends BaseMacro {
	private static final long serialVersionUID = 1L;

	public Upper() {
		super("Upper", 1);
	}

	@Override
	protected Object evaluateSingleValue(Object value)
			throws EvaluationException {
        if (value instanceof Date) {
        	value = new CampaignDate((Date) value);
        }

        if (value instanceof CampaignDate) {
            value = ((CampaignDate) value).toDateString();
        }
        
        if (value instanceof String) {
        	String stringValue = (String) value;
        	// toUpperCase without a Locale uses the JVM default locale, so the result can differ
        	// between locales for some letters.
        	return stringValue.toUpperCase();
        } else {
            Throwable t
            = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR , 
                    new Serializable[] { 1, macroName, "String" });
            throw new EvaluationException(t);	
        }
	}
}
