/*
 * Implements a case-insensitive SQL-style LIKE test. Dates on either side are first rendered as
 * date strings. The second operand is turned into a regular expression where "_" matches one
 * character and "%" matches any run, and the first operand must match it in full. The result is
 * 1.0 for a match and 0.0 otherwise, including when either operand is null.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.io.Serializable;
import java.util.Date;

public class Like extends BaseMacro {

    private static final long serialVersionUID = 3025617740282665270L;

    public Like() {
        this("Like");
    }

    public Like(String macroName) {
        super(macroName, 2);
        this.handleNullValues = true;
    }

    @Override
    protected Object evaluateSingleValue(Object o1, Object o2) throws EvaluationException {


        if (o1 instanceof java.util.Date) {
			o1 = new CampaignDate((java.util.Date) o1);
		}
		if (o1 instanceof CampaignDate) {
			o1 = ((CampaignDate) o1).toDateString();
		}
		if (o2 instanceof java.util.Date) {
			o2 = new CampaignDate((java.util.Date) o2);
		}
		if (o2 instanceof CampaignDate) {
			o2 = ((CampaignDate) o2).toDateString();
		}

        int comparisonResult = 0;

        if (o1 != null && o2 != null) {
            if (!(o1 instanceof String) || !(o2 instanceof String)) {
            	int wrongArgNum = 1;
            	if (!(o2 instanceof String)) {
            		wrongArgNum = 2;
            	}
            	Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum,macroName, "String"});
            	throw new EvaluationException(t);
            }

            String strValue1 = (String) o1;
            String strValue2 = (String) o2;

            strValue1 = strValue1.toLowerCase();
            strValue2 = strValue2.toLowerCase();

            // Backslash must be escaped first, or the backslashes added for the other characters
            // would be doubled. "_" and "%" are not listed, so they survive as wildcards.
            String[] specialChars = {"\\", ".", "?", "*", "+", "^", "$", "[", "]", "{", "}", "(", ")", "|"};
            for (String specialChar: specialChars) {
            	strValue2 = strValue2.replace(specialChar, "\\" + specialChar);
            }

            // This runs after escaping, so the "." inserted here stays a wildcard. Example: "A_c%"
            // becomes "a.c.*?", which matches "abcde" but not "ab".
            strValue2 = strValue2.replace("_", ".");
            strValue2 = strValue2.replace("%", ".*?");

            boolean isLike = strValue1.matches(strValue2);
            comparisonResult = (isLike) ? 1 : 0;
        }

        return (double) comparisonResult;
    }
}
