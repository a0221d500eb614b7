package com.pridaria.interact.session.profiledataservice;

/**
 * This exception may be thrown by the loadData() method of custom implementations 
 * for the IInteractProfileDataService interface. For more details, see the method 
 * documentation.
 */
public class AudienceNotFoundException extends Exception {

	/**
	 * Fixed version id, so that serialized instances stay readable if this class changes without
	 * altering its fields.
	 */
	private static final long serialVersionUID = -8616944165976753929L;
	
	
	/**
	 * Default constructor
	 */
	public AudienceNotFoundException() {
		// No message and no cause, so getMessage() returns null.
		super();
		
	}
	
	/**
	 * Create an exception with specified error message
	 * 
	 * @param message	Error message
	 */
	public AudienceNotFoundException(String message) {
		super(message);
	}
	
	/**
	 * Create an exception with specified cause
	 * 
	 * @param cause		Cause of the exception
	 */
	public AudienceNotFoundException(Throwable cause) {
		super(cause);
	}
}
