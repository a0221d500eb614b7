// Stand-in for the configuration framework's "positive" integer check.
package com.unica.campaign.core.configuration.validation;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.PropertyPath;

public class GreaterThanZeroIntValidator extends AbstractIntValidator {

	@Override
	protected boolean checkValue(int value, PropertyPath path, ConfigErrors errors) {
		return value > 0 || tooLow(value, 1, path, errors);
	}
}
