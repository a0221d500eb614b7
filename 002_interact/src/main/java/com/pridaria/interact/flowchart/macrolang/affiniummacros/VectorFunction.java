package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Extends JEP to provide a base class for implementing macros that take in a
 * vector of values and executes a function on them, and returns a scalar. 
 * Examples of these kinds of methods are simple statistical functions like 
 * sum, count, avg, std_dev, etc…
 * <br/>
 * Extend this abstract class if the macro you want to implement requires only 
 * 1 argument and you can implement the method for computing the result for the 
 * list of values, by implementing the abstract evaluateValues() method.
 * 
 */
public abstract class VectorFunction extends PostfixMathCommand {
	private static final long serialVersionUID = 1L;
	//The name of the corresponding Affinium macro for debugging/informational purposes 
	protected String macroName;

	/**
	 * Sole constructor that requires the name of the Affinium macro for 
	 * debugging/logging purposes.
	 * 
	 * @param macroName the name of the Affinium macro.
	 */
	public VectorFunction(String macroName) {
		super();
		
		this.macroName = macroName;
		// Exactly one argument is accepted; the parser checks this count before run() is called.
		numberOfParameters = 1;
	}
	
	/**
	 * Implements the shared logic of accessing the arguments and returning
	 * the result of the computation. During this process, it calls the template 
	 * method (from GoF design pattern - not Affinium's templates :-) specified 
	 * in evaluateValues() to accept the helper object with the actual logic.
	 * 
	 * @param stack the stack from which values are pushed and popped when 
	 * evaluating expressions.
	 */
	@SuppressWarnings("unchecked")
	public void run(Stack<Object> stack) throws EvaluationException {
	    checkStack(stack);
	    
	    Object arg = stack.pop();
	    
	    if (arg instanceof ExprResult) {
	        ExprResult finalResult = new ExprResult();
	        
	        ExprResult exprResult = (ExprResult) arg;
	        
	        // Collect the values of all audience ids into one list
	        // and compute a single result that is shared by every id
	        List<Object> completeList = new LinkedList<Object>();
	        
	        for (IAudienceID audienceId : exprResult.getAudienceIds()) {
	            // Values from all audience ids are merged into one list, so the aggregate covers
	            // every id together, not each id separately.
	            completeList.addAll(exprResult.getResult(audienceId));
	        }
	        
	        Object result = evaluateValues(completeList);
	        
	        for (IAudienceID audienceId : exprResult.getAudienceIds()) {
	            // Each id gets the same single result object.
	            finalResult.addResult(audienceId, result);
	        }
	        
	        stack.push(finalResult);
	    } else {
	        Object finalResult = evaluateValues(arg);
	        stack.push(finalResult);
	    }	       
	}
	
	/**
	 * This template method is used to delegate the method's core logic to any 
	 * class that extends this class. Throws EvaluationException if there's an 
	 * error with evaluating the values.
	 * 
	 * @param values The values to be executed on.
	 * @return The final result of computing on the arguments passed.
	 */
	protected abstract Object evaluateValues(Object values) throws EvaluationException;
}
