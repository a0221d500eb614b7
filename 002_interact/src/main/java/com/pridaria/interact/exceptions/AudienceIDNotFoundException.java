package com.pridaria.interact.exceptions;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;

import java.io.Serializable;

/**
 * Exception for a lookup by audience ID that is not found. 
 * 
 *
 */
public class AudienceIDNotFoundException extends ProfileManagerException {
	/**
	 * A serialVersionUID of zero is fixed, so adding or removing fields here will not by itself
	 * make serialized instances incompatible; that must be managed by hand.
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * Default constructor for an AudienceIDNotFoundException
	 */
	public AudienceIDNotFoundException() {
	}

	/**
	 * 
	 * @param key
	 *            - The key to a locale friendly message for the exception
	 */
	public AudienceIDNotFoundException(ErrorCodeWithBundle key) {
		// Being a ProfileManagerException, this is also caught by handlers written for profile
		// manager failures, so catch it first when the missing audience needs separate handling.
		super(key);
	}

	/**
	 * 
	 * @param key
	 *            - The key to a locale friendly message for the exception
	 * @param args
	 *            - The dynamic part of the locale message for the exception
	 */
	public AudienceIDNotFoundException(ErrorCodeWithBundle key, Serializable[] args) {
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
	public AudienceIDNotFoundException(ErrorCodeWithBundle key, Serializable[] args, Throwable cause) {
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
	public AudienceIDNotFoundException(ErrorCodeWithBundle key, Serializable[] args, Throwable cause, String internalDetails) {
		// The internal details travel alongside the localised message and are meant for logs
		// rather than end users.
		super(key, args, cause, internalDetails);
	}
}
