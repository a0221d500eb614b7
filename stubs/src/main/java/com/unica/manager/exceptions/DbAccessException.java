// Stand-in for the platform's checked exception for a failure reading stored data-source credentials.
package com.unica.manager.exceptions;

public class DbAccessException extends AMSCheckedException {

	private static final long serialVersionUID = 1L;

	public DbAccessException(String message) {
		super(message);
	}

	public DbAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
