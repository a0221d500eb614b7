/*
 * Plain checked exception for cache failures, built from a message, a cause, or both, with no
 * error key.
 */
package com.pridaria.interact.cache;

public class InteractCacheException extends Exception {

	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = 3997418141452566463L;

	public InteractCacheException(String message) {
		super(message);
	}
	
	public InteractCacheException(Throwable t) {
		super(t);
	}
	
	public InteractCacheException(String message, Throwable t) {
		super(message, t);
	}

}
