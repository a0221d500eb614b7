package com.pridaria.interact.evpatetl.exception;

/**
 * This exception is thrown when there is an configuration error related to ETL Engine.
 *
 */
public class ETLEngineConfigException extends Exception {
	
	/** serial UID */
	private static final long serialVersionUID = 123L;

	/**
	 * Message-only form, for configuration errors detected directly rather than raised from
	 * another exception.
	 */
	public ETLEngineConfigException(String msg) {
		super(msg);
	}
	
	public ETLEngineConfigException(String msg, Throwable t) {
		super(msg, t);
	}

}
