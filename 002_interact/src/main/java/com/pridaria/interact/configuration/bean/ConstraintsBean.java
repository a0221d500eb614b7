/*
 * Loads three offer-serving constraint limits from configuration into int fields, for use through
 * the getters. initialize reads each value with the given ConfigReader for the partition and
 * records any validation problems in the ConfigErrors it is passed. For the first two limits, a
 * non-blank JVM system property takes precedence over the configured value. The setters can later
 * overwrite whatever initialize stored.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.StringValue;
import com.unica.campaign.core.configuration.validation.AbstractIntValidator;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;
import com.unica.campaign.core.i18n.I18NParams;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("rawtypes")
public class ConstraintsBean implements ConfigBean {
	/**
	 * These fields stay 0 until initialize or a setter assigns them.
	 */
	private int maxOfferAllocationInMemoryPerInstance;
	private int maxDistributionPerIntervalPerInstanceFactor;
	private int constraintCleanupIntervalInDays;

	public ConstraintsBean() {
	}

	/**
	 * No other beans are declared as dependencies.
	 */
	public List<ConfigBean> getDependencies() {
		return Collections.EMPTY_LIST;
	}

	public String getSubkeyEnumerationPath() {
		return null;
	}

	public void initialize(String subKey, String partitionName, ConfigReader cr, ConfigBeanSource beanSrc, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException {

		// NotLessThanIntValidator(1) makes the configured minimum 1, and failures are added to
		// errors.
		IntValue maxOfferAllocationInMemoryPerInstance = cr.getIntValue(new PropertyPath("offerserving|Constraints|maxOfferAllocationInMemoryPerInstance"),
				partitionName, new NotLessThanIntValidator(1), errors);

		// The system property "interact.offerserving.maxOfferAllocationInMemoryPerInstance", when
		// it is set and not blank, replaces the configured value.
		this.maxOfferAllocationInMemoryPerInstance = getIntegerValue(maxOfferAllocationInMemoryPerInstance, "interact.offerserving.maxOfferAllocationInMemoryPerInstance");

		IntValue maxDistributionPerIntervalPerInstanceFactor = cr.getIntValue(new PropertyPath(
				"offerserving|Constraints|maxDistributionPerIntervalPerInstanceFactor"), partitionName, new NotLessThanIntValidator(1),
				errors);

		this.maxDistributionPerIntervalPerInstanceFactor = getIntegerValue(maxDistributionPerIntervalPerInstanceFactor,
				"interact.offerserving.maxDistributionPerIntervalPerInstanceFactor");

		// Unlike the two values above, this one is read with no validator (null) and has no JVM
		// property override.
		IntValue constraintCleanupIntervalInDays = cr.getIntValue(new PropertyPath("offerserving|Constraints|ConstraintCleanupIntervalInDays"), partitionName, null, errors);

		this.constraintCleanupIntervalInDays = constraintCleanupIntervalInDays.getValue();
	}

	public boolean isUnderPartition() {
		return false;
	}

	/**
	 * Checks an int setting against float bounds, and the int is widened to float for the
	 * comparison. For example, with bounds 0.5 and 2.5 a value of 3 fails because 3 > 2.5, while 1
	 * passes.
	 */
	public class RangeFloatValidator extends AbstractIntValidator {
		private float _low;
		private float _high;

		public RangeFloatValidator(float low, float high) {

			this._low = low;
			this._high = high;
		}

		@Override
		protected boolean checkValue(int value, PropertyPath path, ConfigErrors errors) {

			// Both bounds are inclusive. On failure it adds an outOfRange message with the two
			// bounds to errors and returns false.
			if ((value < _low) || (value > _high)) {
				errors.addError(path, new I18NParams("com.unica.campaign.core.Config.outOfRange", new String[] { String.valueOf(_low),
						String.valueOf(_high) }, "resourcebundles/coreconfigmessages"));

				return false;
			}

			return true;
		}
	}

	/**
	 * A non-blank JVM property is parsed with Integer.parseInt, which throws NumberFormatException
	 * on text such as "abc". A null, empty or whitespace-only property falls back to the
	 * configured IntValue.
	 */
	private static int getIntegerValue(IntValue input, String jvmProperty) {

		String prop = System.getProperty(jvmProperty);

		if (StringUtils.isNotBlank(prop)) {
			return Integer.parseInt(prop);
		}

		return input.getValue();
	}

	/**
	 * Works like getIntegerValue for floats, and the fallback config string is parsed with
	 * Float.parseFloat as well.
	 */
	private static float getFloatValue(StringValue input, String jvmProperty) {

		String prop = System.getProperty(jvmProperty);

		if (StringUtils.isNotBlank(prop)) {
			return Float.parseFloat(prop);
		}

		return Float.parseFloat(input.getValue());
	}

	/**
	 * @return the maxOfferAllocationInMemoryPerInstance
	 */
	public int getMaxOfferAllocationInMemoryPerInstance() {
		return maxOfferAllocationInMemoryPerInstance;
	}

	/**
	 * @param maxOfferAllocationInMemoryPerInstance the maxOfferAllocationInMemoryPerInstance to set
	 */
	public void setMaxOfferAllocationInMemoryPerInstance(int maxOfferAllocationInMemoryPerInstance) {
		this.maxOfferAllocationInMemoryPerInstance = maxOfferAllocationInMemoryPerInstance;
	}

	/**
	 * @return the maxDistributionPerIntervalPerInstanceFactor
	 */
	public int getMaxDistributionPerIntervalPerInstanceFactor() {
		return maxDistributionPerIntervalPerInstanceFactor;
	}

	/**
	 * @param maxDistributionPerIntervalPerInstanceFactor the maxDistributionPerIntervalPerInstanceFactor to set
	 */
	public void setMaxDistributionPerIntervalPerInstanceFactor(int maxDistributionPerIntervalPerInstanceFactor) {
		this.maxDistributionPerIntervalPerInstanceFactor = maxDistributionPerIntervalPerInstanceFactor;
	}

	/**
	 * @return the constraintCleanupIntervalInDays
	 */
	public int getConstraintCleanupIntervalInDays() {
		return constraintCleanupIntervalInDays;
	}

	/**
	 * @param constraintCleanupIntervalInDays the constraintCleanupIntervalInDays to set
	 */
	public void setConstraintCleanupIntervalInDays(int constraintCleanupIntervalInDays) {
		this.constraintCleanupIntervalInDays = constraintCleanupIntervalInDays;
	}
}
