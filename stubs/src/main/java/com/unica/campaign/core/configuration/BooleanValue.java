// Stand-in for the configuration framework's yes/no setting: its path and value, compared by value.
package com.unica.campaign.core.configuration;

import java.io.Serializable;

public class BooleanValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PropertyPath path;
	private final boolean value;

	public BooleanValue(PropertyPath path, boolean value) {
		this.path = path;
		this.value = value;
	}

	public boolean getValue() {
		return value;
	}

	public PropertyPath getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BooleanValue && ((BooleanValue) o).value == value;
	}

	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
