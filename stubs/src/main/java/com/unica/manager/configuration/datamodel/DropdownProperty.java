// Stand-in for the platform's property chosen from a list of options.
package com.unica.manager.configuration.datamodel;

public class DropdownProperty extends RadioProperty {

	/** The selected option's text. */
	public String getDefaultString() {
		return getValue();
	}
}
