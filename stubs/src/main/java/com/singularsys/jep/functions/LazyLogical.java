// Stand-in for the third-party expression-parser library (no registry serves it): AND/OR that evaluate the right operand only when needed.
package com.singularsys.jep.functions;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Evaluator;
import com.singularsys.jep.parser.Node;

import java.util.Stack;

/**
 * The evaluator hands the node to evaluate(Node, Evaluator) instead of pushing both operands,
 * so the right operand is only evaluated when the left one does not decide the result.
 */
public class LazyLogical extends PostfixMathCommand {
    private static final long serialVersionUID = 1L;

    public static final int AND = 0;
    public static final int OR = 1;

    private final int operation;
    /** true: results are Boolean; false: 1.0 / 0.0. */
    private final boolean booleanResults;

    public LazyLogical(int operation, boolean booleanResults) {
        this.operation = operation;
        this.booleanResults = booleanResults;
        this.numberOfParameters = 2;
    }

    public Object evaluate(Node node, Evaluator pv) throws EvaluationException {
        boolean left = truth(pv.eval(node.jjtGetChild(0)));
        if (operation == AND && !left) {
            return result(false);
        }
        if (operation == OR && left) {
            return result(true);
        }
        return result(truth(pv.eval(node.jjtGetChild(1))));
    }

    /** Both operands already evaluated. */
    @Override
    public void run(Stack<Object> stack) throws EvaluationException {
        checkStack(stack);
        boolean right = truth(stack.pop());
        boolean left = truth(stack.pop());
        stack.push(result(operation == AND ? left && right : left || right));
    }

    private Object result(boolean value) {
        if (booleanResults) {
            return Boolean.valueOf(value);
        }
        return value ? 1.0 : 0.0;
    }

    private static boolean truth(Object value) throws EvaluationException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0.0;
        }
        throw new EvaluationException("Logical operator needs a Boolean or a Number, found " + value);
    }
}
