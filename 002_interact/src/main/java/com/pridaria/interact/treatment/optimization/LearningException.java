package com.pridaria.interact.treatment.optimization;

/**
 * Exception for learning related errors, thrown by {@link com.pridaria.interact.treatment.optimization.v2.ILearning}
 * implementations.
 */
public class LearningException extends Exception {

	/**
	 * Exceptions are Serializable; the fixed ID keeps instances written with this class readable
	 * as long as its fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public LearningException() {
	}

	/**
	 * Constructor with message.
	 * @param message the detail message.
	 */
	public LearningException(String message) {
		super(message);
	}

	/**
	 * Constructor with message and cause.
	 * @param message the detail message.
	 * @param cause the cause. A <tt>null</tt> value is permitted.
	 */
	public LearningException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor with cause.
	 * @param cause the cause. A <tt>null</tt> value is permitted.
	 */
	public LearningException(Throwable cause) {
		super(cause);
	}
}
