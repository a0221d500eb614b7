package com.pridaria.interact.configuration.bean;

import java.util.Map;

/**
 * Snapshot of one external callout ("flowchart|External Callouts|C"); part of FlowchartConfig's
 * change detection.
 */
public class ExternalCalloutConfig extends BaseExternalCalloutConfig {

	/**
	 * Keeps the given map itself; equality covers class name, class path and parameters.
	 */
	public ExternalCalloutConfig(String className, String classPath, Map<String, String> parameters) {
		setClassname(className);
		setClasspath(classPath);
		setParameters(parameters);
	}
}
