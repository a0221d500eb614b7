// Stand-in for the platform's error-code contract: a code, its message key and an English message pattern.
package com.unica.campaign.core.exceptions;

/**
 * An error code that can be turned into a message. The product's error code enums implement it.
 */
public interface ErrorCodeWithBundle {

	/** The stable code reported to clients and written to error tables. */
	String getErrorCode();

	/** The key of the message in its resource bundle. */
	String getResourceKey();

	/** The English message, a {@link java.text.MessageFormat} pattern whose {0}, {1}... are the exception's arguments. */
	String getMessage();
}
