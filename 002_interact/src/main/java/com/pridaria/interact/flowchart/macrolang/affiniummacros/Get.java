/*
 * Implements a two-argument function on the JEP evaluation stack. It pops an index and a source
 * value, then pushes back a one-element list holding the value at that index. An ExprResult is
 * indexed separately for each audience ID, and the per-audience lists are gathered into a new
 * ExprResult. A Collection is indexed directly. Any other value is treated as a single entry
 * reachable at index 0. Bad indexes raise an EvaluationException that wraps an INDEX_OUT_OF_RANGE
 * error.
 */
package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Get extends PostfixMathCommand {
	
	private static final long serialVersionUID = 1L;
	private String macroName = "Get";                           
    
	
    public Get() {
		// Fixes the arity at two, which the count check in run also enforces with its own
		// WRONG_ARG_COUNT_ERROR.
		numberOfParameters = 2;
	}
	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	public void run(Stack<Object> s) throws EvaluationException {
        checkStack(s);// check the stack
        
        if(curNumberOfParameters != 2)
        {      
            Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});                                                                                                        
        	throw new EvaluationException(t);                          
        }        
        
        // The index is the last argument, so it sits on top of the stack and must be popped before
        // the source value; in Get(x, 1), 1 comes off first.
        Object argIndexValue = s.pop();    //index of the value to get
		Object argStringVal = s.pop();     //value or values to index into
        

		if(argStringVal instanceof ExprResult)  //different audience id
		{
			ExprResult finalResult = new ExprResult();
			ExprResult exprResult = (ExprResult)argStringVal ;
			for(IAudienceID audienceId : exprResult.getAudienceIds())
			{
				List<Object> valuesForId = exprResult.getResult(audienceId);
				
				List<Object> resultForId = getValueAtSpecifiedIndex(valuesForId,argIndexValue,audienceId);
				// Each audience keeps its own one-element list, and any single bad index aborts
				// the whole call.
				finalResult.setResult(audienceId, resultForId);
			}
			s.push(finalResult);
		}
        else if (argStringVal instanceof Collection)//same audience id
		{
			List<Object> result = getValueAtSpecifiedIndex((List<Object>)argStringVal,argIndexValue,null);
			s.push(result);	
		}
        else    //only 1 line of output
        {
        	List<Object> result = getValue(argStringVal,argIndexValue,null);
			s.push(result);
        }
		
	}
	/**
	 * Get the value at the given index of the list.
	 * Errors are wrapped in an EvaluationException.
	 * @return List<Object>
	 * @throws EvaluationException 
	 */
	private List<Object> getValueAtSpecifiedIndex(List<Object> values,
			Object argIndexValue, IAudienceID audienceId) throws EvaluationException {
		List<Object> result = new LinkedList<Object>();
		if(values == null)
		{
			// A missing list gives an empty result rather than an error.
			return result;
		}
		// The index arrives as a Double, and intValue truncates toward zero, so 1.9 selects
		// element 1.
		Double d = (Double) argIndexValue;
		int size = values.size();
		// A null element at a valid position is reported as out of range too; with three elements
		// and index 3 the error carries "3" and "0-2".
		if(d.intValue() >= 0 && size > d.intValue() && values.get(d.intValue())!= null)
		{
			result.add(values.get(d.intValue()));
		}
		else
		{
			Throwable t = new ExprEvalException(InteractErrorCode.INDEX_OUT_OF_RANGE, new Serializable[]{""+d.intValue(),"0-"+(size-1)});                                                                                                        
	    	throw new EvaluationException(t); 
		}
		return result;
	}

	/**
	 * Get the single value, which only index 0 may address.
	 * Errors are wrapped in an EvaluationException.
	 *
	 * @return List<Object>
	 * @throws EvaluationException 
	 */
	private List<Object> getValue(Object values,
			Object argIndexValue, IAudienceID audienceId) throws EvaluationException {
		List<Object> result = new LinkedList<Object>();
		if(values == null)
		{
			return result;
		}
		Double d = (Double) argIndexValue;
		
		if(d.intValue() > 0)
		{
			Throwable t = new ExprEvalException(InteractErrorCode.INDEX_OUT_OF_RANGE, new Serializable[]{""+d.intValue(),"0-0"});                                                                                                        
	    	throw new EvaluationException(t); 
		}
		else
		{
			// The scalar is wrapped so that every branch of run pushes a List.
			result.add(values);
		}
		return result;
	}

}
