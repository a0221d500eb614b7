// Stand-in for the configuration framework's base of integer checks.
package com.unica.campaign.core.configuration.validation;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.i18n.I18NParams;

public abstract class AbstractIntValidator implements IntValidator {

	static final String BUNDLE = "resourcebundles/coreconfigmessages";

	public final boolean validate(int value, PropertyPath path, ConfigErrors errors) {
		return checkValue(value, path, errors);
	}

	protected abstract boolean checkValue(int value, PropertyPath path, ConfigErrors errors);

	/** Adds the error for a value below {@code low}. */
	static boolean tooLow(int value, int low, PropertyPath path, ConfigErrors errors) {
		errors.addError(path, new I18NParams("com.unica.campaign.core.Config.tooLow",
				new String[] { String.valueOf(value), String.valueOf(low) }, BUNDLE));
		return false;
	}
}
