// Stand-in for the third-party expression-parser library (no registry serves it): evaluates a tree by running each node's command on one stack.
package com.singularsys.jep.standard;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.Evaluator;
import com.singularsys.jep.Jep;
import com.singularsys.jep.PostfixMathCommandI;
import com.singularsys.jep.Variable;
import com.singularsys.jep.functions.If;
import com.singularsys.jep.functions.LazyLogical;
import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

import java.util.Stack;

/**
 * Children are pushed left to right, then the node's command pops them and pushes its result.
 * LazyLogical and If commands get the node and this evaluator instead and evaluate their children
 * themselves. One stack serves the whole evaluation, so a command can see the values pending
 * below its own arguments. Not thread-safe: one evaluator per Jep.
 */
public class FastEvaluator implements Evaluator {
    private final Stack<Object> stack = new Stack<Object>();

    @Override
    public void init(Jep jep) {
        // nothing to set up
    }

    @Override
    public Object evaluate(Node node) throws EvaluationException {
        stack.clear();
        return eval(node);
    }

    @Override
    public Object eval(Node node) throws EvaluationException {
        int depth = stack.size();
        visit(node);
        if (stack.size() != depth + 1) {
            throw new EvaluationException("Evaluation left " + (stack.size() - depth) + " values instead of one");
        }
        return stack.pop();
    }

    private void visit(Node node) throws EvaluationException {
        if (node instanceof ASTConstant) {
            stack.push(((ASTConstant) node).getValue());
        } else if (node instanceof ASTVarNode) {
            Variable var = ((ASTVarNode) node).getVar();
            if (var == null || !var.hasValidValue()) {
                throw new EvaluationException("Could not evaluate " + ((ASTVarNode) node).getName()
                        + ": no value set for the variable");
            }
            stack.push(var.getValue());
        } else if (node instanceof ASTFunNode) {
            PostfixMathCommandI pfmc = ((ASTFunNode) node).getPFMC();
            if (pfmc == null) {
                throw new EvaluationException("No command for " + ((ASTFunNode) node).getName());
            }
            if (pfmc instanceof LazyLogical) {
                stack.push(((LazyLogical) pfmc).evaluate(node, this));
            } else if (pfmc instanceof If) {
                stack.push(((If) pfmc).evaluate(node, this));
            } else {
                int depth = stack.size();
                int n = node.jjtGetNumChildren();
                for (int i = 0; i < n; i++) {
                    visit(node.jjtGetChild(i));
                }
                pfmc.setCurNumberOfParameters(n);
                pfmc.run(stack);
                if (stack.size() != depth + 1) {
                    throw new EvaluationException(((ASTFunNode) node).getName() + " did not leave exactly one result");
                }
            }
        } else {
            throw new EvaluationException("Cannot evaluate node " + node);
        }
    }
}
