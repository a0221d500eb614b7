// Stand-in for the third-party expression-parser library (no registry serves it): a syntax error in an expression.
package com.singularsys.jep;

public class ParseException extends JepException {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
