// Stand-in for the design-time product's table mapping error (not in this tree).
package com.pridaria.Campaign.interact.tablemapping.exception;

import java.io.Serializable;

import com.unica.campaign.core.exceptions.ErrorCodeWithBundle;
import com.unica.campaign.core.exceptions.checked.SystemException;

/** A profile table mapping that cannot be read or does not fit its audience level. */
public class TableMappingValidationException extends SystemException {

	private static final long serialVersionUID = 1L;

	public TableMappingValidationException(ErrorCodeWithBundle errorCode, Serializable[] arguments) {
		super(errorCode, arguments);
	}

	public TableMappingValidationException(ErrorCodeWithBundle errorCode, Serializable[] arguments, Throwable cause) {
		super(errorCode, arguments, cause);
	}
}
