// Stand-in for the platform's checked exception for a configuration element that cannot be read, written or placed.
package com.unica.manager.exceptions;

public class ConfigurationElementException extends AMSCheckedException {

	private static final long serialVersionUID = 1L;

	public ConfigurationElementException(String message) {
		super(message);
	}

	public ConfigurationElementException(String message, Throwable cause) {
		super(message, cause);
	}
}
