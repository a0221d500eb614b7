package com.pridaria.interact.evpatetl.exception;

/**
 * This exception is thrown when there is an exception related to database operation
 *
 */
public class MigrationDAOException extends Exception {
	
	/** serial UID */
	private static final long serialVersionUID = 123L;

	/**
	 * Message-only form; use the two-argument constructor to keep the underlying JDBC cause.
	 */
	public MigrationDAOException(String msg) {
		super(msg);
	}
	
	public MigrationDAOException(String msg, Throwable t) {
		super(msg, t);
	}

}
