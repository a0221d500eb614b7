// Stand-in for the platform's stored value (or selectable option) of a configuration property.
package com.unica.manager.configuration.datamodel;

public class ConfigurationValue {

	private String string_value;
	private Double numeric_value;
	private boolean selected;
	private ConfigurationElement configurationElement;

	public String getString_value() {
		return string_value;
	}

	public void setString_value(String string_value) {
		this.string_value = string_value;
	}

	public Double getNumeric_value() {
		return numeric_value;
	}

	public void setNumeric_value(Double numeric_value) {
		this.numeric_value = numeric_value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ConfigurationElement getConfigurationElement() {
		return configurationElement;
	}

	public void setConfigurationElement(ConfigurationElement configurationElement) {
		this.configurationElement = configurationElement;
	}

	/** The value as text: the string, else the number (whole numbers without ".0"). */
	String asText() {
		if (string_value != null) {
			return string_value;
		}
		if (numeric_value == null) {
			return null;
		}
		double d = numeric_value.doubleValue();
		return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
	}
}
