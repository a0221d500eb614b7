// Stand-in for the platform's unchecked exception for a programming error.
package com.unica.campaign.core.exceptions;

public class BugException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BugException(String message) {
		super(message);
	}
}
