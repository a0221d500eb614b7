package com.ibm.interact.offerorchestration.exception;

/**
 * Thrown by an inbound gateway when a message lacks information needed to build the Interact
 * API calls (e.g. a mandatory event parameter).
 */
public class RequiredAttributeMissingException extends Exception {

	/**
	 * Fixed, so serialized instances stay compatible while the class is unchanged.
	 */
	private static final long serialVersionUID = -6383018465530414466L;

	public RequiredAttributeMissingException(String message) {
		super(message);
	}
}
