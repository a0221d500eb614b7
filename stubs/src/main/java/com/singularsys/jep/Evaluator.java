// Stand-in for the third-party expression-parser library (no registry serves it): evaluates a node tree.
package com.singularsys.jep;

import com.singularsys.jep.parser.Node;

public interface Evaluator {
    void init(Jep jep);

    /** Evaluates a whole tree from a fresh state. */
    Object evaluate(Node node) throws EvaluationException;

    /** Evaluates one sub-tree; may be called again from inside a command that evaluates its own children. */
    Object eval(Node node) throws EvaluationException;
}
