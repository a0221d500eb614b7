// Stand-in for the third-party expression-parser library (no registry serves it): writes a tree back as expression text.
package com.singularsys.jep;

import com.singularsys.jep.parser.ASTConstant;
import com.singularsys.jep.parser.ASTFunNode;
import com.singularsys.jep.parser.ASTVarNode;
import com.singularsys.jep.parser.Node;

/**
 * The text parses back to the same tree: every operation is bracketed, strings are double-quoted
 * with backslash escapes and lists are written in curly brackets.
 */
public class PrintVisitor {
    public String toString(Node node) {
        StringBuilder sb = new StringBuilder();
        print(node, sb);
        return sb.toString();
    }

    private void print(Node node, StringBuilder sb) {
        if (node instanceof ASTConstant) {
            printConstant(((ASTConstant) node).getValue(), sb);
        } else if (node instanceof ASTVarNode) {
            sb.append(((ASTVarNode) node).getName());
        } else if (node instanceof ASTFunNode) {
            ASTFunNode fun = (ASTFunNode) node;
            if (fun.isOperator() && fun.jjtGetNumChildren() == 2) {
                sb.append('(');
                print(fun.jjtGetChild(0), sb);
                sb.append(' ').append(fun.getName()).append(' ');
                print(fun.jjtGetChild(1), sb);
                sb.append(')');
            } else if (fun.isOperator()) {
                sb.append('(').append(fun.getName()).append(' ');
                print(fun.jjtGetChild(0), sb);
                sb.append(')');
            } else if (fun.getPFMC() instanceof NodeFactory.ListCommand) {
                printChildren(fun, sb, '{', '}');
            } else {
                sb.append(fun.getName());
                printChildren(fun, sb, '(', ')');
            }
        } else {
            sb.append(node);
        }
    }

    private void printChildren(Node node, StringBuilder sb, char open, char close) {
        sb.append(open);
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            print(node.jjtGetChild(i), sb);
        }
        sb.append(close);
    }

    private void printConstant(Object value, StringBuilder sb) {
        if (value instanceof String) {
            sb.append('"');
            String s = (String) value;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            sb.append('"');
        } else if (value instanceof Number && ((Number) value).doubleValue() < 0) {
            sb.append("(- ").append(-((Number) value).doubleValue()).append(')');
        } else {
            sb.append(value);
        }
    }
}
