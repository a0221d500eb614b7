// Stand-in for the third-party expression-parser library (no registry serves it): what the evaluator needs of a function or operator.
package com.singularsys.jep;

import java.util.Stack;

public interface PostfixMathCommandI {
    /** Name the command was registered under (may be null). */
    String getName();

    /** Fixed argument count, or -1 for any count. */
    int getNumberOfParameters();

    /** Tells the command how many arguments the current call has pushed. */
    void setCurNumberOfParameters(int n);

    /** Whether a call with n arguments is allowed; checked by the parser. */
    boolean checkNumberOfParameters(int n);

    /** Pops the current call's arguments (last argument on top) and pushes one result. */
    void run(Stack<Object> stack) throws EvaluationException;
}
