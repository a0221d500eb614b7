// Stand-in for the configuration framework's setting path ("a|b|c", relative to the application's base path).
package com.unica.campaign.core.configuration;

import java.io.Serializable;
import java.util.Locale;

public class PropertyPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String path;

	public PropertyPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String getPropertyPathForLog() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PropertyPath && String.valueOf(path).equalsIgnoreCase(String.valueOf(((PropertyPath) o).path));
	}

	@Override
	public int hashCode() {
		return String.valueOf(path).toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
