// Stand-in for the platform's unchecked failure of a call to a remote platform service.
package com.unica.management.common.util;

public class ProxyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
