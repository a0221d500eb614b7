package com.pridaria.interact.exceptions;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

/**
 * Exception thrown when a flowchart fails validation. Keeps the key and
 * arguments it was created with.
 * 
 *
 */
public class FlowchartValidationException extends SystemException {
	/**
	 * A fixed serialVersionUID means field changes, such as the two fields below, must stay
	 * compatible with instances that were already serialized.
	 */
	private static final long serialVersionUID = -1356254585299259388L;
	/**
	 * The key is stored here as well as being passed to the superclass, so getKey can return
	 * exactly what the caller supplied.
	 */
	private ErrorCodeWithBundle key;
	private Serializable[] arguments;

	/**
	 * Default constructor for a FlowchartValidationException
	 */
	protected FlowchartValidationException() {
	}

	/**
	 * @param key
	 *            - The key used to retrieve a localised message
	 */
	public FlowchartValidationException(ErrorCodeWithBundle key) {
		// Every public constructor delegates down to the four-argument one, so key and arguments
		// are always recorded; missing parts become null.
		this(key, null);
	}

	/**
	 * @param key
	 *            - The key used to retrieve a localised message <br>
	 * @param arguments
	 *            - The arguments to go with the key
	 */
	public FlowchartValidationException(ErrorCodeWithBundle key, Serializable[] arguments) {
		this(key, arguments, null);
	}

	/**
	 * @param key
	 *            - The key used to retrieve a localised message <br>
	 * @param arguments
	 *            - The arguments to go with the key
	 * @param cause
	 *            - {@inheritDoc}
	 */
	public FlowchartValidationException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause) {
		this(key, arguments, cause, null);
	}

	/**
	 * @param key
	 *            - The key used to retrieve a localised message <br>
	 * @param arguments
	 *            - The arguments to go with the key
	 * @param cause
	 *            - {@inheritDoc}
	 * @param internalDetails
	 *            - Additional details about this exception.
	 */
	public FlowchartValidationException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause, String internalDetails) {
		// The superclass must be called first, because Java requires super() to come before the
		// fields are assigned.
		super(key, arguments, cause, internalDetails);
		this.key = key;
		this.arguments = arguments;
	}
	
	public ErrorCodeWithBundle getKey() {
		return key;
	}
	
	@Override
	public Serializable[] getArguments() {
		// Returns the stored array itself, which may be null when the exception was built from the
		// key alone.
		return arguments;
	}

}
