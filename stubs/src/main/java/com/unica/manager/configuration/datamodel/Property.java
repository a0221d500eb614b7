// Stand-in for the platform's configuration property; its text is the selected option, else its first value.
package com.unica.manager.configuration.datamodel;

import com.unica.manager.exceptions.ConfigurationElementException;

public abstract class Property extends ConfigurationElement {

	public void addChildValue(ConfigurationValue value) throws ConfigurationElementException {
		addValue(value);
	}

	/** The value that gives the property its text: the selected option, else the first value. */
	protected ConfigurationValue currentValue() {
		ConfigurationValue first = null;
		for (ConfigurationValue v : getValues()) {
			if (v.isSelected()) {
				return v;
			}
			if (first == null) {
				first = v;
			}
		}
		return first;
	}

	public String getValue() {
		ConfigurationValue v = currentValue();
		return v == null ? null : v.asText();
	}

	@Override
	protected String storedText() {
		String text = getValue();
		return text == null ? "" : text;
	}

	@Override
	public String toString() {
		return getName() + "=" + getValue();
	}
}
