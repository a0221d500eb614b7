// Stand-in for the configuration framework's string (or dropdown) setting: its path and value.
package com.unica.campaign.core.configuration;

import java.io.Serializable;

public class StringValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PropertyPath path;
	private final String value;

	public StringValue(PropertyPath path, String value) {
		this.path = path;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public PropertyPath getPath() {
		return path;
	}

	public String getValueAsString() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StringValue)) {
			return false;
		}
		String other = ((StringValue) o).value;
		return value == null ? other == null : value.equals(other);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
