// Stand-in for the configuration framework's integer setting: its path and value, compared by value.
package com.unica.campaign.core.configuration;

import java.io.Serializable;

public class IntValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PropertyPath path;
	private final int value;

	public IntValue(PropertyPath path, int value) {
		this.path = path;
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public PropertyPath getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntValue && ((IntValue) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
