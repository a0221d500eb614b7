package com.pridaria.interact.flowchart.macrolang;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.operators.ComparisonConstants;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Base for macro-language functions run by Jep. run dispatches on the actual argument count to a
 * 0, 1 or 2 operand path, and each path fans the per-value evaluateSingleValue over lists and
 * per-audience ExprResults.
 */
public abstract class BaseMacro extends PostfixMathCommand
{
	//for serializable
	private static final long serialVersionUID = 1L;
		
	protected final String macroName;
	protected static final long NUM_MILLIS_IN_1_DAY = 1000L * 60L * 60L * 24L;
	/**
	 * When false, null operands are never handed to evaluateSingleValue and their slot gets a null
	 * result instead. Subclasses that can handle nulls set this to true.
	 */
	protected boolean handleNullValues = false;
	
	/**
	 * Read once at class load, so changing the system property later has no effect. Any value
	 * other than "true" (case-insensitive) leaves it false.
	 */
	public static boolean bDisableExceptionStackTracesInMacros = 
		System.getProperty("Interact.DisableExceptionStackTracesInMacros","").equalsIgnoreCase("true");
	
	public BaseMacro(String macroName, int numberOfParameters)
	{
		this.macroName = macroName;
		// numberOfParameters is the declared arity; curNumberOfParameters, which run switches on,
		// is the count for the current call.
		this.numberOfParameters = numberOfParameters;
	}
	
    public void run(Stack<Object> stack) throws EvaluationException
    {
    	// Check to see if the stack is valid
        checkStack(stack);
        Object result = null;
        
        // Only 0, 1 or 2 operands are supported. Any other count fails with WRONG_ARG_COUNT_ERROR
        // naming this macro.
        switch (curNumberOfParameters) {
        case 0:
        	result = doNoOperandOperation();
        	break;
        case 1:
        	result = doUnaryOperation(stack);
        	break;
        case 2:
        	result = doBinaryOperation(stack);
        	break;
        default:
        	Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
			throw new EvaluationException(t);
        }

        // Exactly one result replaces the popped operands, as a postfix evaluator expects. The
        // result may be a scalar, a List or an ExprResult.
        stack.push(result);  //push the result back on to the stack
    }

    
    /**
     * Child class to override this function if needed
     * 
     * Computes value for operators which don't need operands.
     * For example 'random'
     * 
     * @return the computed value
     * @throws EvaluationException
     */
    protected Object evaluateSingleValue() throws EvaluationException {
        Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
        throw new EvaluationException(t);
    }

    /**
     * Child class must override this function
     * 
     * Computes value for unary operators
     * @param value
     * @return the computed value
     * @throws EvaluationException
     */
    protected Object evaluateSingleValue(Object value) throws EvaluationException {
        Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
        throw new EvaluationException(t);
    }
    
    /**
     * Child class must override this function
     * 
     * Computes value for binary operators
     * @param value1
     * @param value2
     * @return the computed value
     * @throws EvaluationException
     */
    protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
        Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
        throw new EvaluationException(t);
    }

    /*
     * No parameter operation
     */
    private Object doNoOperandOperation() throws EvaluationException {
    	return evaluateSingleValue();
    }
    
    /*
     * Single parameter operation
     */
    private Object doUnaryOperation(Stack<Object> stack) throws EvaluationException {
        // The operand is popped before the type dispatch, so it leaves the stack even if
        // evaluation throws.
        Object arg1 = stack.pop();

        if (arg1 instanceof ExprResult)
        {
        	//If the 1st operand is an ExprResult, then evaluate for each audienceID
            ExprResult result = new ExprResult();
            Set<IAudienceID> audienceIds = ((ExprResult)arg1).getAudienceIds();
            for (IAudienceID audienceId : audienceIds)
            {
                List<Object> value1 = ((ExprResult)arg1).getResult(audienceId);
                List<Object> concatResult = evaluate(value1);
                // An audience whose list is null gets no entry in the result at all, rather than
                // an entry holding null.
                if (concatResult != null) {
                    result.setResult(audienceId, concatResult);
                }
            }
            return result;
        }
        else if (arg1 instanceof List)
        {
            //If the 1st operand is a list, then evaluate the entire list 
        	return evaluate( (List<Object>)arg1 );
        }
        else
        {
            //If the Operands are pure values, then do regular evaluation
        	return evaluateSingleValue(arg1);
        }
    }
    
    /*
     * Double parameter operations
     */
    private Object doBinaryOperation(Stack<Object> stack) throws EvaluationException 
    {
        // Operands come off in reverse, so arg2 is popped first. Swapping these two pops would
        // reverse the operands of non-commutative macros.
        Object arg2 = stack.pop();
        Object arg1 = stack.pop();

        if ( !(arg1 instanceof ExprResult) && !(arg2 instanceof ExprResult))
        {
            /** If both 1st and 2nd operands are not ExprResults
                o1 o2 o1o2
                L  L  check last result
                L  S  check last result
                S  L  check last result
                S  S  single-single evaluation
                So there are only two cases:
                    Both are list
                    Neither is list 
            */
        	if ( !(arg1 instanceof List) || !(arg2 instanceof List))
        	{
                /** At Least One is not a List
                o1 o2 o1o2
                L  L  . 
                L  S  x
                S  L  x
                S  S  . */
        		if ( arg1 instanceof List )
                {
                    //If either of the Operands is a list, then treat the other operand as scalar 
                	List<Object> result = new LinkedList<Object>();
                    // As in the ExprResult paths, a null element yields null for its slot unless
                    // handleNullValues is set.
                    for (Object value1Member : (List<Object>)arg1)
                    {
                        Object resultObj = null;
                        if ( handleNullValues || value1Member != null ) {
                            resultObj = evaluateSingleValue(value1Member, arg2);
                        }
                        result.add(resultObj);
                    }
                    return result;
                }
                else if ( arg2 instanceof List )
                {
                    List<Object> result = new LinkedList<Object>();
                    for (Object value2Member : (List<Object>)arg2)
                    {
                        Object resultObj = null;
                        if ( handleNullValues || value2Member != null ) {
                            resultObj = evaluateSingleValue(arg1, value2Member);
                        }
                        result.add(resultObj);
                    }
                    return result;
                }
                else
                {
                    return evaluateSingleValue(arg1, arg2);
                }
        	}
        	else
        	{
                // Both are List
        		return evaluate((List<Object>)arg1, (List<Object>)arg2);
        	}
        }
        else if (arg1 instanceof ExprResult && arg2 instanceof ExprResult)
        {
        	//If 2 operands are both ExprResults, then evaluate for each audienceID            
            ExprResult result = new ExprResult(); //need to deep copy?
            // Only audiences present in arg1 are iterated. An audience present only in arg2 is
            // dropped, and one present only in arg1 gets a null list from arg2, which evaluate
            // turns into no entry.
            Set<IAudienceID> audienceIds = ((ExprResult)arg1).getAudienceIds();
            for (IAudienceID audienceId : audienceIds)
            {
                List<Object> value1 = ((ExprResult)arg1).getResult(audienceId);
                List<Object> value2 = ((ExprResult)arg2).getResult(audienceId);
                List<Object> concatResult = evaluate(value1, value2);
                if (concatResult != null)
                {
                    result.setResult(audienceId, concatResult);
                }
            }
            return result;
        }
        else if (arg1 instanceof ExprResult)
        {
            ExprResult result = new ExprResult(); //need to deep copy?
            Set<IAudienceID> audienceIds = ((ExprResult)arg1).getAudienceIds();
            for (IAudienceID audienceId : audienceIds)
            {
                List<Object> value1 = ((ExprResult)arg1).getResult(audienceId);
                
                if (arg2 instanceof List) {
                    List<Object> concatResult = evaluate(value1, (List<Object>)arg2);
                    // Unlike the both-ExprResult path, this stores a null list when value1 is
                    // null. In the else branch below, a null value1 would throw on iteration.
                    result.setResult(audienceId, concatResult);
                } else {
                    for (Object value1Member : value1)
                    {
                        Object resultObj = null;
                        if ( handleNullValues || value1Member != null ) {
                            resultObj = evaluateSingleValue(value1Member, arg2);                            
                        }
                        // addResult appends, so the order of the results matches the order of the
                        // elements in value1.
                        result.addResult(audienceId, resultObj);
                    }
                }
            }
            return result;

        }
        else
        {
            ExprResult result = new ExprResult(); //need to deep copy?
            Set<IAudienceID> audienceIds = ((ExprResult)arg2).getAudienceIds();
            for (IAudienceID audienceId : audienceIds)
            {
                List<Object> value2 = ((ExprResult)arg2).getResult(audienceId);
                
                if (arg1 instanceof List) {
                    List<Object> concatResult = evaluate((List<Object>)arg1, value2);
                    result.setResult(audienceId, concatResult);
                } else {
                    for (Object value2Member : value2)
                    {
                        Object resultObj = null;
                        if ( handleNullValues || value2Member != null ) {
                            resultObj = evaluateSingleValue(arg1, value2Member);                   
                        }
                        result.addResult(audienceId, resultObj);
                    }
                }
            }
            return result;

        }

    }
    
    /**
     * Maps the unary evaluation over a list and keeps the list's positions. For example, [a, null,
     * b] gives [f(a), null, f(b)] unless handleNullValues is set. A null list gives null.
     */
    protected List<Object> evaluate(List<Object> value) throws EvaluationException {
        if ( value == null ) {
            return null;
        }

        List<Object> result = new LinkedList<Object>();

        for (Object valueMember : value)
        {
            Object resultObj = null;
            if ( handleNullValues || valueMember != null ) {
                resultObj = evaluateSingleValue(valueMember);
            }
            result.add(resultObj);
        }
        return result;                
    }
    
    protected List<Object> evaluate(List<Object> value1, List<Object> value2) 
    throws EvaluationException {
        List<Object> result = new LinkedList<Object>();
        if ( value1 == null || value2 == null ) {
            return null;
        }
        
        // Pairs elements by index and stops at the shorter list. For example, sizes 3 and 5 give 3
        // results, and an empty list on either side gives an empty result.
        int size = value1.size();
        
        if ( value1.size() > value2.size() ) {
            size = value2.size();
        }
        
        for ( int i = 0; i < size; i++ )
        {
            Object resultObj = null;
            // Without handleNullValues, a null on either side yields null for that position
            // without calling the macro.
            if ( handleNullValues || (value1.get(i) != null && value2.get(i) != null) ) {
                resultObj = evaluateSingleValue(value1.get(i), value2.get(i));
            }
            result.add(resultObj);
        }
        return result;

    }
    
    /**
     * Convert ComparisonConstant values TRUE/FALSE to 1.0/0.0 respectively
     * @param value Object
     * @return Object One of 1.0, 0.0 or the same input value.
     */
    public static Object convertComparisonConstantToNumberIfPresent(Object value) {
    	// Any ComparisonConstants value other than TRUE, not only FALSE, maps to 0.0. Values of
    	// other types are returned unchanged.
    	if ( value != null && value instanceof ComparisonConstants) {
    		if ( ((ComparisonConstants)value).compareTo(ComparisonConstants.TRUE) == 0 ) {
    			return 1D;
    		} else {
    			return 0D;
    		}
    	}
    	return value;
    }
    
    public static String dumpVariable(String name, Object value) {
    	// Produces name(type)=value, for example "value1(class java.lang.String)=abc". A null
    	// value shows as "value1(null)=null".
    	String t = value == null?"null":value.getClass().toString();
    	String v = ""+value;
    	return name+"("+t+")="+v;
    }

    protected void logMacroError(InteractLogger log, Object ... values) {
		// Inputs are numbered from 1 and logged one per line, in the order they were passed.
		int i=1;
		for ( Object value : values ) {
	    	log.error(macroName + ".java : Macro error encountered. Inputs: " + 
	    			dumpVariable("value"+(i++), value));
		}
	}

	public static void logMacroError(InteractLogger log, String macroName, Object ... values) {
		int i=1;
		for ( Object value : values ) {
	    	log.error(macroName + ".java : Macro error encountered. Inputs: " + 
	    			dumpVariable("value"+(i++), value));
		}
	}
}
