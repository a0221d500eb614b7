/*
 * Freezes one data service's name, class, class path, enabled flag, priority and parameters so
 * reloads can be compared. The parameters are copied into a LinkedHashMap, so later edits to the
 * caller's map do not show here. A null map makes the constructor throw NullPointerException.
 */
package com.pridaria.interact.configuration.bean;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Value snapshot of one profile data service of an audience level, for change detection.
 */
public class ProfileDataServiceConfig {

	private final String name;
	private final String className;
	private final String classPath;
	private final boolean enabled;
	private final int priority;
	private final Map<String, String> parameters;

	public ProfileDataServiceConfig(String name, String className, String classPath, boolean enabled, int priority,
			Map<String, String> parameters) {
		this.name = name;
		this.className = className;
		this.classPath = classPath;
		this.enabled = enabled;
		this.priority = priority;
		this.parameters = new LinkedHashMap<String, String>(parameters);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, className, classPath, enabled, priority, parameters);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProfileDataServiceConfig other = (ProfileDataServiceConfig) obj;
		// Map equality ignores insertion order, so parameters with the same entries in a different
		// order compare equal.
		return enabled == other.enabled && priority == other.priority && Objects.equals(name, other.name)
				&& Objects.equals(className, other.className) && Objects.equals(classPath, other.classPath)
				&& Objects.equals(parameters, other.parameters);
	}
}
