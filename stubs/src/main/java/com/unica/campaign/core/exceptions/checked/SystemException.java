// Stand-in for the platform's checked base exception: carries an error code, its arguments and a readable message.
package com.unica.campaign.core.exceptions.checked;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;

public class SystemException extends Exception {

	private static final long serialVersionUID = 1L;

	private ErrorCodeWithBundle errorCode;
	private Serializable[] arguments;
	private String internalDetails;

	protected SystemException() {
		super();
	}

	public SystemException(ErrorCodeWithBundle errorCode) {
		this(errorCode, null, null, null);
	}

	public SystemException(ErrorCodeWithBundle errorCode, Serializable... arguments) {
		this(errorCode, arguments, null, null);
	}

	public SystemException(ErrorCodeWithBundle errorCode, Serializable[] arguments, Throwable cause) {
		this(errorCode, arguments, cause, null);
	}

	public SystemException(ErrorCodeWithBundle errorCode, Serializable[] arguments, Throwable cause,
			String internalDetails) {
		super(cause);
		this.errorCode = errorCode;
		this.arguments = arguments;
		this.internalDetails = internalDetails;
	}

	public ErrorCodeWithBundle getErrorCodeWithBundle() {
		return errorCode;
	}

	/** The same error code; callers read {@code getErrorCode()} from it. */
	public ErrorCodeWithBundle getErrorCodeEnum() {
		return errorCode;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public Serializable[] getSerializableArguments() {
		return arguments;
	}

	public String getInternalDetails() {
		return internalDetails;
	}

	@Override
	public String getMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}

	@Override
	public String getLocalizedMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}

	/**
	 * "[code] message with arguments", followed by the internal details when given. Without an
	 * error code, the message of the cause (if any) is used.
	 */
	public String getLocalizedMessage(Locale locale) {
		if (errorCode == null) {
			return getCause() != null ? getCause().toString() : null;
		}
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(errorCode.getErrorCode()).append("] ");
		sb.append(formatMessage(errorCode, arguments, locale));
		if (internalDetails != null && internalDetails.length() > 0) {
			sb.append(" - ").append(internalDetails);
		}
		return sb.toString();
	}

	private static String formatMessage(ErrorCodeWithBundle code, Object[] args, Locale locale) {
		String pattern = code.getMessage();
		if (pattern == null) {
			pattern = code.getResourceKey();
		}
		try {
			return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale)
					.format(args == null ? new Object[0] : args);
		} catch (IllegalArgumentException e) {
			StringBuilder sb = new StringBuilder(pattern);
			if (args != null) {
				for (Object arg : args) {
					sb.append(' ').append(arg);
				}
			}
			return sb.toString();
		}
	}
}
