// Stand-in for the platform's checked exception for a wrong or missing setting.
package com.unica.campaign.core.exceptions.checked;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;

import java.io.Serializable;

public class ConfigurationException extends SystemException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(ErrorCodeWithBundle errorCode) {
		super(errorCode);
	}

	public ConfigurationException(ErrorCodeWithBundle errorCode, Serializable[] arguments) {
		super(errorCode, arguments);
	}
}
