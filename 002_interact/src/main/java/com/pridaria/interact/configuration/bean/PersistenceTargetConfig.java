/*
 * Adds a persistence target's abort threshold, timeout and JMX inclusion cycles to the inherited
 * class name, class path and parameters. All six values take part in equals and hashCode.
 */
package com.pridaria.interact.configuration.bean;

import java.util.Map;

/**
 * One enabled monitoring persistence target ("monitoring|activitySubscribers|t"). StatsPublisher
 * keeps a running target when its new snapshot equals the old one.
 */
public class PersistenceTargetConfig extends BaseExternalCalloutConfig {

	private final int continuousErrorsForAbort;
	private final int timeout;
	private final int jmxInclusionCycles;

	public PersistenceTargetConfig(String className, String classPath, int continuousErrorsForAbort, int timeout,
			int jmxInclusionCycles, Map<String, String> parameters) {
		setClassname(className);
		setClasspath(classPath);
		setParameters(parameters);
		this.continuousErrorsForAbort = continuousErrorsForAbort;
		this.timeout = timeout;
		this.jmxInclusionCycles = jmxInclusionCycles;
	}

	public int getContinuousErrorsForAbort() {
		return continuousErrorsForAbort;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getJMXInclusionCycles() {
		return jmxInclusionCycles;
	}

	@Override
	public int hashCode() {
		// Extends the inherited hash by one multiply-by-31 step for each added int, so equal
		// targets hash alike.
		int result = super.hashCode();
		result = 31 * result + continuousErrorsForAbort;
		result = 31 * result + timeout;
		result = 31 * result + jmxInclusionCycles;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The inherited equals already rejects null and objects of other classes, so the cast
		// below cannot fail.
		if (!super.equals(obj))
			return false;
		PersistenceTargetConfig other = (PersistenceTargetConfig) obj;
		return continuousErrorsForAbort == other.continuousErrorsForAbort && timeout == other.timeout
				&& jmxInclusionCycles == other.jmxInclusionCycles;
	}
}
