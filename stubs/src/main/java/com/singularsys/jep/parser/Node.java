// Stand-in for the third-party expression-parser library (no registry serves it): a node of a parsed expression tree.
package com.singularsys.jep.parser;

public abstract class Node {
    private static final Node[] NONE = new Node[0];

    private Node parent;
    private Node[] children = NONE;

    public void jjtSetParent(Node parent) {
        this.parent = parent;
    }

    public Node jjtGetParent() {
        return parent;
    }

    /** Puts child at index i, replacing the child there if any. */
    public void jjtAddChild(Node child, int i) {
        if (i >= children.length) {
            Node[] grown = new Node[i + 1];
            System.arraycopy(children, 0, grown, 0, children.length);
            children = grown;
        }
        children[i] = child;
    }

    public Node jjtGetChild(int i) {
        return children[i];
    }

    public int jjtGetNumChildren() {
        return children.length;
    }
}
