package com.pridaria.interact.exceptions;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

/**
 * Exception thrown when accessing data fails
 *
 */
public class DataAccessException extends SystemException {
	/**
	 * A fixed serialVersionUID keeps instances that were already serialized readable only while
	 * the field layout stays compatible.
	 */
	private static final long serialVersionUID = 3074662261385855569L;

	/**
	 * Default constructor for a DataAccessException
	 */
	protected DataAccessException() {
		// The no-argument constructor is protected, so only subclasses can create an exception
		// with no key.
		super();
	}

	/**
	 * @param key - The key to a locale friendly message for the exception
	 */
	public DataAccessException(ErrorCodeWithBundle key) {
		super(key);
	}

	/**
	 * @param key - The key to a locale friendly message for the exception
	 * @param arguments - The dynamic part of the locale message for the exception
	 */
	public DataAccessException(ErrorCodeWithBundle key, Serializable... arguments) {
		// The arguments fill the placeholders of the message that the key selects, in order.
		super(key, arguments);
	}

	/**
	 * @param key - The key to a locale friendly message for the exception
	 * @param arguments - The dynamic part of the locale message for the exception
	 * @param cause - {@inheritDoc}
	 */
	public DataAccessException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause) {
		super(key, arguments, cause);
	}

	/**
	 * 
	 * @param key - The generalised resource key which can be used to create a localised message
	 * @param arguments - The arguments associated with the resource key
	 * @param cause - {@inheritDoc}
	 * @param detailMsg - Additional details about this exception.<br>
	 * The details may make reference to more obscure internal logic and are therefore not in a readable form
	 */
	public DataAccessException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause, String detailMsg) {
		// The detail message is kept apart from the localised text and is meant for diagnostics.
		super(key, arguments, cause, detailMsg);
	}
}
