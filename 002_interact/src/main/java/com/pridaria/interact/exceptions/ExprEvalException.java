package com.pridaria.interact.exceptions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;

import java.io.Serializable;

/**
 * Exception thrown when evaluating an expression fails.
 * 
 *
 */
public class ExprEvalException extends SystemException {
	/**
	 * Unlike its siblings, this class takes an InteractErrorCode rather than an
	 * ErrorCodeWithBundle, and it has a public no-argument constructor.
	 */
	private static final long serialVersionUID = -8795287896399170828L;

	/**
	 * Default constructor for an ExprEvalException.
	 */
	public ExprEvalException() {
		super();
	}

	/**
	 * 
	 * @param errorCode
	 *            - the reason this exception is thrown
	 * @param errorMessageArgs
	 *            - Serializable array which contains parameters for the message
	 */
	public ExprEvalException(InteractErrorCode errorCode,
			Serializable... errorMessageArgs) {
		// The message arguments fill the placeholders of the error code's message, in order.
		super(errorCode, errorMessageArgs);
	}

	/**
	 * 
	 * @param errorCode
	 *            - the reason this exception is thrown
	 * @param errorMessageArgs
	 *            - arrays of arguments which are send to SystemException
	 * @param cause
	 *            - {@inheritDoc}
	 */
	public ExprEvalException(InteractErrorCode errorCode,	Serializable[] errorMessageArgs, Throwable cause) {
		// The cause is chained, so the underlying evaluation failure stays visible in stack
		// traces.
		super(errorCode, errorMessageArgs, cause);
	}

}
