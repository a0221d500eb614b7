/*
 * Loads the built-in learning settings from fixed paths under "offerserving|Built-in Learning
 * Config" and exposes them through getters, some with fallbacks. initialize reads the version,
 * sample method, stats intervals, auto-adjust percentage, save-original option and abnormal
 * attribute action, then collects every child of Parameter Data into a name-to-value map. The bean
 * reports itself as not under a partition, with no dependencies and observation-only mode off.
 * Getters that unwrap the IntValue fields or read the map need initialize to have run first.
 */
package com.pridaria.interact.configuration.bean;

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
import com.pridaria.interact.treatment.optimization.impl.v2.LearningAttributeValueManager;
import com.pridaria.interact.treatment.optimization.impl.v2.PredictivityCalculator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LearningBean implements ConfigBean {
  private StringValue learningVersion;
  private IntValue insertRawStatsIntervalInMinutes;
  private IntValue aggregateStatsIntervalInMinutes;
  private IntValue autoAdjustPercentage;
  private StringValue saveOriginalValues;
  private PredictivityCalculator.AbnormalAttributeAction excludeAbnormalAttribute;
  private Map<String, String> parameters;
  private StringValue sampleMethod;

  /**
   * Returns null, so no subkey enumeration path is given for this bean.
   */
  public String getSubkeyEnumerationPath() {
    return null;
  }

  /**
   * Every read passes the same partition argument and the same warningMessages collector to the
   * reader.
   */
  public void initialize(String subkey, String unsedPartition, ConfigReader reader, ConfigBeanSource ignoredFactory, ConfigErrors warningMessages)
      throws ConfigurationException, EnvironmentException {

    this.learningVersion =
        reader.getDropdownValue(new PropertyPath("offerserving|Built-in Learning Config|version"), unsedPartition, warningMessages);
    this.sampleMethod =
        reader.getDropdownValue(new PropertyPath("offerserving|Built-in Learning Config|SampleMethod"), unsedPartition, warningMessages);
    // The two stats intervals have no default and must be greater than zero, while
    // autoAdjustPercentage defaults to 0 and must not be negative.
    this.insertRawStatsIntervalInMinutes =
        reader.getIntValue(new PropertyPath("offerserving|Built-in Learning Config|insertRawStatsIntervalInMinutes"), unsedPartition, new GreaterThanZeroIntValidator(),
            warningMessages);
    this.aggregateStatsIntervalInMinutes =
        reader.getIntValue(new PropertyPath("offerserving|Built-in Learning Config|aggregateStatsIntervalInMinutes"), unsedPartition, new GreaterThanZeroIntValidator(),
            warningMessages);
    this.autoAdjustPercentage =
        reader.getIntValue(new PropertyPath("offerserving|Built-in Learning Config|autoAdjustPercentage"), unsedPartition, 0, new NotLessThanIntValidator(0), warningMessages);
    this.saveOriginalValues =
        reader.getDropdownValue(new PropertyPath("offerserving|Built-in Learning Config|saveOriginalValues"), unsedPartition, warningMessages);
    // The dropdown string, defaulting to the IncludeAttribute name, is turned into a constant with
    // Enum.valueOf, which throws IllegalArgumentException unless it matches a constant name
    // exactly.
    this.excludeAbnormalAttribute =
        PredictivityCalculator.AbnormalAttributeAction
            .valueOf(reader.getDropdownValue(new PropertyPath("offerserving|Built-in Learning Config|excludeAbnormalAttribute"), unsedPartition,
                PredictivityCalculator.AbnormalAttributeAction.IncludeAttribute.name(), warningMessages).getValue());

    String parmNode = "offerserving|Built-in Learning Config|Parameter Data";
    // Each child key becomes one map entry whose value is read with a null default, so child
    // "alpha" reads "offerserving|Built-in Learning Config|Parameter Data|alpha|value"; a name
    // listed twice keeps the later value.
    List<String> parameterNames = reader.getBeanKeys(unsedPartition, new PropertyPath(parmNode));
    this.parameters = new HashMap<>(parameterNames.size());
    for (int x = 0; x < parameterNames.size(); x++) {
      String parmName = parameterNames.get(x);
      StringValue parmValue = reader.getStringValue(new PropertyPath(parmNode + "|" + parmName + "|value"), unsedPartition, null, warningMessages);
      this.parameters.put(parmName, parmValue.getValue());
    }
  }

  public boolean isUnderPartition() {
    return false;
  }

  public int getInsertRawStatsIntervalInMinutes() {return this.insertRawStatsIntervalInMinutes.getValue();}

  public int getAggregateStatsIntervalInMinutes() {return this.aggregateStatsIntervalInMinutes.getValue();}

  /**
   * Collections.EMPTY_LIST is a shared immutable empty list, so callers cannot add to it.
   */
  public List getDependencies() {
    return Collections.EMPTY_LIST;
  }

  public boolean isEnableObservationModeOnly () {
    return false;
  }

  /**
   * Falls back to "1" when no version value is held.
   */
  public String getVersion() {return this.learningVersion == null ? "1" : this.learningVersion.getValue();}

  /**
   * Falls back to "v2"; unlike getVersion, it takes the string form of the held value.
   */
  public String getSampleMethod() {return this.sampleMethod == null ? "v2" : this.sampleMethod.getValueAsString(); }

  public int getAutoAdjustPercentage() {return this.autoAdjustPercentage.getValue(); }

  /**
   * A null saveOriginalValues passes null to getOptionFromDisplay, and any null option is turned
   * into SaveNone.
   */
  public LearningAttributeValueManager.PersistOption getSaveOriginalValues() {
    LearningAttributeValueManager.PersistOption option = LearningAttributeValueManager.PersistOption.getOptionFromDisplay(this.saveOriginalValues == null ? null : this.saveOriginalValues.getValue());
    return option == null ? LearningAttributeValueManager.PersistOption.SaveNone : option;
  }

  /**
   * HashMap.get returns null both for an unknown name and for a parameter that was stored with a
   * null value.
   */
  public String getParameter(String parmName) {return this.parameters.get(parmName); }

  /**
   * Holds the constant resolved in initialize; it is null until then.
   */
  public PredictivityCalculator.AbnormalAttributeAction getExcludeAbnormalAttribute() { return this.excludeAbnormalAttribute; }
}
