// Stand-in for the third-party expression-parser library (no registry serves it): an error while evaluating a parsed expression.
package com.singularsys.jep;

public class EvaluationException extends JepException {
    private static final long serialVersionUID = 1L;

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvaluationException(Throwable cause) {
        super(cause);
    }
}
