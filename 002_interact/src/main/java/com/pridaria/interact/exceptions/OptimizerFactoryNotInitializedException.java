package com.pridaria.interact.exceptions;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

/**
 * Exception thrown when the optimizer factory has not been initialized
 *
 */
public class OptimizerFactoryNotInitializedException extends SystemException {
	/**
	 * This serialVersionUID is shared with other classes; that is harmless, because the value only
	 * has to match per class.
	 */
	private static final long serialVersionUID = 3305155803789730471L;

	/**
	 * Default constructor for a OptimizerFactoryNotInitializedException
	 */
	protected OptimizerFactoryNotInitializedException() {
	}

	/**
	 * 
	 * @param key
	 *            - The key to a locale friendly message for the exception
	 */
	public OptimizerFactoryNotInitializedException(ErrorCodeWithBundle key) {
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
	public OptimizerFactoryNotInitializedException(ErrorCodeWithBundle key, Serializable[] args) {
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
	public OptimizerFactoryNotInitializedException(ErrorCodeWithBundle key, Serializable[] args, Throwable cause) {
		// The cause is chained, so the underlying initialization failure stays visible in stack
		// traces.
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
	public OptimizerFactoryNotInitializedException(ErrorCodeWithBundle key, Serializable[] args, Throwable cause, String internalDetails) {
		// The internal details go to the superclass as an extra diagnostic string, separate from
		// the localised message.
		super(key, args, cause, internalDetails);
	}
}
