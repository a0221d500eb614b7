/*
 * Holds final copies of the offer-serving settings so that a snapshot taken at reload can be
 * compared with the one taken before. The constructor sets all ten fields once. equals and
 * hashCode cover all ten, including the nested built-in and external learning snapshots.
 * verifyChanges turns an inequality into a ConfigChangeArea entry in the set the caller passes in.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigChangeArea;
import com.pridaria.interact.treatment.TreatmentManager;

import java.util.EnumSet;
import java.util.Objects;

/**
 * Value snapshot of the "offerserving" settings, including built-in and external learning, for
 * change detection.
 */
public class OfferServingConfig {

	private final String offerTieBreakMethod;
	private final String optimizationType;
	private final int segmentationMaxWaitTimeInMS;
	private final String treatmentCodePrefix;
	private final int effectiveDateBehavior;
	private final String effectiveDateGracePeriodOfferAttr;
	private final boolean alwaysLogLearningAttributes;
	/**
	 * An enum constant, so equals can compare it with ==.
	 */
	private final TreatmentManager.OfferSuppressionScope offerSuppressionScope;
	/**
	 * The nested snapshots are compared through their own equals, so a change inside either of
	 * them marks the whole offer-serving area as changed.
	 */
	private final LearningConfig learningConfig;
	private final PluginConfig externalLearningConfig;

	public OfferServingConfig(String offerTieBreakMethod, String optimizationType, int segmentationMaxWaitTimeInMS,
			String treatmentCodePrefix, int effectiveDateBehavior, String effectiveDateGracePeriodOfferAttr,
			boolean alwaysLogLearningAttributes, TreatmentManager.OfferSuppressionScope offerSuppressionScope,
			LearningConfig learningConfig, PluginConfig externalLearningConfig) {
		this.offerTieBreakMethod = offerTieBreakMethod;
		this.optimizationType = optimizationType;
		this.segmentationMaxWaitTimeInMS = segmentationMaxWaitTimeInMS;
		this.treatmentCodePrefix = treatmentCodePrefix;
		this.effectiveDateBehavior = effectiveDateBehavior;
		this.effectiveDateGracePeriodOfferAttr = effectiveDateGracePeriodOfferAttr;
		this.alwaysLogLearningAttributes = alwaysLogLearningAttributes;
		this.offerSuppressionScope = offerSuppressionScope;
		this.learningConfig = learningConfig;
		this.externalLearningConfig = externalLearningConfig;
	}

	/**
	 * Adds the area to the set when the previous snapshot exists and differs from this one.
	 */
	public void verifyChanges(EnumSet<ConfigChangeArea> configChangeAreaSet, Object previousConfig, ConfigChangeArea configChangeArea) {
		// With no previous snapshot or no area given, nothing is added. For example, an old
		// segmentationMaxWaitTimeInMS of 100 and a new one of 200 make equals false, so the area
		// is added.
		if ((configChangeArea != null) && (previousConfig != null) && !this.equals(previousConfig)) {
			configChangeAreaSet.add(configChangeArea);
		}
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so snapshots that are equal also hash alike.
		return Objects.hash(offerTieBreakMethod, optimizationType, segmentationMaxWaitTimeInMS, treatmentCodePrefix,
				effectiveDateBehavior, effectiveDateGracePeriodOfferAttr, alwaysLogLearningAttributes,
				offerSuppressionScope, learningConfig, externalLearningConfig);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals an
		// instance of this class.
		if (obj == null || getClass() != obj.getClass())
			return false;
		OfferServingConfig other = (OfferServingConfig) obj;
		// Primitive and enum fields are compared first with ==, and the others with
		// Objects.equals, which treats null on both sides as equal.
		return segmentationMaxWaitTimeInMS == other.segmentationMaxWaitTimeInMS
				&& effectiveDateBehavior == other.effectiveDateBehavior
				&& alwaysLogLearningAttributes == other.alwaysLogLearningAttributes
				&& offerSuppressionScope == other.offerSuppressionScope
				&& Objects.equals(offerTieBreakMethod, other.offerTieBreakMethod)
				&& Objects.equals(optimizationType, other.optimizationType)
				&& Objects.equals(treatmentCodePrefix, other.treatmentCodePrefix)
				&& Objects.equals(effectiveDateGracePeriodOfferAttr, other.effectiveDateGracePeriodOfferAttr)
				&& Objects.equals(learningConfig, other.learningConfig)
				&& Objects.equals(externalLearningConfig, other.externalLearningConfig);
	}
}
