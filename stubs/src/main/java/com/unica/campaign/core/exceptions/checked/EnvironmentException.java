// Stand-in for the platform's checked exception for a failure of the environment (files, store, classes).
package com.unica.campaign.core.exceptions.checked;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;

import java.io.Serializable;

public class EnvironmentException extends SystemException {

	private static final long serialVersionUID = 1L;

	public EnvironmentException(ErrorCodeWithBundle errorCode, Serializable[] arguments, Throwable cause) {
		super(errorCode, arguments, cause);
	}
}
