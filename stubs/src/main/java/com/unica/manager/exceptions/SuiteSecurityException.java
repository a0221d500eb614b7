// Stand-in for the platform's checked exception for a failure of the platform's user and security service.
package com.unica.manager.exceptions;

public class SuiteSecurityException extends AMSCheckedException {

	private static final long serialVersionUID = 1L;

	public SuiteSecurityException(String message) {
		super(message);
	}

	public SuiteSecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
