// Stand-in for the third-party expression-parser library (no registry serves it): base of functions and operators run on the evaluator's stack.
package com.singularsys.jep.functions;

import com.singularsys.jep.EvaluationException;
import com.singularsys.jep.PostfixMathCommandI;

import java.io.Serializable;
import java.util.Stack;

public abstract class PostfixMathCommand implements PostfixMathCommandI, Serializable {
    private static final long serialVersionUID = 1L;

    /** Fixed argument count, or -1 for any count. */
    protected int numberOfParameters;
    /** Argument count of the call being run. */
    protected int curNumberOfParameters;
    private String name;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getNumberOfParameters() {
        return numberOfParameters;
    }

    @Override
    public void setCurNumberOfParameters(int n) {
        curNumberOfParameters = n;
    }

    @Override
    public boolean checkNumberOfParameters(int n) {
        return numberOfParameters == -1 || numberOfParameters == n;
    }

    /**
     * Fails when the stack holds fewer values than the command takes: its fixed count, or the
     * current call's count when the count is open.
     */
    protected void checkStack(Stack<Object> stack) throws EvaluationException {
        int required = numberOfParameters >= 0 ? numberOfParameters : curNumberOfParameters;
        if (stack == null || stack.size() < required) {
            throw new EvaluationException("Stack holds fewer values than the " + required
                    + " argument(s) of " + (name == null ? getClass().getSimpleName() : name));
        }
    }
}
