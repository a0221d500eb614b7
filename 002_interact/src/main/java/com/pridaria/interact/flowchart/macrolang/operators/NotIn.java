/*
 * Negates the In operator. run evaluates In against the operand stack, pops the value In left on
 * top, passes it through Not and pushes the negated result back. Both helpers receive this
 * operator's name.
 */
package com.pridaria.interact.flowchart.macrolang.operators;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.functions.PostfixMathCommand;

import java.util.Stack;

public class NotIn extends PostfixMathCommand {

	private static final long serialVersionUID = -8082946870328182590L;

	protected final String macroName;

	public NotIn() {
		this("Not In");
	}

	public NotIn(String macroName) {
		this.macroName = macroName;
		this.numberOfParameters = 2;
	}

	public void run(Stack<Object> stack) throws EvaluationException {
		In inOperator = new In(macroName);
		inOperator.run(stack);
		Object inReturn = stack.pop();

		Not notOperator = new Not(macroName);
		Object result = notOperator.evaluateValue(inReturn);
		stack.push(result);
	}

}
