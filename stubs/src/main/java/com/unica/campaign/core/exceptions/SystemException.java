// Stand-in for the platform's unchecked system exception (a message and a cause).
package com.unica.campaign.core.exceptions;

public class SystemException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
