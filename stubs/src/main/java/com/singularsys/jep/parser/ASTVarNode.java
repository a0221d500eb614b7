// Stand-in for the third-party expression-parser library (no registry serves it): a variable reference in the tree.
package com.singularsys.jep.parser;

import com.singularsys.jep.Variable;

public class ASTVarNode extends Node {
    private final int id;
    private Variable var;

    /** id is a free tag kept with the node. */
    public ASTVarNode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Variable getVar() {
        return var;
    }

    public void setVar(Variable var) {
        this.var = var;
    }

    public String getName() {
        return var == null ? null : var.getName();
    }

    /** The variable's current value, null when it has none. */
    public Object getValue() {
        return var == null ? null : var.getValue();
    }
}
