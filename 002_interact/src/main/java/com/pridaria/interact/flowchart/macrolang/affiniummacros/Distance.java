/*
 * Expression macro that computes great-circle distances between pairs of latitude/longitude
 * points. run accepts four to six arguments: two coordinate pairs, an optional unit, and an
 * optional precision that is only read when the unit is also given. Each coordinate may be a
 * constant, a List or an ExprResult. determineNumberOfRowsToProcess settles a common row count,
 * convertToList expands every coordinate to a Double list of that length, and calculateDistance
 * applies the haversine formula row by row, converting and rounding each result. The unit keywords
 * are published as global constants.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class Distance extends PostfixMathCommand implements GlobalConstantMacro {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Marker returned by determineNumberOfRowsFromListsOnlyToProcess for a scalar argument; a
     * scalar fits any row count and so does not constrain it.
     */
    private static final int SOME_CONSTANT_SCENARIO = -1;

    private static InteractLogger logger = InteractLogger.getLogger(Distance.class);

    public static final String UNIT_MI_STR = "MILES";
    public static final String UNIT_KM_STR = "KILOMETERS";
    public static final int UNIT_MI = 0;
    public static final int UNIT_KM = 1;
    /**
     * Radius in miles; kilometre results are derived by multiplying the mile distance by
     * MILES_TO_KMS rather than by using a separate radius.
     */
    public static final double EARTH_RADIUS_MILES = 3958.761;
    public static final double MILES_TO_KMS = 1.609344;
    /**
     * Roughly pi/180, converting degrees to radians for the trigonometric functions.
     */
    public static final double DEG_TO_RAD = 0.0174532925;

    /**
     * DecimalFormat patterns that round selects by precision 0 to 5; each one shows that many
     * fixed fraction digits.
     */
    public static final String PRECISION_0_PATTERN = "#.";
    public static final String PRECISION_1_PATTERN = "#.0";
    public static final String PRECISION_2_PATTERN = "#.00";
    public static final String PRECISION_3_PATTERN = "#.000";
    public static final String PRECISION_4_PATTERN = "#.0000";
    public static final String PRECISION_5_PATTERN = "#.00000";
    
    /**
     * Unmodifiable map from each unit keyword to the same string, so a keyword used in an
     * expression reaches getUnitOfMeasure as text it recognises.
     */
    private static final Map<String, Object> globalConstants;
    
    protected final String macroName;
  
    
    static {

        Map<String, Object> constantsMap = new HashMap<String, Object>();
        constantsMap.put(UNIT_MI_STR, UNIT_MI_STR);
        constantsMap.put(UNIT_KM_STR, UNIT_KM_STR);
        
        globalConstants = Collections.unmodifiableMap(constantsMap);
    }	
    
    public Distance() {
        super();

        macroName = "Distance";
        // Minus one declares a variable argument count; checkNumberOfParameters restricts it to
        // four through six.
        numberOfParameters = -1;
    }

    /**
     * Optional arguments sit at the top of the stack. Precision is popped only when there are six
     * arguments, and the unit only when there are five or more, so a five-argument call supplies a
     * unit but no precision. The four coordinates follow in reverse order.
     */
    @SuppressWarnings("unchecked")
    public void run(Stack<Object> stack) throws EvaluationException {
        checkStack(stack);

        if (curNumberOfParameters >= 4 && curNumberOfParameters <= 6) {

            Object argPrecision = null;
            if (curNumberOfParameters == 6) {
                argPrecision = stack.pop();
            }

            Object argUnitOfMeasure = null;
            if (curNumberOfParameters > 4) {
                argUnitOfMeasure = stack.pop();
            }

            Object argLongitude2 = stack.pop();
            Object argLattitude2 = stack.pop();
            Object argLongitude1 = stack.pop();
            Object argLattitude1 = stack.pop();
            
            if( argLattitude1 == null || argLongitude1 == null
                    || argLattitude2 == null || argLongitude2 == null) {

                // if any args are null, return DoubleNaN
                if( logger.isTraceEnabled()) {
                    logger.trace( macroName + " returning DoubleNaN because one of the args are null:" 
                            + argLattitude1 + "," + argLongitude1 + "," + argLattitude2 + "," + argLongitude2 );
                }
                // This is a single Double, whereas the normal path pushes a List of Doubles.
                stack.push(Double.NaN);
            
            } else {
            
                // Example: a 5-row list latitude, a 3-row ExprResult longitude and two constants
                // give 3 rows, and convertToList repeats each constant 3 times.
                int numOfRowsToprocess = determineNumberOfRowsToProcess(argLattitude1, argLongitude1, argLattitude2, argLongitude2);


                if( logger.isTraceEnabled()) {
                    logger.trace( macroName + " numOfRowsToprocess:" + numOfRowsToprocess + " "
                            + argLattitude1 + " " + argLongitude1 + " " + argLattitude2 + " " + argLongitude2 );
                }
                List<Double> lattitude1 = convertToList(argLattitude1, numOfRowsToprocess);
                List<Double> longitude1 = convertToList(argLongitude1, numOfRowsToprocess);
                List<Double> lattitude2 = convertToList(argLattitude2, numOfRowsToprocess);
                List<Double> longitude2 = convertToList(argLongitude2, numOfRowsToprocess);

                List<Double> result = calculateDistance(lattitude1, longitude1, lattitude2, longitude2, argUnitOfMeasure, argPrecision);

                stack.push(result);
            }            
        }
        else {
            Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[] {macroName} );
            throw new EvaluationException(t);
            
        }
    }

    /**
     * Folds the four row counts. Constants are skipped, the first non-constant sets the count, and
     * later ones can only lower it through Math.min, so extra rows in a longer input are ignored.
     * If all four arguments are constants, the count stays 1 and one distance is produced.
     */
    @SuppressWarnings("unchecked")
    protected static int determineNumberOfRowsToProcess(Object argLattitude1, Object argLongitude1, Object argLattitude2, Object argLongitude2)
            throws EvaluationException {

        boolean atLeastOneNonConstantScenario = false;
        int numOfRowsToprocess = 1;

        int numOfRowsForArg = determineNumberOfRowsFromListsOnlyToProcess(argLattitude1);
        if( numOfRowsForArg == SOME_CONSTANT_SCENARIO ) { // constant number scenario - num of rows not needed
        } else {
            atLeastOneNonConstantScenario = true;
            numOfRowsToprocess = numOfRowsForArg;
        }

        numOfRowsForArg = determineNumberOfRowsFromListsOnlyToProcess(argLongitude1);
        if( numOfRowsForArg == SOME_CONSTANT_SCENARIO ) { // constant number scenario - num of rows not needed
        } else {
            if( atLeastOneNonConstantScenario ) {
                numOfRowsToprocess = Math.min( numOfRowsToprocess, numOfRowsForArg);
            } else {
                atLeastOneNonConstantScenario = true;
                numOfRowsToprocess = numOfRowsForArg;
            }
        }

        numOfRowsForArg = determineNumberOfRowsFromListsOnlyToProcess(argLattitude2);
        if( numOfRowsForArg == SOME_CONSTANT_SCENARIO ) { // constant number scenario - num of rows not needed
        } else {
            if( atLeastOneNonConstantScenario ) {
                numOfRowsToprocess = Math.min( numOfRowsToprocess, numOfRowsForArg);
            } else {
                atLeastOneNonConstantScenario = true;
                numOfRowsToprocess = numOfRowsForArg;
            }
        }

        numOfRowsForArg = determineNumberOfRowsFromListsOnlyToProcess(argLongitude2);
        if( numOfRowsForArg == SOME_CONSTANT_SCENARIO ) { // constant number scenario - num of rows not needed
        } else {
            if( atLeastOneNonConstantScenario ) {
                numOfRowsToprocess = Math.min( numOfRowsToprocess, numOfRowsForArg);
            } else {
                atLeastOneNonConstantScenario = true;
                numOfRowsToprocess = numOfRowsForArg;
            }
        }

        return numOfRowsToprocess;
    }

    /**
     * Counts rows for one argument. An ExprResult is measured by the value list of its first
     * audience id only; one with no audience ids or a null list counts as 0. A List counts its
     * size, and anything else is treated as a constant.
     */
    @SuppressWarnings("unchecked")
    protected static int determineNumberOfRowsFromListsOnlyToProcess(Object arg)
            throws EvaluationException {
        int numOfRowsToprocess = 0;
        if (arg instanceof ExprResult) {
            final ExprResult exprResult = (ExprResult) arg;
            final Iterator<IAudienceID> iterator = exprResult.getAudienceIds().iterator();
            if (iterator.hasNext()) {
                final IAudienceID audienceId = iterator.next();
                final List<Object> valuesForId = exprResult.getResult(audienceId);
                if (valuesForId == null) {
                    numOfRowsToprocess = 0;
                }
                else {
                    numOfRowsToprocess = valuesForId.size();
                }
            }
        }
        else if (arg instanceof List) {
            List result = (List) arg;
            numOfRowsToprocess = result.size();
        }
        else if (arg == null) {
            numOfRowsToprocess = 0; // a null argument contributes no rows
        }
        else {
            // It is a constant.
            numOfRowsToprocess = SOME_CONSTANT_SCENARIO;
        }
        return numOfRowsToprocess;
    }

    /**
     * Builds a Double list of exactly sizeOfList entries, reading the first sizeOfList items of a
     * List, or of the first audience's values in an ExprResult. The row count was taken as the
     * minimum over these same lists. An ExprResult with no audience ids yields an empty list, and
     * null entries stay null and later produce NaN.
     */
    @SuppressWarnings("unchecked")
    protected List<Double> convertToList(Object arg, int sizeOfList) throws EvaluationException {
        final List<Double> result = new ArrayList<Double>(sizeOfList);
        if (arg instanceof ExprResult) {
            final ExprResult exprResult = (ExprResult) arg;
            final Iterator<IAudienceID> iterator = exprResult.getAudienceIds().iterator();
            if (iterator.hasNext()) {
                final IAudienceID audienceId = iterator.next();
                final List<Object> valuesForId = exprResult.getResult(audienceId);
                for (int x = 0; x < sizeOfList; x++) {
                    Object o = valuesForId.get(x);
                    result.add(getDoubleValue(macroName, o));
                }
            }
        }
        else if (arg instanceof List) {
            List argValues = (List) arg;
            for (int x = 0; x < sizeOfList; x++) {
                Object o = argValues.get(x);
                result.add(getDoubleValue(macroName, o));
            }
        }
        else {
            // a constant is repeated once per row
            for (int x = 0; x < sizeOfList; x++) {
                result.add(getDoubleValue(macroName, arg));
            }
        }
        
        return result;        
    }

    
    
    
    /**
     * Resolves the unit and precision once for all rows, then pairs entries by index. All four
     * lists share the length chosen in run, and lattitude1 drives the loop.
     */
    protected static List<Double> calculateDistance(List<Double> lattitude1, List<Double> longitude1,
            List<Double> lattitude2, List<Double> longitude2, Object getUnitOfMeasure, Object precision) throws EvaluationException {

        List<Double> result = new ArrayList<Double>();

        int unitOfMeasureAsInt = getUnitOfMeasure(getUnitOfMeasure);
        int precisionAsInt = getPrecision(precision);

        for (int x = 0; x < lattitude1.size(); x++) {
            result.add(calculateDistance(lattitude1.get(x), longitude1.get(x), lattitude2.get(x), longitude2.get(x), unitOfMeasureAsInt, precisionAsInt));
        }
        return result;
    }

    /**
     * Haversine distance for one pair of points. A null or out-of-range coordinate (latitude
     * outside -90 to 90, longitude outside -180 to 180) gives NaN instead of an error, so one bad
     * row does not abort the others.
     */
    protected static Double calculateDistance(Double lattitude1, Double longitude1,
            Double lattitude2, Double longitude2, int unitOfMeasure, int precision) throws EvaluationException {


        if (lattitude1 == null || lattitude1 > 90.0 || lattitude1 < -90.0 ||
            lattitude2 == null || lattitude2 > 90.0 || lattitude2 < -90.0 ||
            longitude1 == null || longitude1 > 180.0 || longitude1 < -180.0 ||
            longitude2 == null || longitude2 > 180.0 || longitude2 < -180.0)
        {
            // invalid coordinates yield DoubleNaN
            if( logger.isTraceEnabled()) {
                logger.trace( "Invalid gps parameters:" 
                        + lattitude1 + "," + longitude1 + "," + lattitude2 + "," + longitude2 );
            }
            return Double.NaN; 
        }
                
        double dLat = lattitude2 - lattitude1;
        double dLon = longitude2 - longitude1;
        // Worked example: from (0,0) to (0,1), dLon is 1 degree and c = sin²(0.5°) ≈ 7.615e-5.
        // sqrt(c) ≈ 0.0087266, and 2 × 3958.761 × asin(0.0087266) ≈ 69.09 miles, or about 111.19
        // km after conversion.
        double c = Math.pow(Math.sin(convertDegToRad(dLat / 2)), 2) + Math.cos(convertDegToRad(lattitude1)) * Math.cos(convertDegToRad(lattitude2))
                * Math.pow(Math.sin(convertDegToRad(dLon / 2)), 2);
        // Math.min caps sqrt(c) at 1, because floating-point error can push it slightly above 1,
        // where asin returns NaN.
        double dist_in_miles = 2.0 * EARTH_RADIUS_MILES * Math.asin(Math.min(1.0, Math.sqrt(c)));

        if (unitOfMeasure == UNIT_MI) {
            return round(dist_in_miles, precision);
        } else {
            return round(dist_in_miles * MILES_TO_KMS, precision);
        }
    }

    protected static double convertDegToRad(double x) {
        return x * DEG_TO_RAD;
    }

    /**
     * Rounds by formatting with the pattern for the precision and parsing the text back;
     * DecimalFormat rounds half-even by default. Any precision outside 0 to 5, such as the -1
     * returned for an omitted precision, leaves the distance unrounded. Example: 69.0934 with
     * precision 2 formats as "69.09" and returns 69.09.
     */
    protected static double round(double distance, int precision) {


        String pattern = null;
        switch (precision) {
        case 0:
            pattern = PRECISION_0_PATTERN;
            break;
        case 1:
            pattern = PRECISION_1_PATTERN;
            break;
        case 2:
            pattern = PRECISION_2_PATTERN;
            break;
        case 3:
            pattern = PRECISION_3_PATTERN;
            break;
        case 4:
            pattern = PRECISION_4_PATTERN;
            break;
        case 5:
            pattern = PRECISION_5_PATTERN;
            break;
        default:
            break;
        }

        if (pattern != null) {
            // The formatted text is parsed back with Double.valueOf, which expects '.' as the
            // decimal point, so the format uses locale-neutral symbols.
            DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
            String str = df.format(distance);
            return Double.valueOf(str);
        } else {
            return distance;
        }
    }

    /**
     * Null, meaning the unit argument was omitted, defaults to miles. Keywords match
     * case-insensitively, and the numbers 0 and 1 are accepted as Doubles. Any other value,
     * whether another string, number or type, raises SUPPLIED_KEYWORD_UNRECOGNIZED listing the
     * accepted values.
     */
    protected static int getUnitOfMeasure(Object o) throws EvaluationException
    {
        if( o == null ) {
            return UNIT_MI;
        }

        if (o instanceof String) {
            if (UNIT_MI_STR.equalsIgnoreCase((String) o)) {
                return UNIT_MI;
            } else if (UNIT_KM_STR.equalsIgnoreCase((String) o)) {
                return UNIT_KM;
            }
        } else if (o instanceof Double) {
            if (((Double) o).doubleValue() == 0) {
                return UNIT_MI;
            } else if (((Double) o).doubleValue() == 1) {
                return UNIT_KM;
            }
        }
            
        Throwable t = new ExprEvalException(InteractErrorCode.SUPPLIED_KEYWORD_UNRECOGNIZED,
                new Serializable[] {"" + o, UNIT_MI + "|" + UNIT_MI_STR + "|" + UNIT_KM + "|" + UNIT_KM_STR + "|0|1"});
        throw new EvaluationException(t);
    }

    /**
     * Returns -1 for an omitted precision, which round treats as no rounding. Strings must parse
     * as integers, so "2.0" is a parse error, while a Double is truncated, so 2.9 becomes 2.
     * Values of any other type keep -1 and therefore fail the 0 to 5 range check.
     */
    protected static int getPrecision(Object precisionObj) throws EvaluationException
    {
        if( precisionObj == null ) {
            return -1;
        }
        
        int precision = -1;
        if (precisionObj instanceof String) {
            try {
                precision = Integer.parseInt((String) precisionObj);
            }
            catch (NumberFormatException ne) {
                Throwable t = new ExprEvalException(InteractErrorCode.NUMBER_PARSE_ERROR, new Serializable[] {"" + precisionObj, "numeric"});
                throw new EvaluationException(t);
            }
        }
        else if (precisionObj instanceof Double) {
            precision = ((Double) precisionObj).intValue();
        }
        if (precision > 5 || precision < 0) {
            Throwable t = new ExprEvalException(InteractErrorCode.PRECISION_OUT_OF_RANGE, new Serializable[] {"" + precisionObj, "0-5"} );
            throw new EvaluationException(t);
        }

        return precision;
    }

    /**
     * Converts one coordinate to a Double. Null passes through and becomes NaN in
     * calculateDistance. Numeric strings are parsed with Double.valueOf, while unparseable strings
     * and other types raise errors.
     */
    protected static Double getDoubleValue(String macroName, Object o) throws EvaluationException
    {
        Double result = null;

        if (o == null) {
            result = null;
        } else if (o instanceof Double) {
            result = (Double) o;
        } else if (o instanceof String) {
            String arg = (String) o;
            try {
                result = Double.valueOf(arg);
            } catch (NumberFormatException ne) {
                Throwable t = new ExprEvalException(InteractErrorCode.NUMBER_PARSE_ERROR, new Serializable[] {"" + o, "numeric"});
                throw new EvaluationException(t);
            }
        } else {
            Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {1, macroName, "numeric"});
            throw new EvaluationException(t);
        }

        return result;
    }
    
    @Override
    public Map<String, Object> getGlobalConstants() {
        return globalConstants;
    }
    
    /**
     * Lets the parser accept any call with four to six arguments, the same range that run checks
     * again.
     */
    @Override
    public boolean checkNumberOfParameters(int n) {
        if (n >= 4 && n <= 6) {
            return true;
        }
        return false;
    }

}
