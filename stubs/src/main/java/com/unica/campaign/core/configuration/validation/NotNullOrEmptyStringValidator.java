// Stand-in for the configuration framework's "must be set" string check.
package com.unica.campaign.core.configuration.validation;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.i18n.I18NParams;

public class NotNullOrEmptyStringValidator implements StringValidator {

	public boolean validate(String value, PropertyPath path, ConfigErrors errors) {
		if (value == null || value.trim().length() == 0) {
			errors.addError(path, new I18NParams("com.unica.campaign.core.Config.emptyValue", null,
					AbstractIntValidator.BUNDLE));
			return false;
		}
		return true;
	}
}
