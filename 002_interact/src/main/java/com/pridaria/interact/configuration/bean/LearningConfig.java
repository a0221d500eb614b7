/*
 * An immutable snapshot of the built-in learning settings, with one exception: the free-form
 * parameter map starts empty and stays mutable. Callers get the settings back through plain
 * getters. Because equals and hashCode cover every field, two snapshots holding the same settings
 * are interchangeable as map keys or in change checks.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.treatment.optimization.impl.v2.LearningAttributeValueManager;
import com.pridaria.interact.treatment.optimization.impl.v2.PredictivityCalculator;

import java.util.HashMap;
import java.util.Map;

/**
 * A definitive representation of the learning configuration defined in config
 * beans.
 *
 */
public class LearningConfig {

	private final String learningVersion;
	private final String sampleMethod;

	private final int insertRawStatsIntervalInMinutes;
	private final int aggregateStatsIntervalInMinutes;

	private final int autoAdjustPercentage;

	private final LearningAttributeValueManager.PersistOption saveOriginalValues;
	private final PredictivityCalculator.AbnormalAttributeAction excludeAbnormalAttribute;

	private final boolean enableObservationModeOnly;

	/**
	 * The constructor never fills this map, so every instance starts with an empty map. Callers
	 * add entries through getParameters, and those entries then count in equals and hashCode.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * The argument order differs from the field order: sampleMethod comes last. A caller that
	 * passes its values positionally must follow this signature, not the field list.
	 */
	public LearningConfig(String learningVersion,
			int insertRawStatsIntervalInMinutes,
			int aggregateStatsIntervalInMinutes, int autoAdjustPercentage,
			LearningAttributeValueManager.PersistOption saveOriginalValues,
			PredictivityCalculator.AbnormalAttributeAction excludeAbnormalAttribute,
			boolean enableObservationModeOnly, String sampleMethod) {
		super();
		this.learningVersion = learningVersion;
		this.insertRawStatsIntervalInMinutes = insertRawStatsIntervalInMinutes;
		this.aggregateStatsIntervalInMinutes = aggregateStatsIntervalInMinutes;
		this.autoAdjustPercentage = autoAdjustPercentage;
		this.saveOriginalValues = saveOriginalValues;
		this.excludeAbnormalAttribute = excludeAbnormalAttribute;
		this.enableObservationModeOnly = enableObservationModeOnly;
		this.sampleMethod = sampleMethod;
	}

	public String getLearningVersion() {
		return learningVersion;
	}

	public int getInsertRawStatsIntervalInMinutes() {
		return insertRawStatsIntervalInMinutes;
	}

	public int getAggregateStatsIntervalInMinutes() {
		return aggregateStatsIntervalInMinutes;
	}

	public int getAutoAdjustPercentage() {
		return autoAdjustPercentage;
	}

	public LearningAttributeValueManager.PersistOption getSaveOriginalValues() {
		return saveOriginalValues;
	}

	public PredictivityCalculator.AbnormalAttributeAction getExcludeAbnormalAttribute() {
		return excludeAbnormalAttribute;
	}

	public boolean isEnableObservationModeOnly() {
		return enableObservationModeOnly;
	}

	/**
	 * Returns the live map rather than a copy. Anything put into it changes this object's equality
	 * and hash, so an instance should not be mutated while it is stored as a hash key.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getSampleMethod() {
		return sampleMethod;
	}

	/**
	 * Folds every field into the standard multiply-by-31 chain, parameters included. 1231 and 1237
	 * are the values Boolean.hashCode uses for true and false. Null references contribute 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + aggregateStatsIntervalInMinutes;
		result = prime * result + autoAdjustPercentage;
		result = prime * result
				+ (enableObservationModeOnly ? 1231 : 1237);
		result = prime
				* result
				+ ((excludeAbnormalAttribute == null) ? 0 : excludeAbnormalAttribute
						.hashCode());
		result = prime * result + insertRawStatsIntervalInMinutes;
		result = prime * result
				+ ((learningVersion == null) ? 0 : learningVersion.hashCode());
		result = prime * result
				+ ((parameters == null) ? 0 : parameters.hashCode());
		result = prime * result
				+ ((sampleMethod == null) ? 0 : sampleMethod.hashCode());
		result = prime * result
				+ ((saveOriginalValues == null) ? 0 : saveOriginalValues.hashCode());
		return result;
	}

	/**
	 * Checks exactly the fields that hashCode uses, so equal objects always share a hash. A
	 * subclass instance never equals a base instance because of the getClass comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LearningConfig other = (LearningConfig) obj;
		if (aggregateStatsIntervalInMinutes != other.aggregateStatsIntervalInMinutes)
			return false;
		if (autoAdjustPercentage != other.autoAdjustPercentage)
			return false;
		if (enableObservationModeOnly != other.enableObservationModeOnly)
			return false;
		// These two option values are compared by reference, not with equals. Only the same
		// instance counts as a match.
		if (excludeAbnormalAttribute != other.excludeAbnormalAttribute)
			return false;
		if (insertRawStatsIntervalInMinutes != other.insertRawStatsIntervalInMinutes)
			return false;
		if (learningVersion == null) {
			if (other.learningVersion != null)
				return false;
		} else if (!learningVersion.equals(other.learningVersion))
			return false;
		if (parameters == null) {
			if (other.parameters != null)
				return false;
		} else if (!parameters.equals(other.parameters))
			return false;
		if (sampleMethod == null) {
			if (other.sampleMethod != null)
				return false;
		} else if (!sampleMethod.equals(other.sampleMethod))
			return false;
		if (saveOriginalValues != other.saveOriginalValues)
			return false;
		return true;
	}

}
