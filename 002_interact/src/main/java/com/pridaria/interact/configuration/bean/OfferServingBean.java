/*
 * Reads the offer serving section of the configuration: tie-break method, optimization type,
 * segmentation wait, treatment code prefix, effective date settings, learning attribute logging
 * and offer suppression scope. It also has its two nested learning beans read their own
 * subsections. getOfferServingConfig then copies everything into a new OfferServingConfig. That
 * config holds a LearningConfig built from the built-in learning bean and a PluginConfig built
 * from the external learning bean. initialize must run before the getters, because most of them
 * unwrap values assigned only there.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.BooleanValue;
import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.GreaterThanZeroIntValidator;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.pridaria.interact.treatment.TreatmentManager;

import java.util.Collections;
import java.util.List;

public class OfferServingBean implements ConfigBean {
	private StringValue optimizationType;
	private StringValue treatmentCodePrefix;
	private StringValue offerTieBreakMethod;
	private IntValue segmentationMaxWaitTimeInMS;
	private IntValue effectiveDateBehavior;
	private StringValue effectiveDateGracePeriodOfferAttr;
	private BooleanValue alwaysLogLearningAttributes;
	/**
	 * Kept as the enum constant. The dropdown text is converted once, in initialize.
	 */
	private TreatmentManager.OfferSuppressionScope offerSuppressionScope;

	private LearningBean builtInLearning;
	private PluginConfigBean externalLearning;

	/**
	 * Both nested beans are created here and never reassigned in this class. They therefore exist
	 * before initialize fills them, and the null checks in getOfferServingConfig find them
	 * present.
	 */
	public OfferServingBean() {
		builtInLearning = new LearningBean();
		externalLearning = new PluginConfigBean();
	}

	public List getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public String getSubkeyEnumerationPath() {
		return null;
	}

	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource,
			ConfigErrors errors) throws ConfigurationException,
			EnvironmentException {
		// The wait time must be greater than zero.
		segmentationMaxWaitTimeInMS = reader.getIntValue(
				new PropertyPath("offerserving|segmentationMaxWaitTimeInMS"),
				partitionName, new GreaterThanZeroIntValidator(), errors);
		optimizationType = reader.getDropdownValue(
				new PropertyPath("offerserving|optimizationType"), partitionName,
				errors);
		// Falls back to "Random" when no tie-break method is configured.
		offerTieBreakMethod = reader.getDropdownValue(
				new PropertyPath("offerserving|offerTieBreakMethod"), partitionName,
				"Random", errors);
		treatmentCodePrefix = reader.getStringValue(new PropertyPath(
				"offerserving|treatmentCodePrefix"), partitionName, null, errors);
		// Defaults to 0. The validator accepts -1 and anything larger.
		effectiveDateBehavior = reader.getIntValue(new PropertyPath(
				"offerserving|effectiveDateBehavior"), partitionName, 0, new NotLessThanIntValidator(-1), errors);
		effectiveDateGracePeriodOfferAttr = reader.getStringValue(new PropertyPath(
				"offerserving|effectiveDateGracePeriodOfferAttr"), partitionName, null, null, errors);
		alwaysLogLearningAttributes = reader.getBooleanValue(new PropertyPath(
				"offerserving|alwaysLogLearningAttributes"), partitionName, false,
				errors);
		// Defaults to the name of the Offer constant. valueOf throws IllegalArgumentException if
		// the stored text matches no constant.
		StringValue offerSuppressionScopeStr = reader.getDropdownValue(
				new PropertyPath("offerserving|offerSuppressionScope"), partitionName, TreatmentManager.OfferSuppressionScope.Offer.name(),
				errors);
		offerSuppressionScope = TreatmentManager.OfferSuppressionScope.valueOf(offerSuppressionScopeStr.getValue());

		// External learning takes two paths, the config node and its "Parameter Data" child, from
		// which its parameters are read.
		externalLearning.initialize(
				"offerserving|External Learning Config",
				"offerserving|External Learning Config|Parameter Data",
				partitionName, reader, otherBeanSource, errors);

		builtInLearning.initialize("offerserving|Built-in Learning Config", partitionName,
				reader, otherBeanSource, errors);
	}

	/**
	 * Returning false marks this bean as not tied to a partition.
	 */
	public boolean isUnderPartition() {
		return false;
	}

	public String getOptimizationType() {
		return optimizationType.getValue();
	}

	public String getTreatmentCodePrefix() {
		return treatmentCodePrefix.getValue();
	}

	public int getSegmentationMaxWaitTimeInMS() {
		return segmentationMaxWaitTimeInMS.getValue();
	}

	public LearningBean getBuiltInLearning() {
		return builtInLearning;
	}

	public PluginConfigBean getExternalLearning() {
		return externalLearning;
	}

	public int getEffectiveDateBehavior() {
		return effectiveDateBehavior.getValue();
	}

	public String getEffectiveDateGracePeriodOfferAttr() {
		return effectiveDateGracePeriodOfferAttr.getValue();
	}

	public boolean isAlwaysLogLearningAttributes() {
		return alwaysLogLearningAttributes.getValue();
	}

	public String getOfferTieBreakMethod() {
		return offerTieBreakMethod.getValue();
	}

	/**
	 * These setters replace the wrapped value. A later getOfferServingConfig call picks up the new
	 * value.
	 */
	public void setOptimizationType(String optimizationType) {
		this.optimizationType = new StringValue(null, optimizationType);
	}

	public void setTreatmentCodePrefix(String prefix) {
		treatmentCodePrefix = new StringValue(null, prefix);
	}

	public void setOfferTieBreakMethod(String method) {
		offerTieBreakMethod = new StringValue(null, method);
	}

	public TreatmentManager.OfferSuppressionScope getOfferSuppressionScope() {
		return offerSuppressionScope;
	}

	/**
	 * Builds a fresh snapshot on every call. The LearningConfig receives no parameters, so its
	 * parameter map is empty. The plugin config takes the class name, class path, observation mode
	 * flag and parameters from the external learning bean.
	 */
	public OfferServingConfig getOfferServingConfig() {
		LearningConfig learningConfig = null;
		if (builtInLearning != null) {
			learningConfig = new LearningConfig(
					builtInLearning.getVersion(),
					builtInLearning.getInsertRawStatsIntervalInMinutes(),
					builtInLearning.getAggregateStatsIntervalInMinutes(),
					builtInLearning.getAutoAdjustPercentage(),
					builtInLearning.getSaveOriginalValues(),
					builtInLearning.getExcludeAbnormalAttribute(),
					builtInLearning.isEnableObservationModeOnly(),
					builtInLearning.getSampleMethod());
		}

		PluginConfig externalLearningPluginConfig = null;
		if (externalLearning != null) {
			externalLearningPluginConfig = new PluginConfig(externalLearning.getClassName(),
					externalLearning.getClassPath(), externalLearning.isEnableObservationModeOnly(),
					externalLearning.getParameters());
		}

		OfferServingConfig offerServingConfig = new OfferServingConfig(
				getOfferTieBreakMethod(),
				getOptimizationType(),
				getSegmentationMaxWaitTimeInMS(),
				getTreatmentCodePrefix(),
				getEffectiveDateBehavior(),
				getEffectiveDateGracePeriodOfferAttr(),
				isAlwaysLogLearningAttributes(),
				getOfferSuppressionScope(),
				learningConfig,
				externalLearningPluginConfig);

		return offerServingConfig;
	}
}
