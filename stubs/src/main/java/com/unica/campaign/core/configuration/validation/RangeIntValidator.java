// Stand-in for the configuration framework's "between lo and hi, inclusive" integer check.
package com.unica.campaign.core.configuration.validation;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.i18n.I18NParams;

public class RangeIntValidator extends AbstractIntValidator {

	private final int low;
	private final int high;

	public RangeIntValidator(int low, int high) {
		this.low = low;
		this.high = high;
	}

	@Override
	protected boolean checkValue(int value, PropertyPath path, ConfigErrors errors) {
		if (value < low || value > high) {
			errors.addError(path, new I18NParams("com.unica.campaign.core.Config.outOfRange",
					new String[] { String.valueOf(low), String.valueOf(high) }, BUNDLE));
			return false;
		}
		return true;
	}
}
