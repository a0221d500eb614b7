package com.pridaria.interact.testclient;

/**
 * One configuration row (name and value) shown above a validation tab's test results.
 */
public class ValidationConfig {
	private final String name;
	private final String value;

	/**
	 * Both values are held as given, including null.
	 */
	public ValidationConfig(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
