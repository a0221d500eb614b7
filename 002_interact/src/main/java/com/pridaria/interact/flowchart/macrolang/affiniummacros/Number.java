package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.util.CampaignDateFormat;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a given string to a number
 * 
 * 
 */
public class Number extends PostfixMathCommand
{

    private static final long serialVersionUID = 1L;
    private String macroName = "Number";
    private static java.util.Date year1920Date = null;
    private static java.util.Date year1900Date = null;
    /**
     * Three groups: a word, then two digit runs, each separated by at least one non-alphanumeric
     * run. "Jan 05, 2020" gives "Jan", "05", "2020". Because the patterns are used with matches(),
     * the whole value must fit.
     */
    private static final String PATTERN_STR_STR_NUM_NUM = "([a-zA-Z]+)[^a-zA-Z0-9]+(\\d+)[^0-9]+(\\d+)";
    /**
     * Used for both MONDD (45) and MON YYYY (47), so the digit group is read as a day in one case
     * and a year in the other.
     */
    private static final String PATTERN_STR_STR_NUM = "([a-zA-Z]+)[^a-zA-Z0-9]+(\\d+)";
    /**
     * Used for both DD MM YYYY (44) and YYYY MM DD (49). Group order decides the meaning, and the
     * pattern cannot tell the two apart.
     */
    private static final String PATTERN_STR_NUM_NUM_NUM = "(\\d+)[^0-9]+(\\d+)[^0-9]+(\\d+)";
    /**
     * Used for both DDMON (43) and YYYY MON (48). The leading digits are a day in one case and a
     * year in the other.
     */
    private static final String PATTERN_STR_NUM_STR = "(\\d+)[^a-zA-Z0-9]+([a-zA-Z]+)";
    private static final Pattern PATTERN_STR_NUM_NUM = Pattern.compile(PATTERN_STR_STR_NUM_NUM);
    private static final Pattern PATTERN_STR_NUM = Pattern.compile(PATTERN_STR_STR_NUM);
    private static final Pattern PATTERN_NUM_NUM_NUM = Pattern.compile(PATTERN_STR_NUM_NUM_NUM);
    private static final Pattern PATTERN_NUM_STR = Pattern.compile(PATTERN_STR_NUM_STR);
    /**
     * 86,400,000 still fits in an int, but the day differences are computed in long, so the
     * division stays in long arithmetic.
     */
    private static final int NUM_MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
    private static final int NUM_SECS_PER_HOUR = 3600;
    private static final int NUM_MINS_PER_HOUR = 60;
    private static final int NUM_SECS_PER_MINUTE = 60;
        /**
         * The parse results become the two-digit-year window starts used by getSimpleDateFormat.
         * If parsing failed these stay null, and every later format lookup would throw.
         */
        static
        {

            // start dates used to interpret two digit years
            SimpleDateFormat y2kformat = new SimpleDateFormat("MM/dd/yyyy");
            try
            {
                year1920Date = y2kformat.parse("01/01/1920");
                year1900Date = y2kformat.parse("01/01/1900");
            }
            catch (ParseException e)
            {
            }
        }

    /**
     * Default Constructor
     * 
     */
    public Number()
    {
        // -1 lets the parser accept a variable argument count. run checks for 1 or 2 arguments
        // itself.
        numberOfParameters = -1;
    }

    /**
     * Pops the arguments and pushes one converted result. An ExprResult input gives an ExprResult
     * per audience ID, a List gives a List, and anything else gives a single value.
     */
    public void run(Stack<Object> stack) throws EvaluationException
    {
        // Checks the stack depth against curNumberOfParameters before any pop.
        checkStack(stack); // check the stack

        // If the current number of parameters that are on the stack are less than 1 or greater than 2, then throw an error.
        if (curNumberOfParameters != 1 && curNumberOfParameters != 2)
        {
            Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[] { macroName });
            throw new EvaluationException(t);
        }

        // If there are 2 parameters, the second one is the conversion keyword
        Object argConversionKeyword = null;
        // Arguments come off the stack in reverse order, so the optional keyword is popped before
        // the value.
        if (curNumberOfParameters == 2)
        {
            argConversionKeyword = stack.pop();
        }

        // get the first parameter
        Object argStringVal = stack.pop();

        // If the result is an ExprResult..
        if (argStringVal instanceof ExprResult)
        {
            // create the final result
            ExprResult finalResult = new ExprResult();

            // iterate through each of the audience IDs
            ExprResult exprResult = (ExprResult) argStringVal;
            for (IAudienceID audienceId: exprResult.getAudienceIds())
            {
                // Each audience's result is assumed to be a List. Any other type fails the cast
                // here.
                List<Object> valuesForId = exprResult.getResult(audienceId);

                // get the number result
                List<Object> resultForId = convertListToNumbers(valuesForId, argConversionKeyword, audienceId);

                // push it to the final result
                finalResult.setResult(audienceId, resultForId);
            }

            // push the final result to the stack
            stack.push(finalResult);
        }
        else if (argStringVal instanceof List)
        {
            // get the first parameter as a number
            List<Object> result = convertListToNumbers((List<Object>) argStringVal, argConversionKeyword, null);

            // set the first parameter to be the result
            stack.push(result);
        }
        else
        {
            // get the first parameter as a number
            Object numberObj = convertToNumber(argStringVal, argConversionKeyword, null);

            // set the first parameter to be the result
            stack.push(numberObj);
        }
    }

    /**
     * Converts a list of strings and then returns a list of numbers
     * 
     * @param values
     * @param argConversionKeyword
     * @param audienceId
     * @return
     * @throws EvaluationException 
     */
    private List<Object> convertListToNumbers(List<Object> values, Object argConversionKeyword, IAudienceID audienceId) throws EvaluationException
    {
        // create the result list of numbers
        List<Object> result = new LinkedList<Object>();

        // iterate through each of the values and convert each of them to a number and add to result
        for (Object value: values)
        {
            // convert the string to a number
            Object numberObj = convertToNumber(value, argConversionKeyword, audienceId);

            // add the numberObj to the result
            result.add(numberObj);
        }

        // return the result
        return result;
    }

    /**
     * Converts a given string to a number
     * 
     * @param value
     * @param argConversionKeyword
     * @param audienceId
     * @return
     * @throws EvaluationException
     */
    private Object convertToNumber(Object value, Object argConversionKeyword, IAudienceID audienceId) throws EvaluationException
    {
        // if the value is null, return null
        if (value == null)
        {
            // A null value passes through as null, so missing data never raises an error.
            return null;
        }

        // if it is a date then convert to date string
        if (value instanceof java.util.Date)
        {
            // A Date is wrapped so it goes through the same toDateString path as a CampaignDate.
            // The resulting string is then parsed with the keyword, like any other string.
            value = new CampaignDate((java.util.Date) value);
        }

        // if it is campaign date then convert to date string
        if (value instanceof CampaignDate)
        {
            value = ((CampaignDate) value).toDateString();
        }

        // if the value is not a string type then throw a wrong type error exception
        if (value instanceof String == false)
        {
            // throw the wrong type exception
            Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
                new Serializable[] { Integer.valueOf(1), macroName, "String" });
            throw new EvaluationException(t);
        }

        // calculate the parameters; a leading '$' defaults to the currency keyword
        String strValue = (String) value;
        // Without an explicit keyword, a value such as "$12.50" uses keyword 1 (currency) and
        // gives 12.5. Everything else uses keyword 0.
        Integer defaultConversionKey = strValue.startsWith("$") ? Integer.valueOf(1) : Integer
            .valueOf(0);
        Integer conversionKeywordObj = convertArgToInt(defaultConversionKey, argConversionKeyword, audienceId);
        // A null from convertArgToInt is passed through as a null result. The branches shown only
        // return the default key or a value, so this covers the default key being null.
        if (conversionKeywordObj == null)
        {
            return null;
        }
        // Unboxing is safe here because null was handled above.
        int conversionKeyword = conversionKeywordObj;

        // convert the string number and return it
        Object numberObj = convertToNumber(strValue, conversionKeyword);
        return numberObj;
    }

    /**
     * Converts a given string value to a number using the conversionKeyword value
     * 
     * @param value
     * @param conversionKeyword
     * @return
     */
    private Object convertToNumber(String value, int conversionKeyword) throws EvaluationException
    {
        // get the length of the value
        int length = value.length();

        // if the value is empty
        if (length == 0)
        {
            // throw the exception
            throwEvaluationException(value, InteractErrorCode.NUMBER_PARSE_ERROR);
        }

        // set the result
        Object result = null;

        // create the simple date format
        SimpleDateFormat sdf = null;
        Calendar calendar = null;
        Matcher matcher;

        // try parsing the number
        try
        {
            // Keywords map to output kinds. Plain numbers and currency give their value,
            // percentages a fraction, and date keywords a Julian day count. Year-less dates give a
            // day of year starting at 1, times give seconds or minutes since midnight, and months
            // give 1-12. Unknown keywords fail.
            switch (conversionKeyword)
            {
                // plain number (default)
                case 0:
                    // Accepts anything Double accepts, including exponents such as "1e3". A bad
                    // string raises NumberFormatException, which the catch below turns into a
                    // parse error.
                    result = new Double(value);
                    break;

                // CURRENCY
                case 1:
                    // it must begin with a '$' sign
                    if (value.charAt(0) != '$' || length <= 1)
                    {
                        // throwEvaluationException always throws, so this break is never reached.
                        throwEvaluationException(value, InteractErrorCode.NUMBER_PARSE_ERROR);
                        break;
                    }

                    // substring the value from char index 1 to the end and convert the string to double
                    result = new Double(value.substring(1, length));
                    break;

                // PERCENTAGE
                case 2:
                    // it must end in '%' sign
                    if (value.charAt(length - 1) != '%' || length <= 1)
                    {
                        throwEvaluationException(value, InteractErrorCode.NUMBER_PARSE_ERROR);
                        break;
                    }

                    // get the string and parse it as a double
                    // divide it by 100.0 to normalize the percentage
                    result = Double.valueOf(value.substring(0, length - 1)) / 100.0;
                    break;

                // MM/DD/YY HH:MM
                case 3:
                    // Keywords 3-6 pass false, so two-digit years fall in the window starting at
                    // 1900, while the compact formats below pass true and use 1920. "01/01/19"
                    // gives 1919 here, but 2019 through a 1920-based format.
                    result = getNumDaysSince0AD(value, "MM/dd/yy HH:mm", false);
                    break;

                // DD-MMM-YY
                case 4:
                    result = getNumDaysSince0AD(value, "dd-MMM-yy", false);
                    break;

                // MM/DD/YY
                case 5:
                    result = getNumDaysSince0AD(value, "MM/dd/yy", false);
                    break;

                // MMM-YY
                case 6:
                    result = getNumDaysSince0AD(value, "MMM-yy", false);
                    break;

                // DD-MMM
                case 7:
                    // Day-of-year result: 01-Jan gives 1. The year comes from the default year of
                    // the parse, so for "dd-MMM" the day number follows that year's leap status.
                    result = getNumDaysSinceYearStart(value, "dd-MMM");
                    break;

                // month as MM or MMM
                case 8:
                // Keywords 8, 9, 26, 51 and 53 all return a month 1-12. "3", "03" and "Mar" all
                // give 3.
                case 9:
                    result = getMonthFromString(value);
                    break;

                // week day name, counted from 0
                case 10:
                case 11:
                    // Here Sunday gives 0 and Saturday gives 6. Keywords 54 and 55 use
                    // getWeekDayFromString, which returns 1-7 for the same input.
                    sdf = getSimpleDateFormat("EEE", true);
                    calendar = new GregorianCalendar();
                    calendar.setTime(sdf.parse(value));
                    result = (double) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
                    break;

                // HH:MM:SS (AM|PM)
                case 12:
                    // hh is hour 1-12, so "12:30:00 PM" gives 45000 under the non-lenient parse.
                    result = getNumSecsSinceMidnight(value, "hh:mm:ss a");
                    break;

                // HH:MM:SS
                case 13:
                    result = getNumSecsSinceMidnight(value, "HH:mm:ss");
                    break;

                // HH:MM (AM|PM)
                case 14:
                    result = getNumMinsSinceMidnight(value, "hh:mm a");
                    break;

                // HH:MM
                case 15:
                    result = getNumMinsSinceMidnight(value, "HH:mm");
                    break;

                // MM:SS
                case 16:
                    // Only minutes and seconds are parsed, so "05:30" gives 330.
                    result = getNumSecsSinceMidnight(value, "mm:ss");
                    break;

                // DDMM
                case 17:
                    result = getNumDaysSinceYearStart(value, "ddMM");
                    break;

                // DDMON
                case 18:
                    result = getNumDaysSinceYearStart(value, "ddMMM");
                    break;

                // DDMONYY
                case 19:
                    // true means two-digit years fall in the 100 years starting at 1920: "01JAN19"
                    // gives 2019, "01JAN25" gives 1925. The flag has no effect on four-digit-year
                    // patterns.
                    result = getNumDaysSince0AD(value, "ddMMMyy", true);
                    break;

                // DDMONYYYY
                case 20:
                    result = getNumDaysSince0AD(value, "ddMMMyyyy", true);
                    break;

                // DDMMYY
                case 21:
                    result = getNumDaysSince0AD(value, "ddMMyy", true);
                    break;

                // DDMMYYYY
                case 22:
                    result = getNumDaysSince0AD(value, "ddMMyyyy", true);
                    break;

                // MMDD
                case 23:
                    result = getNumDaysSinceYearStart(value, "MMdd");
                    break;

                // MMDDYY
                case 24:
                    result = getNumDaysSince0AD(value, "MMddyy", true);
                    break;

                // MMDDYYYY
                case 25:
                    result = getNumDaysSince0AD(value, "MMddyyyy", true);
                    break;

                // month as MM or MMM
                case 26:
                    result = getMonthFromString(value);
                    break;

                // MONDD
                case 27:
                    result = getNumDaysSinceYearStart(value, "MMMdd");
                    break;

                // MONDDYY
                case 28:
                    result = getNumDaysSince0AD(value, "MMMddyy", true);
                    break;

                // MONDDYYYY
                case 29:
                    result = getNumDaysSince0AD(value, "MMMddyyyy", true);
                    break;

                // MONYY
                case 30:
                    result = getNumDaysSince0AD(value, "MMMyy", true);
                    break;

                // MONYYYY
                case 31:
                    result = getNumDaysSince0AD(value, "MMMyyyy", true);
                    break;

                // MMYY
                case 32:
                    result = getNumDaysSince0AD(value, "MMyy", true);
                    break;

                // MMYYYY
                case 33:
                    result = getNumDaysSince0AD(value, "MMyyyy", true);
                    break;

                // YYMM
                case 34:
                    result = getNumDaysSince0AD(value, "yyMM", true);
                    break;

                // YYMMDD
                case 35:
                    result = getNumDaysSince0AD(value, "yyMMdd", true);
                    break;

                // YYMON
                case 36:
                    result = getNumDaysSince0AD(value, "yyMMM", true);
                    break;

                // YYMONDD
                case 37:
                    result = getNumDaysSince0AD(value, "yyMMMdd", true);
                    break;

                // plain number
                case 38:
                    // Same result as keyword 0, through parseDouble.
                    result = Double.parseDouble(value);
                    break;

                // YYYYMM
                case 39:
                    result = getNumDaysSince0AD(value, "yyyyMM", true);
                    break;

                // YYYYMMDD
                case 40:
                    result = getNumDaysSince0AD(value, "yyyyMMdd", true);
                    break;

                // YYYYMON
                case 41:
                    result = getNumDaysSince0AD(value, "yyyyMMM", true);
                    break;

                // YYYYMONDD
                case 42:
                    result = getNumDaysSince0AD(value, "yyyyMMMdd", true);
                    break;

                // DDMON pattern
                case 43:
                    
                    // match against the pattern 
                    matcher = PATTERN_NUM_STR.matcher(value);
                    
                    // if it matches
                    if (matcher.matches())
                    {
                        // get the day of month from the first capture group
                        int day = Integer.parseInt(matcher.group(1));
                        
                        // get the month from the second capture group
                        String monthStr = matcher.group(2);
                        // getMonthFromString returns 1-12, and getCalendar takes a 0-based month,
                        // hence month - 1 below.
                        int month = getMonthFromString(monthStr).intValue();
                        
                        // get the year for today to create a new date (the year does not matter for this case)
                        int currentYear = new GregorianCalendar().get(Calendar.YEAR);
                        
                        // get the calendar from the day, month, and today's year
                        calendar = getCalendar(currentYear, month - 1, day);
                        
                        // get number of days since the year started
                        result = getNumDaysSinceYearStart(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    // Regex-based keywords 43-49 accept any separator between fields. Out-of-range
                    // parts are rejected by getCalendar's non-lenient check and reported as parse
                    // errors.
                    break;
                    
                // DD MM YYYY pattern
                case 44:
                    // match against the pattern 
                    matcher = PATTERN_NUM_NUM_NUM.matcher(value);
    
                    // if it matches
                    if (matcher.matches())
                    {
                        // get the day of month from the first capture group
                        int day = Integer.parseInt(matcher.group(1));
                        
                        // get the month from the second capture group
                        int month = Integer.parseInt(matcher.group(2));
                        
                        // get the year from the third capture group
                        int year = Integer.parseInt(matcher.group(3));
                        
                        // get the calendar from the day, month, and year
                        calendar = getCalendar(year, month - 1, day);
                        
                        // get number of days since 0 AD
                        result = getNumDaysSince0AD(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    break;

                // MONDD pattern
                case 45:

                    // match against the pattern 
                    matcher = PATTERN_STR_NUM.matcher(value);

                    // if it matches
                    if (matcher.matches())
                    {
                        // get the month from the first capture group
                        String monthStr = matcher.group(1);
                        int month = getMonthFromString(monthStr).intValue();

                        // get the day of month from the second capture group
                        int day = Integer.parseInt(matcher.group(2));

                        // get the year for today to create a new date (the year does not matter for this case)
                        int currentYear = new GregorianCalendar().get(Calendar.YEAR);

                        // get the calendar from the day, month, and today's year
                        calendar = getCalendar(currentYear, month - 1, day);

                        // get number of days since the year started
                        result = getNumDaysSinceYearStart(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    break;
                    
                // MON DD YYYY pattern
                case 46:

                    // match against the pattern 
                    matcher = PATTERN_STR_NUM_NUM.matcher(value);

                    // if it matches
                    if (matcher.matches())
                    {
                        // get the month from the first capture group
                        String monthStr = matcher.group(1);
                        int month = getMonthFromString(monthStr).intValue();

                        // get the day of month from the second capture group
                        int day = Integer.parseInt(matcher.group(2));
                        
                        // get the year from the third capture group
                        int year = Integer.parseInt(matcher.group(3));

                        // get the calendar from the day, month, and year
                        calendar = getCalendar(year, month - 1, day);

                        // get number of days since 0 AD
                        result = getNumDaysSince0AD(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    break;
                    
                // MON YYYY pattern
                case 47:

                    // match against the pattern 
                    matcher = PATTERN_STR_NUM.matcher(value);

                    // if it matches
                    if (matcher.matches())
                    {
                        // get the month from the first capture group
                        String monthStr = matcher.group(1);
                        int month = getMonthFromString(monthStr).intValue();

                        // get the year from the second capture group
                        int year = Integer.parseInt(matcher.group(2));

                        // get the calendar from the first day of the month and the year
                        calendar = getCalendar(year, month - 1, 1);

                        // get number of days since 0 AD
                        result = getNumDaysSince0AD(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    break;

                // YYYY MON pattern
                case 48:

                    // match against the pattern 
                    matcher = PATTERN_NUM_STR.matcher(value);

                    // if it matches
                    if (matcher.matches())
                    {
                        // get the year from the first capture group
                        int year = Integer.parseInt(matcher.group(1));

                        // get the month from the second capture group
                        String monthStr = matcher.group(2);
                        int month = getMonthFromString(monthStr).intValue();

                        // get the calendar from the first day of the month and the year
                        calendar = getCalendar(year, month - 1, 1);

                        // get number of days since 0 AD
                        result = getNumDaysSince0AD(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    break;

                // YYYY MM DD pattern
                case 49:

                    // match against the pattern 
                    matcher = PATTERN_NUM_NUM_NUM.matcher(value);

                    // if it matches
                    if (matcher.matches())
                    {
                        // get the year from the first capture group
                        int year = Integer.parseInt(matcher.group(1));

                        // get the month from the second capture group
                        int month = Integer.parseInt(matcher.group(2));

                        // get the day from the third capture group
                        int day = Integer.parseInt(matcher.group(3));
                        
                        // get the calendar from the day, month, and year
                        calendar = getCalendar(year, month - 1, day);

                        // get number of days since 0 AD
                        result = getNumDaysSince0AD(calendar);
                    }
                    else
                    {
                        // throw parse exception
                        throw new ParseException("", 0);
                    }
                    break;

                // Keywords 50 and 52 behave like 0, and 51 and 53 like 8.
                case 50:
                    result = Double.parseDouble(value);
                break;
                
                case 51:
                    result = getMonthFromString(value);
                break;
                
                case 52:
                    result = Double.parseDouble(value);
                break;
                
                case 53:
                    result = getMonthFromString(value);
                break;
                
                case 54 :
                case 55 :
                   // Returns 1 for Sunday through 7 for Saturday, per Calendar.DAY_OF_WEEK. This
                   // is one higher than keywords 10 and 11.
                   result = getWeekDayFromString(value);
                break;
                    
                default:
                    // throw an evaluation exception
                    Throwable t = new ExprEvalException(InteractErrorCode.NUMBER_UNRECOGNIZED_KEYWORD, new Serializable[] {
                        Integer.valueOf(conversionKeyword), macroName });
                    // Thrown outside the catches below, so an unknown keyword gives
                    // NUMBER_UNRECOGNIZED_KEYWORD rather than a parse error.
                    throw new EvaluationException(t);
            }
        }
        catch (NumberFormatException nfe)
        {
            // throw the evaluation exception
            throwEvaluationException(value, InteractErrorCode.NUMBER_PARSE_ERROR);
        }
        catch (ParseException pe)
        {
            // throw the evaluation exception
            throwEvaluationException(value, InteractErrorCode.NUMBER_PARSE_ERROR);
        }
        catch (IllegalArgumentException iae)
        {
            // throw the evaluation exception
            throwEvaluationException(value, InteractErrorCode.NUMBER_PARSE_ERROR);
        }

        // return the result
        return result;
    }

    /**
     * Converts a given dateString and converts it to a number that designates the number of days since 0 AD based on the given format
     * 
     * @param dateString
     * @param format
     * @param baseTo1920
     * @return
     * @throws ParseException
     * @throws EvaluationException 
     */
    private Double getNumDaysSince0AD(String dateString, String format, boolean baseTo1920) throws ParseException, EvaluationException
    {
        // parse the string using the format object
        SimpleDateFormat sdf = getSimpleDateFormat(format, baseTo1920);
        // Non-lenient parse, so values like "13/40/20" raise ParseException. Any fields the format
        // lacks take the parser's defaults.
        java.util.Date date = sdf.parse(dateString);
        
        // create the calendar and set it to the time
        Calendar calendar = new GregorianCalendar();
        // Uses the default time zone, the same one the formatter parsed in.
        calendar.setTime(date);

        // get the number of days since 0 AD
        return getNumDaysSince0AD(calendar);
    }

    /**
     * Given a calendar, returns the number of days since 0 AD
     * 
     * @param calendar
     * @return
     * @throws EvaluationException 
     */
    private Double getNumDaysSince0AD(Calendar calendar) throws ParseException, EvaluationException
    {
        // parse the number of days since 0 AD
        double numDays = CampaignDateFormat.toJulian(calendar.getTime());      

        // The value comes from CampaignDateFormat.toJulian and is returned as a double.
        return numDays;
    }

    /**
     * Given a date string and format, returns the number of seconds since midnight
     * 
     * @param value
     * @param format
     * @return
     * @throws ParseException
     */
    private Object getNumSecsSinceMidnight(String value, String format) throws ParseException
    {
        // create the simple date format
        SimpleDateFormat sdf = getSimpleDateFormat(format, true);
        
        // create a calendar set to the parsed time
        Calendar calendar = new GregorianCalendar();
        // The parse keeps only time fields, so the date defaults and only the time of day matters.
        // "01:02:03" gives 3723.
        calendar.setTime(sdf.parse(value));
        
        // calculate the number of seconds from midnight
        Object result = 
            (double) calendar.get(Calendar.HOUR_OF_DAY) * NUM_SECS_PER_HOUR + 
            calendar.get(Calendar.MINUTE) * NUM_SECS_PER_MINUTE + calendar.get(Calendar.SECOND);

        // Result is HOUR_OF_DAY*3600 + MINUTE*60 + SECOND, always a Double.
        return result;
    }

    /**
     * Given a date string and format, returns the number of minutes since midnight
     * 
     * @param value
     * @param format
     * @return
     * @throws ParseException
     */
    private Object getNumMinsSinceMidnight(String value, String format) throws ParseException
    {
        // create the simple date format
        SimpleDateFormat sdf = getSimpleDateFormat(format, true);
        
        // create a calendar set to the parsed time
        Calendar calendar = new GregorianCalendar();
        // For the AM/PM form, HOUR_OF_DAY turns the 1-12 hour into 0-23: "01:15 PM" gives 795.
        calendar.setTime(sdf.parse(value));
        
        // calculate the number of minutes from midnight
        Object result = 
            (double) calendar.get(Calendar.HOUR_OF_DAY) * NUM_MINS_PER_HOUR + 
            calendar.get(Calendar.MINUTE);

        // Result is HOUR_OF_DAY*60 + MINUTE.
        return result;
    }

    /**
     * Takes a date string and a date format and returns the number of days since the year started the given date is set in
     * 
     * @param value
     * @param format
     * @return
     * @throws ParseException
     */
    private Object getNumDaysSinceYearStart(String value, String format) throws ParseException
    {
        // create the simple date format
        SimpleDateFormat sdf = getSimpleDateFormat(format, true);

        // The calendar is in the default time zone, matching the formatter, so the date fields
        // read back unchanged.
        Calendar calendarToProcess = new GregorianCalendar();
        calendarToProcess.setTime(sdf.parse(value));
        
        // set the hours from the time to 10AM to prevent daylight savings from cutting into hours
        calendarToProcess.set(Calendar.HOUR_OF_DAY, 10);
                
        // Moving to 10:00 keeps a daylight-saving shift from pushing the difference under a whole
        // day, which the integer division below would otherwise drop.
        return getNumDaysSinceYearStart(calendarToProcess);
    }
    
    /**
     * Takes a calendar and returns the number of days since the year started the given date is set in
     * 
     * @param calendarToProcess
     * @return
     */
    private Object getNumDaysSinceYearStart(Calendar calendarToProcess)
    {
        // set the hours to 10AM to prevent daylight savings from cutting into hours
        calendarToProcess.set(Calendar.HOUR_OF_DAY, 10);

        // Create a calendar and set the calendar date to the first of the year
        Calendar yearStart = new GregorianCalendar(calendarToProcess.get(Calendar.YEAR), 0, 1);

        // get the number of days since the year start
        return getNumDaysSinceDate(calendarToProcess, yearStart);
    }

    /**
     * Get the number of days since the given date where calendarFrom is the old date
     * 
     * @param calendarToProcess
     * @param calendarFrom
     * @return
     */
    private Object getNumDaysSinceDate(Calendar calendarToProcess, Calendar calendarFrom)
    {
        // get the number of days since the year started by calculating the difference between the two dates
        long numMillisSinceYearStart = calendarToProcess.getTime().getTime() - calendarFrom.getTime().getTime();
        // Integer division truncates, and +1 makes the first day 1: Jan 1 at 10:00 gives 0 + 1 =
        // 1, and Feb 1 gives 31 + 1 = 32. A daylight-saving gap of an hour at midnight could lose
        // a day, which the 10:00 shift avoids.
        Object result = (double) ((numMillisSinceYearStart / NUM_MILLIS_PER_DAY) + 1);

        return result;
    }

    /**
     * Takes a month string and returns the number of the month
     * 
     * @param monthString
     * @return
     * @throws ParseException
     */
    private Double getMonthFromString(String monthString) throws ParseException
    {
        // create a simple date format that is either the MM or the MMM depending on the length fo the string
        SimpleDateFormat sdf = getSimpleDateFormat((monthString.length() <= 2 ? "MM" : "MMM"), true);
        
        // create a calendar set to the parsed month
        Calendar calendar = new GregorianCalendar();
        // The pattern depends on length: up to two characters is numeric ("3", "03"), longer is a
        // name ("Mar", "March"). A non-lenient parse rejects "13".
        calendar.setTime(sdf.parse(monthString));
        // Calendar months are 0-based, hence +1: January gives 1.
        Double result = (double)(calendar.get(Calendar.MONTH) + 1);
        return result;
    }

    /**
     * Takes a week day (MON, TUE, WED,...) and returns the corresponding number
     * 
     * @param weekDayString
     * @return
     * @throws ParseException
     */
    private Double getWeekDayFromString(String weekDayString) throws ParseException
    {
        // create a simple date format for the week day name
        SimpleDateFormat sdf = getSimpleDateFormat("EEE", true);
        
        // create a calendar set to the parsed week day
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(sdf.parse(weekDayString));
        // Gives Sunday as 1 and Saturday as 7.
        Double result = (double)calendar.get(Calendar.DAY_OF_WEEK);
        return result;
    }

    /**
     * Get a simple date format base on the given format and logic that deals with special 2 digit year logic
     * 
     * @param format
     * @param baseTo1920
     * @return
     */
    private SimpleDateFormat getSimpleDateFormat(String format, boolean baseTo1920)
    {
        // A new formatter on every call. SimpleDateFormat keeps per-instance parse state, so
        // instances are not shared.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Non-lenient, so out-of-range fields such as day 32 raise ParseException instead of
        // rolling over.
        sdf.setLenient(false);
        java.util.Date y2kDateCopy = null;
        if (baseTo1920)
        {
            // use a copy so the shared static date is never handed out
            y2kDateCopy = new java.util.Date(year1920Date.getTime());
        }
        else
        {
            // use a copy so the shared static date is never handed out
            y2kDateCopy = new java.util.Date(year1900Date.getTime());
        }
        // Two-digit years land in the 100 years starting at the given date: 1920-2019 for the 1920
        // base, 1900-1999 otherwise.
        sdf.set2DigitYearStart(y2kDateCopy);
        return sdf;
    }

    /**
     * Gets the calendar based on the given year, month, day if valid
     * 
     * @param year
     * @param month
     * @param day
     * @return
     * @throws IllegalArgumentException
     */
    private Calendar getCalendar(int year, int month, int day) throws IllegalArgumentException
    {
        // create a non-lenient calendar for the given date
        Calendar calendar = new GregorianCalendar(year, month, day);
        // Leniency must be turned off before the fields are computed, or invalid dates would roll
        // over.
        calendar.setLenient(false);
        
        // this call to get will throw an illegal argument exception for invalid numbers for the calendar
        calendar.get(Calendar.DAY_OF_MONTH);

        // The get call above forces validation. A date like 31 Feb raises
        // IllegalArgumentException, which convertToNumber turns into NUMBER_PARSE_ERROR.
        return calendar;
    }

    /**
     * Helper method used to throw an evaluation exception for the given value
     * 
     * @param value
     * @param errorCode
     * @throws EvaluationException
     */
    private void throwEvaluationException(String value, InteractErrorCode errorCode) throws EvaluationException
    {
        // throw the evaluation exception
        Throwable t = new ExprEvalException(errorCode, new Serializable[] { value, macroName });
        // Always throws and never returns normally.
        throw new EvaluationException(t);
    }

    /**
     * Helper method used to convert the given conversion keyword argument into an integer. ExprResult values are resolved for the
     * given audience ID and lists use their first element.
     * 
     * @param defaultConversionKey
     *            the key returned when there is no argument
     * @param arg
     * @param audienceId
     * @return the conversion keyword as an integer
     * @throws EvaluationException
     *             if the argument is not a supported data type
     */
    private Integer convertArgToInt(Integer defaultConversionKey, Object arg, IAudienceID audienceId) throws EvaluationException
    {

        // if the arg is an ExprResult
        if (arg != null && arg instanceof ExprResult)
        {
            // An ExprResult keyword is resolved per audience ID. A null audience ID only appears
            // when the value itself was not an ExprResult.
            arg = ((ExprResult) arg).getResult(audienceId);

            // if the result is null then return the default conversion key
            if (arg == null) return defaultConversionKey;
        }

        // if it is a list
        if (arg != null && arg instanceof List<?>)
        {
            // Only the first element of a list is used, and an empty list throws
            // IndexOutOfBoundsException here.
            arg = ((List<Object>) arg).get(0);
        }

        if (arg != null && arg instanceof Double)
        {
            double doubleVal = ((Double) arg).doubleValue();
            // Fractions are truncated toward zero: 5.9 gives keyword 5.
            int result = (int) doubleVal;
            return result;
        }
        // if there is no argument then return the default key
        else if (arg == null) return defaultConversionKey;

        // throw the evaluation exception about mismatched types
        Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] { Integer.valueOf(2),
            macroName, "Number" });
        // Keywords that are neither Double nor null, such as strings, are rejected. Argument
        // position 2 is reported.
        throw new EvaluationException(t);
    }
}
