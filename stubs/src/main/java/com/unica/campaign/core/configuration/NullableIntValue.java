// Stand-in for the configuration framework's optional integer setting (null when not set).
package com.unica.campaign.core.configuration;

import java.io.Serializable;

public class NullableIntValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PropertyPath path;
	private final Integer value;

	public NullableIntValue(PropertyPath path, Integer value) {
		this.path = path;
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}

	public PropertyPath getPath() {
		return path;
	}
}
