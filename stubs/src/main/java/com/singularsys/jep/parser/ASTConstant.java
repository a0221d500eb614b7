// Stand-in for the third-party expression-parser library (no registry serves it): a literal number or string in the tree.
package com.singularsys.jep.parser;

public class ASTConstant extends Node {
    private final Object value;

    public ASTConstant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
