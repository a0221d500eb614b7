package com.pridaria.interact.treatment.optimization;

/**
 * Exception for optimizer related errors. 
 * User would deal with this when extending optimizer APIs. Otherwise, please ignore it.
 */
public class OptimizerException extends Exception {
	
	/**
	 * Fixed serialization version; change it only if the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Constructor.
     */
    public OptimizerException() {
    }

    /**
     * Constructor with message.
     * @param message the detail message. 
     * @see java.lang.Exception#Exception(java.lang.String)
     */
    public OptimizerException(String message) {
        super(message);
    }

    /**
     * Constructor with cause.
     * @param cause the cause. A <tt>null</tt> value is permitted.
     * @see java.lang.Exception#Exception(java.lang.Throwable)
     */
    public OptimizerException(Throwable cause) {
        super(cause);
    }

}
