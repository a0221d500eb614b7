// Stand-in for the platform's number property.
package com.unica.manager.configuration.datamodel;

public class NumericProperty extends DropdownProperty {

	public Double getNumeric_value() {
		ConfigurationValue v = currentValue();
		if (v == null) {
			return null;
		}
		if (v.getNumeric_value() != null) {
			return v.getNumeric_value();
		}
		return v.getString_value() == null ? null : Double.valueOf(v.getString_value().trim());
	}
}
