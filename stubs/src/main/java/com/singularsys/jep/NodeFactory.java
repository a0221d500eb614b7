// Stand-in for the third-party expression-parser library (no registry serves it): builds the nodes of a parsed tree.
package com.singularsys.jep;

import com.singularsys.jep.functions.PostfixMathCommand;
import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class NodeFactory {
    public static final String LIST_NAME = "LIST";

    public ASTConstant buildConstantNode(Object value) {
        return new ASTConstant(value);
    }

    public ASTVarNode buildVariableNode(Variable var) {
        ASTVarNode node = new ASTVarNode(0);
        node.setVar(var);
        return node;
    }

    public ASTFunNode buildFunctionNode(String name, PostfixMathCommandI pfmc, List<Node> args) {
        return attach(new ASTFunNode(name, pfmc, null), args);
    }

    public ASTFunNode buildOperatorNode(Operator op, List<Node> args) {
        return attach(new ASTFunNode(op.getSymbol(), op.getPFMC(), op), args);
    }

    /** A node whose value is a java.util.List of its children's values. */
    public ASTFunNode buildListNode(List<Node> elements) {
        return attach(new ASTFunNode(LIST_NAME, new ListCommand(), null), elements);
    }

    private static ASTFunNode attach(ASTFunNode parent, List<Node> children) {
        for (int i = 0; i < children.size(); i++) {
            Node child = children.get(i);
            child.jjtSetParent(parent);
            parent.jjtAddChild(child, i);
        }
        return parent;
    }

    /** Collects its arguments, in order, into a list. */
    public static class ListCommand extends PostfixMathCommand {
        private static final long serialVersionUID = 1L;

        public ListCommand() {
            numberOfParameters = -1;
            setName(LIST_NAME);
        }

        @Override
        public void run(Stack<Object> stack) throws EvaluationException {
            checkStack(stack);
            List<Object> list = new ArrayList<Object>(curNumberOfParameters);
            for (int i = 0; i < curNumberOfParameters; i++) {
                list.add(0, stack.pop());
            }
            stack.push(list);
        }
    }
}
