/*
 * Joins two or more string arguments, left to right, for the StringConcat macro. run takes all the
 * arguments off the evaluator stack in call order and folds them pairwise through concat, then
 * pushes one result. concat chooses how to join by the shape of each operand: per-audience
 * ExprResult values are joined id by id, lists are joined element by element, and plain values go
 * to evaluateSingleValue. evaluateSingleValue turns dates into date text and rejects any other
 * non-string. The result takes the wider shape of its operands: an ExprResult if either operand is
 * one, otherwise a list if either is a list.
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
import java.util.Set;
import java.util.Stack;

public class StringConcat extends PostfixMathCommand {
	private static final long serialVersionUID = 1L;
	private final String macroName = "StringConcat";
	
	public StringConcat(){
		super();
		// -1 tells Jep that the argument count varies; the count for each call is then read from
		// curNumberOfParameters.
		numberOfParameters = -1;
	}
	
	@Override
	public void run(Stack<Object> stack) throws EvaluationException {
		
        checkStack(stack);
        
        // This evaluation function requires at least 2 arguments:
        if(curNumberOfParameters <= 1) {
            Throwable t 
            = new ExprEvalException(InteractErrorCode.WRONG_ARG_COUNT_ERROR, new Serializable[] { macroName });
            throw new EvaluationException(t);
        }
        
        // First we pop all arguments from the stack
        Object args[] = new Object[curNumberOfParameters];
        // The last argument is on top of the stack, so the array is filled from the end. For
        // StringConcat("a","b","c"), args[2]="c", args[1]="b" and args[0]="a".
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            args[i] = stack.pop();
        }
        
        // Now since we have all the arguments, we return the evaluation result(s).
        Object result = args[0];
        // A left fold keeps the argument order, which matters because joining is not commutative:
        // "a"+"b" gives "ab", and then "ab"+"c" gives "abc".
        for (int i = 1; i < curNumberOfParameters; i++) {
        	Object arg = args[i];
        	
        	result = concat(result,arg);
        }
        
        stack.push(result);
	}

	@SuppressWarnings("unchecked")
	private Object concat(Object left, Object right) throws EvaluationException {
		Object result = null;
		
        // ExprResult is tested before List, so one ExprResult operand makes the result an
        // ExprResult even when the other operand is a list.
        if (left instanceof ExprResult || right instanceof ExprResult) {
            if (left instanceof ExprResult && right instanceof ExprResult) {
                ExprResult exprResult = new ExprResult();

                // Only the left operand's audience ids are visited, so ids held only by the right
                // operand do not appear in the result. When evaluate returns null because either
                // list is null, the id is left out.
                Set<IAudienceID> audienceIds = ((ExprResult) left).getAudienceIds();
                for (IAudienceID audienceId : audienceIds) {
                    List<Object> value1 = ((ExprResult) left).getResult(audienceId);
                    List<Object> value2 = ((ExprResult) right).getResult(audienceId);
                    List<Object> concatResult = evaluate(value1, value2);
                    if (concatResult != null) {
                        exprResult.setResult(audienceId, concatResult);
                    }
                }
                result = exprResult;
            } else if (left instanceof ExprResult) {
            	ExprResult exprResult = new ExprResult();

                Set<IAudienceID> audienceIds = ((ExprResult) left).getAudienceIds();
                for (IAudienceID audienceId : audienceIds) {
                    List<Object> value1 = ((ExprResult) left).getResult(audienceId);
                    if (right instanceof List) {
                        List<Object> concatResult = evaluate(value1, (List<Object>) right);
                        exprResult.setResult(audienceId, concatResult);
                    } else {
                        // A plain right value is appended to every member. Null members stay null
                        // instead of failing the type check, and addResult adds one entry per
                        // member, so the order and length match value1.
                        for (Object value1Member : value1) {
                            Object resultObj = null;                        
                            if (value1Member != null) {
                                resultObj = evaluateSingleValue(value1Member, right);
                            }
                            exprResult.addResult(audienceId, resultObj);
                        }
                    }
                }
                result = exprResult;
            } else {
            	// Mirror of the branch above, with the ExprResult on the right and its ids driving
            	// the loop.
            	ExprResult exprResult = new ExprResult();

                Set<IAudienceID> audienceIds = ((ExprResult) right).getAudienceIds();
                for (IAudienceID audienceId : audienceIds) {
                    List<Object> value2 = ((ExprResult) right).getResult(audienceId);
                    if (left instanceof List) {
                        List<Object> concatResult = evaluate((List<Object>) left, value2);
                        exprResult.setResult(audienceId, concatResult);
                    } else {
                        for (Object value2Member : value2) {
                            Object resultObj = null;
                            if (value2Member != null) {
                                resultObj = evaluateSingleValue(left, value2Member);
                            }
                            exprResult.addResult(audienceId, resultObj);
                        }
                    }
                }
                result = exprResult;
            }
        } else if (left instanceof List && right instanceof List) {
            // Two plain lists are joined position by position, and the result is cut to the
            // shorter list.
            result = evaluate((List<Object>) left, (List<Object>) right);
        } else if (left instanceof List) {
            // Unlike the ExprResult branches, null members are passed on to evaluateSingleValue
            // here. A null is not a String, so it raises a wrong-type error.
            List<Object> listResult = new LinkedList<Object>();
            for (Object value1Member : (List<Object>) left) {
                listResult.add(evaluateSingleValue(value1Member, right));
            }
            result = listResult;
        } else if (right instanceof List) {
            List<Object> listResult = new LinkedList<Object>();
            for (Object value2Member : (List<Object>) right) {
                listResult.add(evaluateSingleValue(left, value2Member));
            }
            result = listResult;
        } else {
            result = evaluateSingleValue(left, right);
        }
        
		return result;
	}
	
    /**
     * Returns null if either list is null. Otherwise the result has the length of the shorter
     * list, and a pair with a null on either side gives null. For example, ["a","b","c"] with
     * ["x",null] gives ["ax", null].
     */
    private List<Object> evaluate(List<Object> value1, List<Object> value2)
            throws EvaluationException {

        List<Object> result = new LinkedList<Object>();

        if (value1 == null || value2 == null) {
            return null;
        }

        //The result size should be set to the smallest array
        int size = value1.size();
        if (value1.size() > value2.size()) {
            size = value2.size();
        }

        //TODO: Should we consider the case where value1 < value2

        for (int i=0; i<size; i++) {
            Object resultObj = null;
            if (value1.get(i) != null && value2.get(i) != null) {
                resultObj = evaluateSingleValue(value1.get(i), value2.get(i));
            }
            result.add(resultObj);
        }

        return result;
    }
    
	/**
	 * A java.util.Date is first wrapped in CampaignDate, so both date types are joined as their
	 * toDateString text.
	 */
	protected Object evaluateSingleValue(Object value1, Object value2)
			throws EvaluationException {
		if (value1 instanceof Date) {
			value1 = new CampaignDate((Date) value1);
		}
		
		if (value1 instanceof CampaignDate) {
			value1 = ((CampaignDate) value1).toDateString();
		}
		
		if (value2 instanceof Date) {
			value2 = new CampaignDate((Date) value2);
		}
		
		if (value2 instanceof CampaignDate) {
			value2 = ((CampaignDate) value2).toDateString();
		}
		
		if (value1 instanceof String && value2 instanceof String) {
			return value1.toString() + value2.toString();
		}

		// Reports the position of the bad operand: 2 whenever value2 is not a String, and
		// otherwise 1. For example, (5,"x") reports 1, ("x",5) reports 2, and (5,6) reports 2.
		int wrongArgNum = 1;
		if (!(value2 instanceof String)) {
			wrongArgNum = 2;
		}
		
        Throwable t = new ExprEvalException(InteractErrorCode.WRONG_ARG_TYPE_ERROR,
                new Serializable[] { wrongArgNum, macroName, "String" });
        
        throw new EvaluationException(t);
	}
}
