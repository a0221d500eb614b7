package com.pridaria.interact.evpatetl.exception;

/**
 * This exception is thrown when there is an configuration error related to migration engine.
 *
 */
public class MigrationConfigException extends Exception {
	
	/** serial UID */
	private static final long serialVersionUID = 123L;

	/**
	 * Message-only form, for configuration errors found without an underlying cause to chain.
	 */
	public MigrationConfigException(String msg) {
		super(msg);
	}
	
	public MigrationConfigException(String msg, Throwable t) {
		super(msg, t);
	}

}
