package com.pridaria.interact.flowchart.macrolang;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Evaluator;
import com.singularsys.jep.functions.LazyLogical;
import com.singularsys.jep.parser.Node;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Base class for JEP functions that apply a lazily evaluated logical operator (AND or OR) to two operands.
 */
public abstract class LogicalBaseMacro extends LazyLogical {
	private static final long serialVersionUID = 1L;
	protected final String macroName;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	protected static final long NUM_MILLIS_IN_1_DAY = 24 * 60 * 60 * 1000;
	/**
	 * default behavior: do not evaluate null values. A null operand element yields a null result element
	 * without calling evaluateSingleValue.
	 */
	protected boolean handleNullValues = false;
	
	protected int id;

	protected static final int TYPE_AND = 0;
	protected static final int TYPE_OR = 1;


	/**
	 * constructor
	 * 
	 * @param macroName
	 * @param numberOfParameters
	 * @param type
	 */
	public LogicalBaseMacro(final String macroName, final int numberOfParameters, final int type) {
		// The id mirrors the type given to LazyLogical and selects the short-circuit rule in
		// evaluate(Node, Evaluator).
		super(type, false);
		this.id = type;
		this.macroName = macroName;
		this.numberOfParameters = numberOfParameters; 
	}
	
	/**
	 * evaluate with no args. This should never happen.
	 * 
	 * @return
	 * @throws EvaluationException
	 */
	protected Object evaluateSingleValue() throws EvaluationException {
		Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
		throw new EvaluationException(t);
	}
	/**
	 * evaluate with 1 arg. This should never happen.
	 * 
	 * @return
	 * @throws EvaluationException
	 */
	protected Object evaluateSingleValue(Object value) throws EvaluationException {
		Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
		throw new EvaluationException(t);
	}	

	/**
	 * evaluate the operator on two single values
	 * 
	 * @param value1
	 * @param value2
	 * @return
	 * @throws EvaluationException
	 */
	protected Object evaluateSingleValue(Object value1, Object value2) throws EvaluationException {
		Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[]{macroName});
		throw new EvaluationException(t);
	}

	/**
	 * evaluate X op Y where X and Y may be either
	 * a) a single value (might be null)
	 * b) a list of objects
	 * c) ExprResult objects which contain either a single value or a list
	 * @param stack holds X and then Y
	 * @return
	 * @throws EvaluationException
	 */
	private Object doBinaryOperation(Stack<Object> stack) throws EvaluationException
	{
		// Operands are pushed left then right, so the right operand comes off the stack first.
		Object arg2 = stack.pop();
		Object arg1 = stack.pop();
		//check some special cases first
		if(!(arg1 instanceof ExprResult) && !(arg2 instanceof ExprResult)) {
			//both args are simple objects - could be Objects or Lists, but we're not going to deal with audiences
			
				//both values are lists - evaluate element by element and return a list
				if(arg1 instanceof List && arg2  instanceof List ) 
				{
					return evaluate((List)arg1,(List)arg2);
				}
					
				//first argument is a list but second isn't
				else if(arg1 instanceof List ) {
					List<Object> result = new LinkedList<Object>();
					for(Object value1Member: (List)arg1) {
						result.add(evaluateSingleValue(value1Member, arg2));
					}
					return result;
				}
				
				//first argument isn't a list, but second one is
				else if(arg2 instanceof List) {
					List<Object> result = new LinkedList<Object>();
					for(Object value2Member: (List)arg2) {
						result.add(evaluateSingleValue(arg1, value2Member));
					}
					return result;
				}
					
				//neither argument is a list
				return evaluateSingleValue(arg1, arg2);
		} //end special cases
		
		//if we reached this point, at least one of arg1 or arg2 is an ExprResult. 
			
		/**
		 * if both arguments are ExprResults, deal with each ExprResult (iterating through all audiences)
		 */
		else if(arg1 instanceof ExprResult && arg2 instanceof ExprResult) {
			ExprResult result = new ExprResult();
			final Set<IAudienceID> audienceIds = ((ExprResult)arg1).getAudienceIds();
			for (IAudienceID audienceId : audienceIds) 
			{
				List<Object> value1 = ((ExprResult)arg1).getResult(audienceId);
				List<Object> value2 = ((ExprResult)arg2).getResult(audienceId);
				// Audiences found only in arg2 are ignored, and an audience missing from either
				// side gives a null list, which is left out of the result.
				List<Object> concatResult = evaluate(value1, value2);
				if(concatResult != null) {
					result.setResult(audienceId, concatResult);
				}
			}
			return result;
		}

		/**
		 * if just one of the arguments is an ExprResult, iterate through it to compute the output
		 */
		else if(arg1 instanceof ExprResult) {
			ExprResult result = new ExprResult();
			final Set<IAudienceID> audienceIds = ((ExprResult)arg1).getAudienceIds();
			for (IAudienceID audienceId : audienceIds) 
			{
				List<Object> value1 = ((ExprResult)arg1).getResult(audienceId);
				
				//if arg2 is a list, evaluate element by element; otherwise evaluate it with each element in the audience's value
				if( arg2  instanceof List) {
					List<Object> concatResult = evaluate(value1, (List)arg2);
					result.setResult(audienceId, concatResult);
				}
				else {
					for(Object value1Member: value1) {
						Object resultObj = null;
						// A null audience element gives a null result element without being
						// evaluated, unless handleNullValues is set.
						if(handleNullValues || value1Member != null) {
							resultObj = evaluateSingleValue(value1Member, arg2);
						}
						result.addResult(audienceId, resultObj);
					}
				}
			}
			return result;
		} 
		else {
			//arg2 is an ExprResult, so iterate through for each audience
			ExprResult result = new ExprResult();
			final Set<IAudienceID> audienceIds = ((ExprResult)arg2).getAudienceIds();
			for (IAudienceID audienceId : audienceIds) 
			{
				List<Object> value2 = ((ExprResult)arg2).getResult(audienceId);
				
				//if arg1 is a list, evaluate element by element; otherwise evaluate it with each element in the audience's value
				if(arg1  instanceof List) {
					List<Object> concatResult = evaluate((List)arg1, value2);
					result.setResult(audienceId, concatResult);
				}
				else {
					for(Object value2Member: value2) {
						Object resultObj = null;
						if(handleNullValues || value2Member != null) {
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
	 * evaluate each element of value (for example value is 1 audience of an ExprResult). If the returned list is null, it should not be added to the ExprResult.
	 * 
	 * @param value
	 * @return 
	 * @throws EvaluationException 
	 */
	protected List<Object> evaluate(List<Object> value) throws EvaluationException  {
		// A null list gives null so the caller can leave this audience out of the ExprResult.
		if(value == null) {
			return null;
		}
		//loop through each member of the value list. If there are any whose value is null and we wish to ignore nulls,
		//don't evaluate it and just pass on the null value.
		List<Object> result = new LinkedList<Object>();
		for(Object valueMember: value) {
			Object resultObj = null;
			if(handleNullValues || valueMember != null) {
				resultObj = evaluateSingleValue(valueMember); 
			}
			result.add(resultObj);
		}
		return result;
	}
	
	
	/**
	 * 
	 * Now do element by element evaluation of value1 and value2. It's possible that one or both are concatenated types - this macro assumes
	 * they both are of the same type. 
	 * 
	 * @param value1
	 * @param value2
	 * @return 
	 * @throws EvaluationException 
	 */
	protected List<Object> evaluate(List<Object> value1, List<Object> value2) throws EvaluationException  {
		List<Object> result = new LinkedList<Object>();
		
		if(value1 == null || value2 == null ) {
			return null;
		}

		int size1 = value1.size();
		int size2 = value2.size();
		// Lists of different lengths cannot be paired, so each list is reduced to a single truth
		// value instead of throwing.
		if(size1 != size2) {
			//Our two lists of results aren't the same length. In this case, don't cause an exception by looping through both of them.
			//Instead, reduce each list to 1.0 if it holds any non-zero Double (else 0.0) and evaluate those two values.
			Double result1 = 0.0;
			for(Object element: value1) {
				// Only non-zero Doubles count as true here; Boolean or Integer elements leave the
				// reduced value at 0.0. For example, [0.0, 2.0] against [0.0] reduces to 1.0 and
				// 0.0, and the result is a one-element list.
				if (element instanceof Double && (Double)element != 0.0) {
					result1 = 1.0;
					break;
				}
			}
			Double result2 = 0.0;
			for(Object element: value2) {
				if (element instanceof Double && (Double)element != 0.0) {
					result2 = 1.0;
					break;
				}
			}
			result.add(evaluateSingleValue(result1, result2));
			return result;
		}
		
		// At this point, value1 and value2 should both be the same size and we know
		// we can safely do a pairwise binary operation on them.
		for (int i = 0; i < size1; i++)  {
			Object resultObj = null;
			// The pair is skipped, giving null, when either element is null, unless
			// handleNullValues is set.
			if(handleNullValues || (value1.get(i) != null && value2.get(i) != null)) {
				resultObj = evaluateSingleValue(value1.get(i), value2.get(i));
			}
			result.add(resultObj);
		}
		
		return result;
	}


	@SuppressWarnings("unchecked")
	public Object evaluate(Node node, Evaluator pv) throws EvaluationException 
	{
		Object lhsVal = pv.eval( node.jjtGetChild( 0 ) );

		// isLHSaSingleValueThatIsNotNull holds the truth value of the LHS when it is a single value:
		//a java.lang.Boolean, a java.lang.Number, or an ExprResult with one audience holding only 1 value.
		//Otherwise evaluateRHSNoMatterWhat is set.
		boolean evaluateRHSNoMatterWhat = false;
		boolean isLHSaSingleValueThatIsNotNull = true;
		
		if (lhsVal instanceof Boolean){
			isLHSaSingleValueThatIsNotNull = (Boolean)lhsVal;
		}else if (lhsVal instanceof Number){
			isLHSaSingleValueThatIsNotNull = ((Number)lhsVal).doubleValue()!= 0.0;
		}else if(lhsVal instanceof ExprResult){
			Set<IAudienceID>audienceIds = ((ExprResult) lhsVal).getAudienceIds();
			if(audienceIds != null && audienceIds.size() == 1) {
				// This loop runs exactly once, because the audience set has size one.
				for(IAudienceID audienceId : audienceIds){
					List<Object>value1 = ((ExprResult) lhsVal).getResult(audienceId);
					// Short-circuiting is allowed only when the single audience holds exactly one
					// value; any other shape forces the right side to be evaluated.
					if(value1 != null && !value1.isEmpty() && value1.size() == 1) {
						Object val = value1.get(0);
						// A Boolean single value gives the flag directly; any other non-Double
						// single value, such as null, forces the right side to be evaluated.
						if (val instanceof Double){
							isLHSaSingleValueThatIsNotNull = ((Double) val).doubleValue()!= 0.0;
						} else if (val instanceof Boolean){
							isLHSaSingleValueThatIsNotNull = (Boolean) val;
						} else {
							evaluateRHSNoMatterWhat = true;
						}
					} else {
						evaluateRHSNoMatterWhat = true;
						break;
					}
				}
			} else {
				evaluateRHSNoMatterWhat = true;
			}
		} else {
			//can't deal with this - evaluateRHSNoMatterWhat
			evaluateRHSNoMatterWhat = true;
		}

		//Short circuit evaluation: if we're doing an AND && -- if LHS is false (0), return 0 with no further computation needed. 
		//If we're doing an OR -- if LHS is true (not 0), return 1 with no computation.
		if(!evaluateRHSNoMatterWhat) {
			// The type passed to the constructor picks the operator, so only TYPE_AND and TYPE_OR
			// can short-circuit.
			switch (this.id) 
			{
				case TYPE_AND:
					if (!isLHSaSingleValueThatIsNotNull){
						// A short-circuited result is always the plain Double 0.0 or 1.0, even
						// when the left side was an ExprResult.
						return 0.0;
					}
					break;
				case TYPE_OR:
					if (isLHSaSingleValueThatIsNotNull) {
						// if we're doing an OR and the first is true, return 1 immediately without evaluating the second operand
						return 1.0;
					}
					break;
			}
		}

		// The right child is evaluated only after the short-circuit checks, so a decided AND or OR
		// never evaluates it.
		Stack stack = new Stack();
		//we need to evaluate the RHS to finish things out.
		Object rhsVal = pv.eval( node.jjtGetChild( 1 ) );
		stack.push( lhsVal );
		stack.push( rhsVal );
		return doBinaryOperation(stack);
	}
	

	
}
