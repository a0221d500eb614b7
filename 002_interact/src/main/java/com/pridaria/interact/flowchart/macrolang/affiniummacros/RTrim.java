/*
 * Macro that strips trailing whitespace from its one argument. Date values are turned into their
 * date string first. Any other non-string value raises a wrong-argument-type error.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.io.Serializable;

public class RTrim extends BaseMacro {
	
	private static final long serialVersionUID = 1L;

	public RTrim() {
		super("RTrim", 1);
	}

	@Override
	protected Object evaluateSingleValue(Object value) throws EvaluationException {

		// A java.util.Date is wrapped in a CampaignDate so the next branch formats it like any
		// other campaign date.
		if( value instanceof java.util.Date ) {
			value = new CampaignDate((java.util.Date)value);
		}
		if( value instanceof CampaignDate ) {
			value = ((CampaignDate)value).toDateString();
		}
		if( value instanceof String ) {
			String stringValue = (String)value;
			// The pattern removes only the final run of whitespace, so " ab  " becomes " ab".
			return stringValue.replaceAll("\\s+$", "");
		}
		else {
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
					new Serializable[]{Integer.valueOf(1), macroName, "String"});
			throw new EvaluationException(t);
			
		}
	}
}
