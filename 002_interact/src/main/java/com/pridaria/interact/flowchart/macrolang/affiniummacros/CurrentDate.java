package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap.DateFormat;

import java.io.Serializable;
import java.util.Map;

/**
 * This macro can be used to return the current date. The optional parameter
 * can be used to specify the date format in which the date should be returned.
 * A macro without any arguments returns today's date in a date object.
 */
public class CurrentDate extends BaseMacro implements GlobalConstantMacro {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public CurrentDate() {
		super("CurrentDate", -1);
	}
	
    @Override
	protected Object evaluateSingleValue() throws EvaluationException {
    	// With no argument, the date is returned in the DELIM_M_D_Y format.
    	return evaluate(DateFormat.DELIM_M_D_Y);
    }

	@Override
	protected Object evaluateSingleValue(Object value)
			throws EvaluationException {
		// The only accepted argument is a format name string; any other type gets the
		// wrong-argument-type error for argument 1.
		if (value instanceof String) {
	    	DateFormat outputDateFormat = CampaignDateFormatMap.getCampaignDateFormat((String)value);
	    	if (outputDateFormat == null) {
	    		throw new EvaluationException( new ExprEvalException(InteractErrorCode.INVALID_DATE_FORMAT,
	    				new Serializable[] { (String)value }) );
	    	}
			return evaluate(outputDateFormat);
		} else {
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
					new Serializable[] { Integer.valueOf(1), macroName, "String" }
					);
			throw new EvaluationException(t);
		}
	}

	protected CampaignDate evaluate(DateFormat dateFormat) throws EvaluationException {
		// The date is taken when each call runs, so repeated evaluations can give different dates.
		java.util.Date currentDate = new java.util.Date();
		CampaignDate campaignDate = new CampaignDate(currentDate, dateFormat);
		return campaignDate;
	}

	@Override
	public Map<String, Object> getGlobalConstants() {
		return CampaignDateFormatMap.getGlobalConstants();
	}
}
