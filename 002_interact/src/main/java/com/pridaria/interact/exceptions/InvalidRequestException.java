/*
 * Checked exception that wraps an underlying throwable and records the identifier of the session
 * involved.
 */
package com.pridaria.interact.exceptions;

public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = -4572980956409747270L;
	private String sessionId;

	public InvalidRequestException(String sessionId, Throwable t) {
		// Passing the throwable as cause also sets this exception's message to the cause's
		// toString, or null if none.
		super(t);
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}
}
