// Stand-in for the platform's unchecked exception for a programming error (second package of the same name).
package com.unica.campaign.core.exceptions.unchecked;

public class BugException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BugException(String message) {
		super(message);
	}
}
