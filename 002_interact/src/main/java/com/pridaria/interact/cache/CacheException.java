/*
 * Checked cache error built on the campaign SystemException, carrying an error key with its
 * bundle, optional message arguments, a cause and a detail message, each passed straight to the
 * matching superclass constructor.
 */
package com.pridaria.interact.cache;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.Serializable;

public class CacheException extends SystemException {

	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	protected CacheException() {
		super();
	}

	public CacheException(ErrorCodeWithBundle key) {
		super(key);
	}

	public CacheException(ErrorCodeWithBundle key, Serializable[] arguments) {
		super(key, arguments);
	}

	public CacheException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause) {
		super(key, arguments, cause);
	}

	public CacheException(ErrorCodeWithBundle key, Serializable[] arguments, Throwable cause, String detailMsg) {
		super(key, arguments, cause, detailMsg);
	}

	/**
	 * Wraps a bare cause with no error key: the no-argument super constructor runs first and the
	 * cause is attached afterwards through initCause.
	 */
	public CacheException(Throwable cause) {
		super();
		this.initCause(cause);
	}

}
