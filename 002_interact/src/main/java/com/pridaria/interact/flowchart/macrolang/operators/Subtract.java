/*
 * Subtracts numbers, or subtracts days from a date. java.util.Date operands are first wrapped as
 * CampaignDate. Two Doubles yield their difference, and a date minus a number yields a new date
 * that many days earlier. Any other combination raises a wrong-type error naming argument 2 when
 * the second operand is not a Double, and argument 1 otherwise.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.io.Serializable;
import java.util.Date;

public class Subtract extends BaseMacro {

    private static final long serialVersionUID = 1L;

    public Subtract() {
        super("Subtract", 2);
    }

    @Override
    protected Object evaluateSingleValue(Object o1, Object o2) throws EvaluationException {

    	if (o1 instanceof java.util.Date) {
			o1 = new CampaignDate((java.util.Date) o1);
		}
		if (o2 instanceof java.util.Date) {
			o2 = new CampaignDate((java.util.Date) o2);
		}

    	Object result = null;

        if (o1 instanceof Double && o2 instanceof Double) {
        	Double double1 = (Double) o1;
            Double double2 = (Double) o2;

            double retVal = double1 - double2;
            result = retVal;
        } else if (o1 instanceof CampaignDate && o2 instanceof Double) {
        	CampaignDate cDate = (CampaignDate) o1;
        	Double inDays = (Double) o2;
        	result = this.subtractNumberFromDate(cDate, inDays);
        } else {
        	int wrongArgNum = 1;
        	if (!(o2 instanceof Double)) {
        		wrongArgNum = 2;
        	}
        	Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum,macroName, "Number"});
        	throw new EvaluationException(t);
        }
        return result;
    }

    private CampaignDate subtractNumberFromDate(CampaignDate campaignDate, Double numDays) {
		// The day count is truncated, so 2.7 subtracts 2 days, which is 172,800,000 ms. The long
		// literal makes the multiplication long, so large counts don't overflow int.
		long millisToSubtract = numDays.intValue() * (60*60*24*1000L);

		long millisInDate = campaignDate.getDate().getTime();
		Date newDate = new Date(millisInDate-millisToSubtract);

		// The new value keeps the source date's format.
		CampaignDate newCampaignDate = new CampaignDate(newDate, campaignDate.getDateFormat());
		return newCampaignDate;
	}
}
