package com.pridaria.interact.evpatetl.exception;

/**
 * This exception is thrown when there is incorrect or unsupported data encountered during migration.
 *
 */
public class MigrationDataException extends Exception {
	
	/** serial UID */
	private static final long serialVersionUID = 123L;

	/**
	 * Message-only form, for bad or unsupported data detected without an underlying exception.
	 */
	public MigrationDataException(String msg) {
		super(msg);
	}
	
	public MigrationDataException(String msg, Throwable t) {
		super(msg, t);
	}

}
