// Stand-in for the upgrade framework's "stop the whole upgrade" exception (not in this tree).
package com.pridaria.migration.common;

public class AbortException extends Exception {

    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }

    public AbortException(String message, Throwable cause) {
        super(message, cause);
    }
}
