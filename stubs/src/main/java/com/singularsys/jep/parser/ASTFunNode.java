// Stand-in for the third-party expression-parser library (no registry serves it): a function call, operator or list in the tree.
package com.singularsys.jep.parser;

import com.singularsys.jep.Operator;
import com.singularsys.jep.PostfixMathCommandI;

public class ASTFunNode extends Node {
    private final String name;
    private final PostfixMathCommandI pfmc;
    private final Operator operator;

    /** operator is null for a function call or a list. */
    public ASTFunNode(String name, PostfixMathCommandI pfmc, Operator operator) {
        this.name = name;
        this.pfmc = pfmc;
        this.operator = operator;
    }

    public String getName() {
        return name;
    }

    public PostfixMathCommandI getPFMC() {
        return pfmc;
    }

    public Operator getOperator() {
        return operator;
    }

    public boolean isOperator() {
        return operator != null;
    }
}
