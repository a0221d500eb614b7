// Stand-in for the third-party expression-parser library (no registry serves it): if(condition, then, else), evaluating only the chosen branch.
package com.singularsys.jep.functions;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Evaluator;
import com.singularsys.jep.parser.Node;

import java.util.Stack;

/**
 * The evaluator hands the node to evaluate(Node, Evaluator), so only the branch the condition
 * selects is evaluated.
 */
public class If extends PostfixMathCommand {
    private static final long serialVersionUID = 1L;

    public If() {
        numberOfParameters = 3;
    }

    public Object evaluate(Node node, Evaluator pv) throws EvaluationException {
        boolean condition = truth(pv.eval(node.jjtGetChild(0)));
        return pv.eval(node.jjtGetChild(condition ? 1 : 2));
    }

    /** All three arguments already evaluated. */
    @Override
    public void run(Stack<Object> stack) throws EvaluationException {
        checkStack(stack);
        Object elseValue = stack.pop();
        Object thenValue = stack.pop();
        stack.push(truth(stack.pop()) ? thenValue : elseValue);
    }

    private static boolean truth(Object value) throws EvaluationException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0.0;
        }
        throw new EvaluationException("If needs a Boolean or a Number condition, found " + value);
    }
}
