// Stand-in for the platform's base checked exception.
package com.unica.manager.exceptions;

public class AMSCheckedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AMSCheckedException(String message) {
		super(message);
	}

	public AMSCheckedException(String message, Throwable cause) {
		super(message, cause);
	}
}
