package com.pridaria.interact.exceptions;

/**
 * Thrown by the core Interact classes to indicate that something went wrong
 * while processing a request. This exception should be caught by the API/Server
 * layer to be handled appropriately.
 */
public class InvalidInputDataException extends Exception {
	/**
	 * The fixed serial version keeps serialized instances readable across builds that leave the
	 * class's serialized form unchanged.
	 */
	private static final long serialVersionUID = 2L;

	public InvalidInputDataException() {
		super();
	}

	public InvalidInputDataException(Throwable cause) {
		super(cause);
	}

	public InvalidInputDataException(String message) {
		super(message);
	}

	public InvalidInputDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
