package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Evaluator;
import com.singularsys.jep.parser.Node;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.session.AudienceId;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class If extends com.singularsys.jep.functions.If {

    private static final long serialVersionUID = 1L;
    
    private String macroName = "If";
    
    public If(){
    	super();
    	numberOfParameters = -1;
    }

   
	/**
	 * Evaluates the condition and returns the THEN or the ELSE child. For an
	 * ExprResult condition, the condition is evaluated separately for every
	 * audience ID and the matching child is evaluated for that audience ID.
	 * If there is only one audience ID, its result is returned directly.
	 */
	
    public Object evaluate( Node node, Evaluator pv) 
                            		throws EvaluationException 
    {
        // Only 2 or 3 children pass checkNumberOfParameters.
        int num = node.jjtGetNumChildren();
        if (!checkNumberOfParameters(num)) {
            Throwable t = 
            new ExprEvalException( InteractErrorCode.WRONG_ARG_COUNT_ERROR,
                                       new Serializable[]{ macroName } );
            throw new EvaluationException( t );
        }
        
        Object condVal = pv.eval(node.jjtGetChild(0));
        double val = 1.0;
        // A Boolean picks the branch directly. False goes through getResult, so the two-argument
        // form yields 0.
        if(condVal instanceof Boolean)
        {
            if( ((Boolean)condVal).booleanValue() )
                return pv.eval(node.jjtGetChild(1));
            else
                return getResult(0.0, pv, node, num);
        }
        
        if (condVal instanceof ExprResult) {
			// Evaluate the condition for each audience ID.
        	Set<AudienceId> audienceIds = ((ExprResult)condVal).getAudienceIds();
        	if(audienceIds!=null) {
    			ExprResult finalResult = new ExprResult();
    			Object result = null;
    			for(AudienceId audienceId : audienceIds) 
    			{
    				List<Object> value1 = ((ExprResult)condVal).getResult(audienceId);
    				val = isNonZero(value1);
    				result = getResult(val, pv, node, num);
					if(result instanceof ExprResult) // Take only the values of this audience ID.
						result = ((ExprResult) result).getResult(audienceId);
    				
					// Non-list results are wrapped in a one-element list, because setResult stores
					// lists.
					if (result instanceof List)
    					finalResult.setResult(audienceId, (List)result);
    				else{
    					List<Object> resultList = new LinkedList<Object>();
    					resultList.add(result);
    					finalResult.setResult(audienceId, resultList);
    				}
    					
    			}
    			// With a single audience ID, that ID's own result is returned instead of an
    			// ExprResult.
    			if (audienceIds.size()==1)
    				return result;
    			else
    				return finalResult;
	        }
        } else if(condVal instanceof Double) {
			val = ((Double)condVal).doubleValue();
			// A NaN condition returns NaN without evaluating either branch.
			if (Double.isNaN(val))
				return Double.valueOf(val);
			
		} else if (condVal instanceof List) {
			// A list is true if any of its values is non-zero.
			val = isNonZero((List)condVal);
		}	
		else // If(String,List), If(Date, List) etc.
			val = 0.0;
        
		return getResult(val, pv, node, num);
    }

    /**
     * Returns 1 if any value is a non-zero Double. Nulls, non-Doubles and an empty list count as
     * false.
     */
    private int isNonZero(List<Object> values) {
    	for(Object value : values) {
			if (value != null && value instanceof Double && ((Double)value).doubleValue() != 0.0)
				return 1;
		} 	
    	return 0;
	}


	private Object getResult(double val, Evaluator pv, Node node, int numberOfParameters) throws EvaluationException {
		if ( val != 0.0)
            return pv.eval(node.jjtGetChild(1));
        else {
			// In the two-argument form, a false condition gives 0.0.
			if (numberOfParameters == 2)
			    return Double.valueOf(0.0);
			if (numberOfParameters==3 || val != 0.0)
			   return pv.eval(node.jjtGetChild(2));
		    return pv.eval(node.jjtGetChild(3));
        }
	}
    
	@Override
    public boolean checkNumberOfParameters(int n) {
        if (n==3 || n==2) return true;
        return false;
    }
}
