package com.pridaria.interact.cache.loaderwriter;

/**
 * UC Interact exception class signaling Cache Loader data access errors.
 *
 */
public class InteractDataAccessException extends Exception {
	/**
	 * Fixed serial id so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 4401300251779318683L;

	public InteractDataAccessException(String message) {
		super(message);
	}
	
	public InteractDataAccessException(Throwable t){
		super(t);
	}
	
	public InteractDataAccessException(String message, Throwable t){
		super(message, t);
	}
}
