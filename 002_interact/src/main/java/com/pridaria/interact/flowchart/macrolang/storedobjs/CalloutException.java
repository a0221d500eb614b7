package com.pridaria.interact.flowchart.macrolang.storedobjs;

import com.pridaria.interact.exceptions.InteractException;

/**
 * A checked Interact exception for callout failures; each constructor passes its arguments
 * straight to InteractException.
 */
public class CalloutException extends InteractException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new <code>CalloutException</code> instance with no detail.
	 */
	public CalloutException() {
		;
	}

	/**
	 * Constructs a new <code>CalloutException</code> instance with the
	 * specified detail message string.
	 * 
	 * @param s error message
	 */
	public CalloutException(String s) {
		super(s);
	}

	/**
	 * Constructs a new <code>CalloutException</code> instance with
	 * the specified nested exception.
	 * 
	 * @param throwable detailed exception
	 */
	public CalloutException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Constructs a new <code>CalloutException</code> instance with
	 * the specified detail message and nested exception.
	 * 
	 * @param s error message
	 * @param throwable detailed exception
	 */
	public CalloutException(String s, Throwable throwable) {
		super(s, throwable);
	}
}
