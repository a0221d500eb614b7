// Stand-in for the third-party expression-parser library (no registry serves it): base checked exception.
package com.singularsys.jep;

public class JepException extends Exception {
    private static final long serialVersionUID = 1L;

    public JepException() {
        super();
    }

    public JepException(String message) {
        super(message);
    }

    public JepException(String message, Throwable cause) {
        super(message, cause);
    }

    public JepException(Throwable cause) {
        super(cause);
    }
}
