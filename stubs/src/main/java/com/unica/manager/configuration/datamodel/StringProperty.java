// Stand-in for the platform's text property.
package com.unica.manager.configuration.datamodel;

/**
 * The settings file keeps no property types, so the typed properties form one line
 * (String, Radio, Dropdown, Numeric, Integer): a value read from the file is created as the most
 * specific type its text allows and can be read through any of the wider ones.
 */
public class StringProperty extends Property {

	/** Changes the text in memory; ConfigurationManager.update writes it. */
	public void setString_value(String value) {
		ConfigurationValue v = currentValue();
		if (v == null) {
			v = new ConfigurationValue();
			v.setConfigurationElement(this);
			getValues().add(v);
		}
		v.setString_value(value);
	}
}
