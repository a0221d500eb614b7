package com.pridaria.interact.exceptions;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

/**
 * Exception for error conditions when getting offers by SQL.
 * 
 *
 */
public class OffersBySQLException extends SystemException {
	/**
	 * A serialVersionUID of zero is fixed, so serialized compatibility across changes to this
	 * class has to be kept by hand.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Default constructor for a OffersBySQLException
	 */
	protected OffersBySQLException() {
	}

	/**
	 * 
	 * @param key
	 *            - The key to a locale friendly message for the exception
	 */
	public OffersBySQLException(ErrorCodeWithBundle key) {
		// The no-argument constructor is protected, so outside code must always supply a key.
		super(key);
	}

	/**
	 * 
	 * @param key
	 *            - The key to a locale friendly message for the exception
	 * @param args
	 *            - The dynamic part of the locale message for the exception
	 */
	public OffersBySQLException(ErrorCodeWithBundle key, Serializable[] args) {
		// The args fill the placeholders of the message that the key selects, in order.
		super(key, args);
	}

	/**
	 * 
	 * @param key
	 *            - The key to a locale friendly message for the exception
	 * @param args
	 *            - The dynamic part of the locale message for the exception
	 * @param cause
	 *            - {@inheritDoc}
	 */
	public OffersBySQLException(ErrorCodeWithBundle key, Serializable[] args, Throwable cause) {
		// The cause is chained, so the underlying SQL failure stays visible in stack traces.
		super(key, args, cause);
	}

	/**
	 * 
	 * @param key
	 *            - The generalised resource key which can be used to create a
	 *            localised message
	 * @param args
	 *            - The arguments associated with the resource key
	 * @param cause
	 *            - {@inheritDoc}
	 * @param internalDetails
	 *            - Additional details about this exception.<br>
	 *            The details may make reference to more obscure internal logic
	 *            and are therefore not in a readable form
	 */
	public OffersBySQLException(ErrorCodeWithBundle key, Serializable[] args, Throwable cause, String internalDetails) {
		// The internal details go to the superclass as an extra diagnostic string, separate from
		// the localised message.
		super(key, args, cause, internalDetails);
	}
}
