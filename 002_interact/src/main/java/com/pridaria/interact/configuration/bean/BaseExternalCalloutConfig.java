package com.pridaria.interact.configuration.bean;

import java.util.Map;
import java.util.Objects;

/**
 * Class name, class path and parameters of a class loaded from configuration (callouts,
 * dispatchers, gateways, receivers, monitoring targets). Filled by
 * BaseConfigBean.populateExternalCalloutConfig or by a subclass constructor.
 */
public abstract class BaseExternalCalloutConfig {

	private String classname;
	private String classpath;
	/**
	 * Held as given, not copied; it takes part in equals and hashCode, so changing the map later
	 * changes both.
	 */
	private Map<String, String> parameters;

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getClasspath() {
		return classpath;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	@Override
	public int hashCode() {
		return Objects.hash(classname, classpath, parameters);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Exact class match, so a subclass snapshot never equals one of another class with the
		// same fields, and subclasses may cast after calling this.
		if (obj == null || getClass() != obj.getClass())
			return false;
		BaseExternalCalloutConfig other = (BaseExternalCalloutConfig) obj;
		return Objects.equals(classname, other.classname) && Objects.equals(classpath, other.classpath)
				&& Objects.equals(parameters, other.parameters);
	}
}
