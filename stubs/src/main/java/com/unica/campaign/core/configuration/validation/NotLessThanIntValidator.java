// Stand-in for the configuration framework's "at least n" integer check.
package com.unica.campaign.core.configuration.validation;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.PropertyPath;

public class NotLessThanIntValidator extends AbstractIntValidator {

	private final int low;

	public NotLessThanIntValidator(int low) {
		this.low = low;
	}

	@Override
	protected boolean checkValue(int value, PropertyPath path, ConfigErrors errors) {
		return value >= low || tooLow(value, low, path, errors);
	}
}
