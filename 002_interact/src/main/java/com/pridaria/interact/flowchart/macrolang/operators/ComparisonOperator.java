/*
 * Gives the comparison macros a shared three-way compare that returns negative, zero or positive
 * like compareTo. The Object overload dispatches on the runtime types of both operands. Numbers
 * are widened to Double and strings are compared ignoring case. Any CampaignDate side is turned
 * into a Date through getFormattedDate, using the CampaignDate's own format to parse or re-wrap
 * the other side. Nulls and any pair outside the listed combinations end in an EvaluationException
 * carrying WRONG_ARG_TYPE_ERROR. The collection overload applies that single compare to each
 * element against one fixed operand.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.util.CampaignDateFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;

/*
* - This class provides comparison utilities for other comparison macros
*/

public abstract class ComparisonOperator  extends BaseMacro {
	
	private static final long serialVersionUID = 7661903729388139604L;

	public ComparisonOperator(String macroName, int numberOfParameters) {
		super(macroName, numberOfParameters);
	}
	
	/**
	 * Results follow the collection's iteration order, so results[i] belongs to the i-th element
	 * returned by the iterator. An empty collection gives an empty array. The first element that
	 * cannot be compared stops the loop with its exception.
	 */
	protected int[] compare(Collection<Object> value1, Object value2) throws EvaluationException {
		int[] results = new int[value1.size()];
		int idx = 0;
		for (Object val : value1) {
			results[idx++] = compare(val, value2);
		}
		return results;
	}
	
	protected int compare(Object value1, Object value2) throws EvaluationException {
		int comparison = 0;
		if((value1 instanceof Number) && (value2 instanceof Number)) {
			// Widening to Double lets Integer 3 compare equal to Double 3.0. Double.compareTo
			// orders NaN above every other value and -0.0 below 0.0.
			Double double1 = (value1 instanceof Double)? (Double)value1 : ((Number)value1).doubleValue();
			Double double2 = (value2 instanceof Double)? (Double)value2 : ((Number)value2).doubleValue();
			// double1 and double2 are statically Double, so this call resolves to the private
			// Double overload instead of recursing into compare(Object, Object). The String and
			// Date branches below resolve the same way.
			comparison = compare(double1, double2);
		}
		else if ((value1 instanceof String) && (value2 instanceof String)) {
			// No trimming is done here, so " abc" and "abc" differ, while "abc" and "ABC" compare
			// as 0.
			String string1 = (String)value1;
			String string2 = (String)value2;
			comparison = compare(string1, string2);
		}
		else if ((value1 instanceof Date) && (value2 instanceof Date)) {
			Date date1 = (Date)value1;
			Date date2 = (Date)value2;
			comparison = compare(date1, date2);
		}
		else if ((value1 instanceof CampaignDate) && (value2 instanceof CampaignDate)) {
			Date date1, date2;
			try {
				// Both sides are normalised through getFormattedDate, and a parse failure on
				// either side surfaces as an EvaluationException instead of a comparison result.
				date1 = ((CampaignDate)value1).getFormattedDate();
				date2 = ((CampaignDate)value2).getFormattedDate();
				comparison = compare(date1, date2);
			} catch (ParseException pe) {
				throw new EvaluationException("Invalid date format encountered", pe);
			}
		}
		else if ((value1 instanceof CampaignDate) && (value2 instanceof String)) {
			Date date1, date2;
			try {
				date1 = ((CampaignDate)value1).getFormattedDate();
			} catch (ParseException pe) {
				throw new EvaluationException("CampaignDate format invalid", pe);
			}
			try {
				// The string operand must be written in the CampaignDate's own date format. For
				// example, a string in another layout fails to parse and throws rather than
				// comparing as unequal.
				CampaignDateFormat cdf = new CampaignDateFormat(((CampaignDate)value1).getDateFormat());
				date2 = cdf.parse((String)value2);
			} catch (ParseException pe) {
				throw new EvaluationException("Date string format invalid compared to current CampaignDate's format", pe);
			}
			comparison = compare(date1, date2);
		}
		else if ((value1 instanceof String) && (value2 instanceof CampaignDate)) {
			Date date1, date2;
			try {
				CampaignDateFormat cdf = new CampaignDateFormat(((CampaignDate)value2).getDateFormat());
				date1 = cdf.parse((String)value1);
			} catch (ParseException pe) {
				throw new EvaluationException("Date string format invalid compared to current CampaignDate's format", pe);
			}
			try {
				date2 = ((CampaignDate)value2).getFormattedDate();
			} catch (ParseException pe) {
				throw new EvaluationException("CampaignDate format invalid", pe);
			}
			comparison = compare(date1, date2);
		}
		else if ((value1 instanceof CampaignDate) && (value2 instanceof Date)) {
			Date date1, date2;
			try {
				date1 = ((CampaignDate)value1).getFormattedDate();
			} catch (ParseException pe) {
				throw new EvaluationException("CampaignDate format invalid", pe);
			}
			// The plain Date is wrapped with the other operand's format and read back through
			// getFormattedDate, so both sides pass through the same formatting before they are
			// compared.
			CampaignDate cd2 = new CampaignDate((Date)value2, ((CampaignDate)value1).getDateFormat());
			try {
				date2 = cd2.getFormattedDate();
			} catch (ParseException pe) {
				throw new EvaluationException("CampaignDate format invalid", pe);
			}
			comparison = compare(date1, date2);
		}
		else if ((value1 instanceof Date) && (value2 instanceof CampaignDate)) {
			Date date1, date2;
			try {
				date2 = ((CampaignDate)value2).getFormattedDate();
			} catch (ParseException pe) {
				throw new EvaluationException("CampaignDate format invalid", pe);
			}
			// This mirrors the CampaignDate-versus-Date branch with the roles swapped, using the
			// right operand's format for the left Date.
			CampaignDate cd1 = new CampaignDate((Date)value1, ((CampaignDate)value2).getDateFormat());
			try {
				date1 = cd1.getFormattedDate();
			} catch (ParseException pe) {
				throw new EvaluationException("CampaignDate format invalid", pe);
			}
			comparison = compare(date1, date2);
		}
		else {
			// Raise exception for unhandled object types for eg. comparison involving Object types
			int wrongArgNum = 1;
			// Argument 2 is reported when value2 is not a Number, String or Date. For example, (5,
			// null) reports argument 2 and (new Object(), 5) reports argument 1.
			if (!(value2 instanceof Number) && !(value2 instanceof String) && !(value2 instanceof Date))
				wrongArgNum = 2;
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum, macroName, "Number, String, Date"});
			throw new EvaluationException(t);
		}
		
		return comparison;
	}	
	
	private int compare(Double value1, Double value2) {
		return value1.compareTo(value2);
	}
	
	private int compare(String value1, String value2) {
		return value1.compareToIgnoreCase(value2);
	}
	
	private int compare(Date value1, Date value2) {
		return value1.compareTo(value2);
	}
}
