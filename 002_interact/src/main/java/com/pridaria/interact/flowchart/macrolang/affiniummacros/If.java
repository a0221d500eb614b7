package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Evaluator;
import com.singularsys.jep.parser.Node;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class If extends com.singularsys.jep.functions.If {
	
	private static final long serialVersionUID = 1L;
	private String macroName = "If";

	public If() {
		super();
		// -1 leaves the count open, so the parser accepts any count. checkNumberOfParameters then
		// allows only 2 or 3.
		numberOfParameters = -1 ;
	}

	/**
     * Evaluate the if-function
     *
     * @param node - the parse tree node for the function to be evaluated
     * @param pv   - the evaluator being used to perform the evaluation
     * @return the result of the evaluation
     * @throws EvaluationException if the function is not used correctly.
     */
	@Override
	public Object evaluate(Node node, Evaluator pv) throws EvaluationException {
    	double val         = 1.0;                                                  
        Object condVal     = null;
		
		int num = node.jjtGetNumChildren();
    	if (!checkNumberOfParameters(num))                                         
    	{                                                                          
    		Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});                                                                                                        
    		throw new EvaluationException(t);                          
    	}                                                                          

        Node c0 = node.jjtGetChild(0); 
        condVal = pv.eval(c0);

        // A Boolean condition picks one child directly, and only that child is evaluated.
        if (condVal instanceof Boolean) {    
            if(((Boolean) condVal).booleanValue()) {
                return pv.eval(node.jjtGetChild(1));
            } else {                                                                 
                // False goes through getResult, so the two-argument form yields 0.0.
                return getResult(0.0,pv,node,num);
            }                                                                        
        } else if (condVal instanceof ExprResult) {

    		Set<IAudienceID> audienceIds =  ((ExprResult) condVal).getAudienceIds();
    		// With null audience ids this branch is skipped. Control falls through with val still
    		// 1.0, so the second child is evaluated.
    		if(audienceIds != null)
    		{
	    		ExprResult finalResult = new ExprResult();
	
	    		Object result2 = null;
	
	    		// The chosen branch is evaluated again for every audience id. When it yields an
	    		// ExprResult, only this id's list is kept, so ids do not mix.
	    		for(IAudienceID audienceId : audienceIds)
	    		{
	    			List<Object> value1 = ((ExprResult)condVal).getResult(audienceId);
	                val = isNonZero(value1);
	                //add the eval of children based on value for audienceId
	    			result2 = getResult(val,pv,node,num);
	    			if(result2 instanceof ExprResult)
	    			{
	    				ExprResult res  = (ExprResult)result2;
	    				result2 = res.getResult(audienceId);
	    			}
	    			if(result2 instanceof List)
	    			{	
	    				finalResult.setResult(audienceId, (List<Object>)result2);
	    			}
	    			else
	    			{
	    				List<Object> resultList = new LinkedList<Object>();
	    				resultList.add(result2);
	    				finalResult.setResult(audienceId, resultList);
	    			}
	    		}
	    		
	    		// With a single id, the bare result for that id is returned, not the ExprResult
	    		// wrapper. Callers see a list or a scalar in that case.
	    		if(audienceIds.size() == 1) //only one  audience id
	    			return result2;
	    		return finalResult;
    		}
    	}
        else if (condVal instanceof Double) {                                    
            val = ((Double) condVal).doubleValue(); 
            // A NaN condition is returned as the result, and neither branch is evaluated.
            if(Double.isNaN(val))
            	return val; // NaN condition propagates
        }
        else if(condVal instanceof List<?>)
        {
        	val = isNonZero((List<Object>) condVal);
        }
        else {                                                                   
            // Any other condition type, such as a string or null, counts as false.
            val = 0;                         
        }                                                                        
                                                                                 
        return getResult(val,pv,node,num);                                                              
		 
	}
    
	
	/**
	 * Returns 1 if any element of the list is a non-zero Double, 0 otherwise.
	 * @param val
	 * @return
	 */
    private int isNonZero(List<Object> val) 
	{
		// Only Double elements count, and other numeric types are ignored. For example, [0.0,
		// null, 2.0] gives 1, while [0.0] or an empty list gives 0.
		for(Object d : val)
		{
			if(d!= null && d instanceof Double && ((Double)d) != 0.0) //just needs one to be NOT zero
			{
				return 1;
			}
		}
		return 0;  // all values are zero
	}

    /**
     * This method works the basic of the If macro.
     * If the condition is NOT zero then the second child will be evaluated, else the third child.
     * 
     * In case of 2 parameters a zero condition yields 0.
     * @param val
     * @param pv
     * @param node
     * @param num
     * @return
     * @throws EvaluationException
     */
    private Object getResult(double val,Evaluator pv,Node node,int num) throws EvaluationException
    {
    	if(val != 0) {                                                          
            return pv.eval(node.jjtGetChild(1));                                    
        } else {                                                                
        	// With only two arguments, a false condition has no else branch and yields 0.0.
        	if(num == 2) // only two arguments                                                       
        	{                                                                    
        		return 0d;                                                        
        	}                                                                    
        	else if( num == 3 || val != 0 )                                                    
        	{
        		return pv.eval(node.jjtGetChild(2));                  
        	}
        	else /* for 4 or more parameters*/
        	{
        		return  pv.eval(node.jjtGetChild(3));
        	}
        }   
    }

    /**
     * Checks the number of parameters passed in.
     * Two or three arguments are allowed.
     *
     * @param number The number of arguments
     * @return True if the number of arguments is allowed by this function,
     *         false otherwise
     */
	@Override
	public boolean checkNumberOfParameters(int number) {
		// Only the condition plus one or two branches are accepted. This keeps the fourth-child
		// path in getResult unreached.
		return (number == 3 || number == 2);
	}
    
}
