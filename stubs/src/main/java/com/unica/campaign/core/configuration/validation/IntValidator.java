// Stand-in for the configuration framework's check of an integer setting.
package com.unica.campaign.core.configuration.validation;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.PropertyPath;

public interface IntValidator {

	/** False (and an error added for the path) when the value breaks the rule. */
	boolean validate(int value, PropertyPath path, ConfigErrors errors);
}
