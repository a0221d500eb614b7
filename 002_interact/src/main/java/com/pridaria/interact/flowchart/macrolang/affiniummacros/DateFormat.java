/*
 * Expression macro that takes a date value, a source format and a target format, and re-expresses
 * the value in the target format. run pops the three arguments and branches on the type of the
 * first one. A per-audience ExprResult is converted value by value into a new ExprResult. A plain
 * string is parsed by convertDate into a CampaignDate. A CampaignDate goes through
 * formatCampaignDateEx, which yields a string. Format names are resolved through
 * CampaignDateFormatMap, which also supplies the macro's global constants, and
 * formatCampaignDateEx also accepts raw SimpleDateFormat patterns marked by a prefix.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.util.CampaignDateFormat;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DateFormat extends PostfixMathCommand implements GlobalConstantMacro {
  private static final InteractLogger LOG = InteractLogger.getLogger(DateFormat.class);
    
    /**
     * Prefix that marks a format argument as a raw SimpleDateFormat pattern rather than a
     * CampaignDateFormatMap name; for example "[SimpleDateFormat]yyyy-MM-dd" is stripped to the
     * pattern "yyyy-MM-dd". Only formatCampaignDateEx checks for it.
     */
    public static String JAVA_SIMPLE_DATE_FORMAT = "[SimpleDateFormat]";
    
	private static final long serialVersionUID = 1L;

	private String macroName = "DateFormat";

	public DateFormat() {
        super();
        // Fixes the arity at three, so the parser supplies exactly the date, the source format and
        // the target format.
        numberOfParameters = 3 ;
    }

	/**
	 * Arguments come off the stack in reverse, so the target format is popped first and the date
	 * value last. Both format arguments must be strings before the type of the date value is
	 * examined.
	 */
	@Override
    public void run(Stack<Object> stack) throws EvaluationException {
		checkStack(stack);
        Object arg3 = stack.pop();
        Object arg2 = stack.pop();
        Object arg1 = stack.pop();

        if (arg2 instanceof String && arg3 instanceof String) {

	        if (arg1 instanceof ExprResult) { // convert every value of every audience id
	            final String inputFormat = (String)arg2;
	            final String outputFormat = (String)arg3;
	            final ExprResult finalResult = new ExprResult();
	            final ExprResult exprResult = (ExprResult) arg1;
	            
	            // Each audience keeps its own value list, and the output gets one result per input
	            // value in the same order, so list positions stay aligned with the input.
	            for (final IAudienceID audienceId: exprResult.getAudienceIds()) {
	                final List<Object> valuesForId = exprResult.getResult(audienceId);
	                for (final Object valueForId: valuesForId) {
	                	Object strResult = null;
		                // Date and CampaignDate values are already parsed, so the source format is
		                // not consulted here; only the target format is attached.
		                if (valueForId instanceof java.util.Date) {
		                	strResult = new CampaignDate((java.util.Date) valueForId, CampaignDateFormatMap.getCampaignDateFormat(outputFormat));
		                }
		                else if (valueForId instanceof CampaignDate) {
		                	strResult = new CampaignDate(((CampaignDate) valueForId).getDate(), CampaignDateFormatMap.getCampaignDateFormat(outputFormat));
		                }
		                else if (valueForId instanceof String) {
		                	strResult = convertDate((String)valueForId, inputFormat, outputFormat);
		                }
		                else if (valueForId != null) {
		                    Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {1, macroName, "String"} );
		                    throw new EvaluationException(t);					        
		                } // null values are added as null results

	                    finalResult.addResult(audienceId, strResult);
		            }
	            }
	            stack.push(finalResult);
	        }
	        else if (arg1 instanceof String) {
    	        String originalDate = (String)arg1;
	        	String srcFormatString = (String)arg2;
	        	String tgtFormatString = (String)arg3;            	
	            
	            // Here the pushed result is a CampaignDate carrying the target format, not a
	            // formatted string.
	            Object result = convertDate(originalDate, srcFormatString, tgtFormatString);
	        	stack.push(result);
	        }
            else if (arg1 instanceof CampaignDate && arg2 instanceof String && arg3 instanceof String) {
            	CampaignDate originalDate = (CampaignDate)arg1;
	        	String srcFormatString = (String)arg2;
	        	String tgtFormatString = (String)arg3;            	
	            
	            // Unlike the other branches, this pushes a plain String already rendered in the
	            // target format.
	            String result = formatCampaignDateEx(originalDate, srcFormatString, tgtFormatString);
	        	stack.push(result);
            }
	        else {
	        	Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {1, macroName, "String"} );
	        	throw new EvaluationException(t);
	        }

	    } 
		else {
        	// Reports argument 2 as the wrong one unless argument 3 is not a string; in that case
        	// 3 is reported, even if argument 2 is also wrong.
        	int wrongArgNum = 2;
        	if (!(arg3 instanceof String)) {
        	    wrongArgNum = 3;
        	}
    	    Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, new Serializable[] {wrongArgNum, macroName, "String"} );
    	    throw new EvaluationException(t);
    	}
	}
	
	/**
	 * Parses dateString with the named source format and wraps the resulting Date with the target
	 * format. Both names are looked up first. When the source name is unknown, it is the one
	 * reported; otherwise the target name is. A parse failure surfaces as an EvaluationException
	 * wrapping the ParseException.
	 */
	private final static CampaignDate convertDate(String dateString, String inputFormat, String outputFormat) throws EvaluationException
	{
		CampaignDateFormatMap.DateFormat inputDateFormat = CampaignDateFormatMap.getCampaignDateFormat(inputFormat);
	    CampaignDateFormatMap.DateFormat outputDateFormat = CampaignDateFormatMap.getCampaignDateFormat(outputFormat);

		if( inputDateFormat == null || outputDateFormat == null ) { 
        	String wrongString = outputFormat;
        	if (inputDateFormat == null)
        		wrongString = inputFormat;
            throw new EvaluationException(new ExprEvalException(InteractErrorCode.INVALID_DATE_FORMAT, new Serializable[] {wrongString} ));
        }
        else {
        	try {
                CampaignDateFormat formatter;
                formatter = new CampaignDateFormat(inputDateFormat);
                java.util.Date date = formatter.parse(dateString);
                CampaignDate campaignDate = new CampaignDate(date, outputDateFormat);
                return campaignDate;
        	} catch (ParseException pe) {
        		throw new EvaluationException(pe);
        	}
        }
	}
	/**
	 * Delegates to CampaignDateFormatMap, so the format names usable as arguments are exposed as
	 * constants.
	 */
	@Override
	public Map<String, Object> getGlobalConstants() {
		return CampaignDateFormatMap.getGlobalConstants();
	}
	
	/**
	 * Renders a CampaignDate in outputFormat. The date is first turned back into text or a Date
	 * according to inputFormat, then rendered under outputFormat. Failures on the SimpleDateFormat
	 * paths are logged rather than thrown.
	 */
	private String formatCampaignDateEx(CampaignDate originalDate, String inputFormat, String outputFormat) {
	    
        String originalDateString = originalDate.toDateString();
	    
        java.util.Date inputDate = null;
        if( inputFormat.startsWith(JAVA_SIMPLE_DATE_FORMAT)) {
            String formatString = inputFormat.substring(JAVA_SIMPLE_DATE_FORMAT.length());
            
            SimpleDateFormat sdf = new SimpleDateFormat (formatString);
            
            try {
                
                // Parses the date's own text rendering, so the pattern has to match how the
                // CampaignDate prints itself.
                inputDate = sdf.parse(originalDateString); 
            }
            catch( Exception e ) {
                LOG.error("DateFormat.java: Error parsing DateFormat(X, Y, Z) macro: " +
                        "Java's SimpleDateFormat.parse() failed to parse '" + originalDate +
                        "' with your input format '" + formatString + "'." +
                        " Defaulting to 1/1/1970 00:00:00 GMT.", e);
                inputDate = new java.util.Date(0);
            }
            
        } else {

            // When the source name equals the date's current format, the stored Date is used as
            // is; otherwise the Date is rewrapped with the named format and read back.
            boolean bOriginalDateAndSourceFormatMatch = inputFormat.equals(originalDate.getDateFormat().toString());
            if( bOriginalDateAndSourceFormatMatch) {

                inputDate = originalDate.getDate();
            } else {
                CampaignDateFormatMap.DateFormat dateFormat = CampaignDateFormatMap.getCampaignDateFormat(inputFormat);
                CampaignDate cd = new CampaignDate( originalDate.getDate(), dateFormat);
                inputDate = cd.getDate();
            }
        }

        if( outputFormat.startsWith(JAVA_SIMPLE_DATE_FORMAT)) {
            String formatString = outputFormat.substring(JAVA_SIMPLE_DATE_FORMAT.length());
            
            SimpleDateFormat sdf = null;
            // Starts empty, so a formatting failure returns an empty string after logging.
            String result = "";
            try {
                sdf = new SimpleDateFormat (formatString);
                result = sdf.format(inputDate);
            }
            catch( Exception e ) {
                LOG.error("DateFormat.java: Error parsing DateFormat(X, Y, Z) macro: " +
                        "Java's SimpleDateFormat.format() failed to format '" + inputDate +
                        "' with your output format '" + formatString + "'." +
                        " Defaulting to ''", e);
            }

            return result;
         } else {

            // Named target formats are rendered through CampaignDate.toDateString with the
            // looked-up format.
            CampaignDateFormatMap.DateFormat dateFormat = CampaignDateFormatMap.getCampaignDateFormat(outputFormat);
            CampaignDate cd = new CampaignDate( inputDate, dateFormat);

            String result = cd.toDateString();

            return result;
        }
    }
}
