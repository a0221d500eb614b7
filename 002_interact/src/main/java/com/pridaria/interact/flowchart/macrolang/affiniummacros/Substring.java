/*
 * Returns part of a string for the Substring(text, start[, count]) macro, where start counts from
 * 1. run accepts only 2 or 3 arguments and pops them in reverse order. It then handles the text
 * argument by its shape: an ExprResult is handled per audience id, a list element by element, and
 * anything else as one value. getSubstring turns dates into date text and gets its numbers through
 * convertArgToInt. That method reduces an ExprResult or list argument to one number, and
 * getSubstring then clamps the range before cutting.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Substring extends PostfixMathCommand {
    private static final long serialVersionUID = 1L;
    private String macroName = "Substring";
    
    public Substring() {
        super();
        numberOfParameters = -1;
    }
    
    @SuppressWarnings("unchecked")
	@Override
    public void run(Stack<Object> stack) throws EvaluationException {
        checkStack(stack);
        
        // This evaluation function requires 2 or 3 arguments:
        // 1. String expression
        // 2. Starting character count from 1
        // 3. The number of characters to be returned (Optional)
        if(!(curNumberOfParameters == 2 || curNumberOfParameters == 3)) {
            Throwable t 
            = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[] { macroName });
            throw new EvaluationException(t);
        }
        
        // 1. Pop last parameter - Optional
        Object argNumChars = null;
        // The optional count sits on top of the stack, above the start and the text.
        if (curNumberOfParameters == 3) {
            argNumChars = stack.pop();
        }

        // 2. Pop second last parameter
        Object argStartPos = stack.pop();
        
        // 3. Pop last argument, the string argument
        Object argStringVal = stack.pop();
        
        if (argStringVal instanceof ExprResult) {
        	ExprResult finalResult = new ExprResult();
        	
        	ExprResult exprResult = (ExprResult) argStringVal;
        	// The start and count arguments are passed with the same audience id, so that
        	// per-audience numbers are read for that id.
        	for (IAudienceID audienceId : exprResult.getAudienceIds()) {
        		List<Object> valuesForId = exprResult.getResult(audienceId);
        		List<Object> resultForId = getSubstringForList(valuesForId, argStartPos, argNumChars, audienceId);
        		finalResult.setResult(audienceId, resultForId);
        	}	
        	
        	stack.push(finalResult);
        } else if (argStringVal instanceof List) {
        	// No audience id exists for a plain list, so convertArgToInt picks one itself if start
        	// or count is an ExprResult.
        	List<Object> result = getSubstringForList((List<Object>) argStringVal, argStartPos, argNumChars, null);
        	stack.push(result);
        } else {
        	String result = getSubstring(argStringVal, argStartPos, argNumChars, null);
        	stack.push(result);
        }
    }

	@SuppressWarnings("unchecked")
	private List<Object> getSubstringForList(List<Object> values, Object argStartPos, Object argNumChars, IAudienceID audienceId) throws EvaluationException {
		List<Object> result = new LinkedList<Object>();

		for (Object value : values) {
			String strResult = getSubstring(value, argStartPos, argNumChars, audienceId);
			result.add(strResult);
		}

		return result;
	}

	private String getSubstring(Object value, Object argStartPos,
			Object argNumChars, IAudienceID audienceId) throws EvaluationException {
		// A null value gives null before the type check, so null list members become null entries
		// instead of errors.
		if (value == null) {
			return null;
		}
		
        if (value instanceof Date) {
            value = new CampaignDate((Date) value);
        }
            
        if (value instanceof CampaignDate) {
            value = ((CampaignDate) value).toDateString();
        }

            if (!(value instanceof String)) {
            	Throwable t
            	= new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, 
            			new Serializable[] { 1, macroName, "String"});
            	throw new EvaluationException(t);
            }   
        
        String strValue = (String) value;
        int strLength = strValue.length();

        // If the start argument resolves to null, 1 is used, meaning the start of the string.
        int startPos = convertArgToInt(argStartPos, audienceId, 2, 1);
        // Convert the startpos to java-style counting
        // where the first position is 0
        startPos--; 

        // Assuming no "numChars" arg is passed,
        // the # of characters returned is the remainder of the string argument
        int numChars = strLength - startPos;
        
        // The count can only shorten the remaining length and never lengthen it. For "abcdef" with
        // start 2, numChars is 5; a count of 3 gives 3, while a count of 10 stays 5.
        if (argNumChars != null) {
            int numCharsPassed = convertArgToInt(argNumChars, audienceId, 3, numChars);

            if (numCharsPassed < numChars) {
                numChars = numCharsPassed;
            }

        }
        
        // Positions before the string use up the count. For "abcdef" with start 0 and count 3,
        // startPos is -1 and numChars becomes 2, which gives "ab".
        if (startPos < 0) {
            // Remove the negative characters
            // from the number of characters returned.
            numChars += startPos;
           
            startPos = 0;
        } else if (startPos >= strLength) {
            // Just return a null as there's nothing much to do.
            return null;
        }
        
        // For "abcdef" with start 2 and count 3, this is substring(1, 4), which gives "bcd".
        int endPos = numChars + startPos;
        String strResult = strValue.substring(startPos, endPos);
            
        return strResult;
	}
    
    /**
     * Reduces an argument to one int. An ExprResult gives that audience's list, a list gives its
     * first element, and a Double is cast, which truncates toward zero (2.9 gives 2, -1.5 gives
     * -1). Null gives defaultValue, and any other type raises a wrong-type error that names
     * argNumber.
     */
    @SuppressWarnings("unchecked")
    private int convertArgToInt(Object arg, IAudienceID audienceId, int argNumber, int defaultValue) throws EvaluationException {
        
        // First we unwrap the ExprResult object 
        if (arg != null && arg instanceof ExprResult) {
            // Without an id from the text argument, the first id returned by the set's iterator is
            // used.
            if (audienceId == null) {
                // Just get any audience id from the ExprResult
                audienceId = ((ExprResult) arg).getAudienceIds().iterator().next();
            }
            arg = ((ExprResult) arg).getResult(audienceId);
        }
        
        // Next we unwrap the List object
        if (arg != null && arg instanceof List) {
            // Only the first element of the list is used
            arg = ((List<Object>) arg).get(0);
        }
        
        if (arg != null && arg instanceof Double) {
            double doubleVal = (Double) arg;
            return (int) doubleVal;
        } else if (arg == null) {
            return Integer.valueOf(defaultValue);
        } else {
            Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR, 
            		new Serializable[] { argNumber, macroName, "Number"});
            throw new EvaluationException(t);
        }
    }
}
