/*
 * Adds the observation-mode flag to the inherited class settings and includes it in equals and
 * hashCode.
 */
package com.pridaria.interact.configuration.bean;

import java.util.Map;

/**
 * Snapshot of the external learning plug-in ("offerserving|External Learning Config").
 */
public class PluginConfig extends BaseExternalCalloutConfig {

	private final boolean enableObservationModeOnly;

	public PluginConfig(String className, String classPath, boolean enableObservationModeOnly, Map<String, String> parameters) {
		setClassname(className);
		setClasspath(classPath);
		setParameters(parameters);
		this.enableObservationModeOnly = enableObservationModeOnly;
	}

	@Override
	public int hashCode() {
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		return 31 * super.hashCode() + (enableObservationModeOnly ? 1231 : 1237);
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals has already matched the class, so the cast holds whenever it is reached.
		return super.equals(obj) && enableObservationModeOnly == ((PluginConfig) obj).enableObservationModeOnly;
	}
}
