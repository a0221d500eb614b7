/*
 * Evaluates the two-argument Add macro. Two numbers are summed, and a number added to a date on
 * either side moves the date by whole days. Plain Dates are wrapped as CampaignDate first, and
 * then the pair of argument types picks the branch. Any other pair raises a wrong-argument-type
 * error inside an EvaluationException.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.util.Date;

public class Add extends BaseMacro {
	private static final long serialVersionUID = 1L;

	public Add() {
		super("Add", 2);
	}
	
	@Override
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
		// Wrapping plain Dates here lets the type checks below treat both date forms alike.
		if (value1 instanceof Date) {
			value1 = new CampaignDate((Date) value1);
		}
		
		if (value2 instanceof Date) {
			value2 = new CampaignDate((Date) value2);
		}

		Object result = null;
		
		if (value1 instanceof Double && value2 instanceof Double) {
			Double double1 = (Double) value1;
			Double double2 = (Double) value2;
			
			double retVal = double1 + double2;
			result = retVal;
		} else if (value1 instanceof Double && value2 instanceof CampaignDate) {
			result = addNumberToDate((CampaignDate) value2, (Double) value1);
		} else if (value1 instanceof CampaignDate && value2 instanceof Double) {
			result = addNumberToDate((CampaignDate) value1, (Double) value2);
		} else {
			// Reports argument 2 when it is neither a number nor a date, and argument 1 otherwise,
			// so two dates name argument 1.
			int wrongArgNum = 1;
			if (!(value2 instanceof Double) && !(value2 instanceof CampaignDate)) {
				wrongArgNum = 2;
			}
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, wrongArgNum, macroName, "Number");
			throw new EvaluationException(t);
		}
		return result;
	}
	
	private CampaignDate addNumberToDate(CampaignDate campaignDate, Double numDays) {
		// intValue truncates toward zero, so 1.9 adds one day and -1.5 subtracts one. The L
		// literal keeps the product in long, so 30 days gives 2,592,000,000 ms, which is beyond
		// int range.
		long millisToAdd = numDays.intValue() * 86400000L;
		long millisInDate = campaignDate.getDate().getTime();
		Date newDate = new Date(millisInDate + millisToAdd);
		// The new date keeps the source date's format.
		CampaignDate newCampaignDate = new CampaignDate(newDate, campaignDate.getDateFormat());
		return newCampaignDate;
	}
}
