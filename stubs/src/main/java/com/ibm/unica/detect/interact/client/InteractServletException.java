// Stand-in for the pattern-evaluation server client's failure (not in this tree).
package com.ibm.unica.detect.interact.client;

public class InteractServletException extends Exception {

    private static final long serialVersionUID = 1L;

    /** No connection to the server could be made, or it broke off. */
    public static final int CONNECTION_FAILED = -1;
    /** The server answered with something that is not a state list. */
    public static final int INVALID_RESPONSE = -2;
    /** The client was shut down. */
    public static final int CLIENT_SHUT_DOWN = -3;

    private final int returnCode;
    private final Throwable internalException;

    /** @param returnCode one of the constants here, or the HTTP status the server answered with */
    public InteractServletException(String message, int returnCode, Throwable internalException) {
        super(message, internalException);
        this.returnCode = returnCode;
        this.internalException = internalException;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Throwable getInternalException() {
        return internalException;
    }
}
