package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.util.CampaignDateFormat;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap.DateFormat;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This macro can be used to return a date adjusted by a number of months relative
 * to the given base date. The number of months to adjust by is passed in as the
 * 1st parameter, the base date is passed in the 2nd parameter. If optional 3rd
 * parameter (date format type) is provided, it will be used; otherwise the
 * DELIM_M_D_Y date format is assumed.
 */
public class AddMonths extends BaseMacro implements GlobalConstantMacro {

	static final private long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public AddMonths() {
		super("AddMonths", -1);
	}

	/**
	 * @see com.pridaria.interact.flowchart.macrolang.BaseMacro#run(java.util.Stack)
	 */
	@Override
	public void run(Stack<Object> inStack) throws EvaluationException {

		if (null == inStack) {
			throw new EvaluationException("Stack argument null");
		}

		// number of arguments passed should be exactly two or three
		if (!(curNumberOfParameters == 2 || curNumberOfParameters == 3)) {
			Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR,
					new Serializable[] { macroName }
					);
			throw new EvaluationException(t);
		}

		Object argDateFormat = null;
		if (curNumberOfParameters == 3) {
			argDateFormat = inStack.pop();
		}
		// Arguments come off the stack in reverse order, so the optional format is popped first,
		// then the base date, then the months count.
		Object argBaseDate = inStack.pop();
		Object argMonthsToAdd = inStack.pop();

		// If any parameter is an ExprResult instance, need to iterate over all audience ids
		if (argBaseDate instanceof ExprResult ||
				argDateFormat instanceof ExprResult ||
				argMonthsToAdd instanceof ExprResult) {

			// Extract a list of audience IDs from one of the args, we assume that
			// all args share the same audience IDs
			Set <IAudienceID> audIds = null;

			// Audience IDs are taken from the first ExprResult argument found in the order base
			// date, format, months; the other arguments are read per ID from this set.
			if (argBaseDate instanceof ExprResult) {
				audIds = ((ExprResult)argBaseDate).getAudienceIds();
			} else if (argDateFormat instanceof ExprResult) {
				audIds = ((ExprResult)argDateFormat).getAudienceIds();
			} else {
				audIds = ((ExprResult)argMonthsToAdd).getAudienceIds();
			}
			ExprResult resultExpr = new ExprResult();

			// Iterate through them and add the months accordingly.
			for (IAudienceID audId : audIds) {

				// The format is resolved per audience before the base date because a string base
				// date is parsed with that audience's format.
				DateFormat format = convertDateFormatExprResult(argDateFormat, audId);
				Calendar baseDate;
				try {
					baseDate = convertBaseDateExprResult(argBaseDate, format, audId);
				} catch (ParseException e) {
					throw new EvaluationException(e);
				}
				int monthsToAdd = convertAmountExprResult(argMonthsToAdd, audId);
				// Each audience ID gets its own CampaignDate result, so a format that varies by
				// audience also changes the output format.
				CampaignDate result = evaluate(baseDate, monthsToAdd, format);
				resultExpr.addResult(audId, result);

			}
			inStack.push(resultExpr);

		} else {
			DateFormat format = convertDateFormat(argDateFormat);
			Calendar baseDate;
			try {
				baseDate = convertBaseDate(argBaseDate, format);
			} catch (ParseException e) {
				throw new EvaluationException(e);
			}
			int monthsToAdd = convertAmount(argMonthsToAdd);
			CampaignDate result = evaluate(baseDate, monthsToAdd, format);
			inStack.push(result);
		}

	}

	private static CampaignDate evaluate(
			Calendar baseDate, int monthsToAdd, DateFormat format) {
		// The clone keeps the caller's Calendar unchanged. Calendar.add clamps the day to the end
		// of the target month, e.g. Jan 31 plus 1 month gives Feb 28 or 29.
		Calendar updatedDate = (Calendar) baseDate.clone();
		updatedDate.add(Calendar.MONTH, monthsToAdd);
		CampaignDate result = convertToCampaignDate(updatedDate, format);
		return result;
	}

	/**
	 * Generate a CampaignDate with the date (up to the precision of milliseconds)
	 * extracted from the base date object with the given format.
	 * @param baseDate
	 * @param format
	 * @return a CampaignDate
	 */
	private static CampaignDate convertToCampaignDate(Calendar baseDate, DateFormat format) {
		CampaignDate result = new CampaignDate(baseDate.getTime(), format);
		return result;
	}

	/**
	 * @param argMonthsToAdd
	 * @return
	 * @throws EvaluationException
	 */
	private static int convertAmount(Object argMonthsToAdd)
			throws EvaluationException {
		if (argMonthsToAdd instanceof Double) {
			// A fractional count is truncated toward zero by intValue, so 2.9 adds 2 months and
			// -1.5 subtracts 1.
			return ((Double)argMonthsToAdd).intValue();
		} else if (argMonthsToAdd instanceof String) {
			// A non-numeric string makes parseInt throw NumberFormatException, which is not
			// wrapped in an EvaluationException.
			return Integer.parseInt((String)argMonthsToAdd);
		} else if (argMonthsToAdd == null) {
			// A null count adds no months; this is also the result when an audience has no value.
			return 0;
		} else {
			throw new EvaluationException("Invalid type for months to add - " + argMonthsToAdd.getClass());
		}
	}

	/**
	 * @param argMonthsToAdd either ExprResult or actual value of months to add
	 * @param audId audience id
	 * @return
	 * @throws EvaluationException
	 */
	private static int convertAmountExprResult(Object argMonthsToAdd,
			IAudienceID audId)
			throws EvaluationException {

		int monthsToAdd;
		Object monthsToAddObj=null;
		if (argMonthsToAdd instanceof ExprResult) {

			List <Object> monthsList = ((ExprResult)argMonthsToAdd).getResult(audId);
			// An audience with no value gets a null count and so gets 0 months. Only the first
			// value in the list is used.
			if(monthsList.size()>0){
				monthsToAddObj = monthsList.get(0);
			}

		} else {

			monthsToAddObj = argMonthsToAdd;
		}

		monthsToAdd = convertAmount(monthsToAddObj);
		return monthsToAdd;
	}

	/**
	 * @param argDateFormat - null when user doesn't explicitly specify a global constant
	 * @return
	 * @throws EvaluationException
	 */
	private static DateFormat convertDateFormat(Object argDateFormat)
			throws EvaluationException {

		DateFormat format;

		if (argDateFormat instanceof DateFormat) {

			format = (DateFormat)argDateFormat;

		} else if (argDateFormat instanceof String) {

			// A format name that is not in the map is an error rather than falling back to the
			// default.
			format = CampaignDateFormatMap.getCampaignDateFormat((String)argDateFormat);
			if (format == null) {
				throw new EvaluationException("Unrecognized date format: " + argDateFormat);
			}
		} else {

			// Default to DELIM_M_D_Y format if no argument given
			format = DateFormat.DELIM_M_D_Y;

		}
		return format;

	}

	/**
	 * @param argBaseDate either a String, Date or CampaignDate
	 * @param format
	 * @return
	 * @throws ParseException
	 */
	private static Calendar convertBaseDate(Object argBaseDate,
			DateFormat format) throws ParseException {
		// The Calendar uses the default time zone and locale of the JVM.
		Calendar result = Calendar.getInstance();
		if (argBaseDate instanceof java.util.Date) {

			result.setTime((java.util.Date)argBaseDate);

		} else if (argBaseDate instanceof CampaignDate) {

			result.setTime(((CampaignDate)argBaseDate).getDate());

		} else if (argBaseDate instanceof String) {

			CampaignDateFormat formatter = new CampaignDateFormat(format);
			java.util.Date parsedDate = formatter.parse((String)argBaseDate);
			result.setTime(parsedDate);

		} else {
			// An unsupported or null base date returns null, so evaluate then fails when it clones
			// the null Calendar.
			result = null;
		}
		return result;
	}

	/**
	 * @param argBaseDate
	 * @param format
	 * @param audId
	 * @return
	 * @throws ParseException
	 */
	private static Calendar convertBaseDateExprResult(Object argBaseDate,
			DateFormat format, IAudienceID audId) throws ParseException {

		Object baseDate = argBaseDate;
		if (argBaseDate instanceof ExprResult) {

			List<Object> baseDateList = ((ExprResult)argBaseDate).getResult(audId);
			// An audience with no base date value gets null, which then goes down the
			// unsupported-type path of convertBaseDate.
			if(baseDateList.size()>0){
				baseDate = baseDateList.get(0);
			}else{
				baseDate = null;
			}
		}

		return convertBaseDate(baseDate, format);
	}

	private static DateFormat convertDateFormatExprResult(Object argDateFormat,
			IAudienceID audId) throws EvaluationException {

		Object dateFormat = argDateFormat;
		if (argDateFormat instanceof ExprResult) {

			List<Object> dateFormatList = ((ExprResult)argDateFormat).getResult(audId);
			if(dateFormatList.size()>0){
				dateFormat = dateFormatList.get(0);
			}else{
				// An audience with no format value falls back to DELIM_M_D_Y.
				dateFormat = null;
			}
		}

		return convertDateFormat(dateFormat);
	}

	/**
	 * Returns the global constants for this macro, i.e. the valid date formats.
	 * @return map of global contants
	 */
	@Override
	public Map<String, Object> getGlobalConstants() {
		return CampaignDateFormatMap.getGlobalConstants();
	}

}
