/*
 * Reads three integer settings under a caller-given key prefix and partition and serves them
 * through getters; initialize must run before any getter, since the fields stay null until then
 * and unwrapping them would throw NullPointerException.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.configuration.validation.NotLessThanIntValidator;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

public class IDsByTypeConfigImpl implements IDsByTypeConfig {
  private IntValue initialValue;
  private IntValue retries;
  private IntValue cacheSize;

  @Override
  public void initialize(String keyPrefix, String partitionName, ConfigReader reader, ConfigErrors errors) throws ConfigurationException, EnvironmentException {
    // Each key is the prefix plus a pipe-separated child name, so prefix "a|b" reads
    // "a|b|initialValue"; defaults are 1, 20 and 100, and cacheSize must be at least 1 while the
    // other two may be 0.
    this.initialValue = reader.getIntValue(new PropertyPath(keyPrefix+"|initialValue"), partitionName, 1, new NotLessThanIntValidator(0), errors);
    this.retries = reader.getIntValue(new PropertyPath(keyPrefix+"|retries"), partitionName, 20, new NotLessThanIntValidator(0), errors);
    this.cacheSize = reader.getIntValue(new PropertyPath(keyPrefix+"|cacheSize"), partitionName, 100, new NotLessThanIntValidator(1), errors);
  }

  @Override
  public int getInitialValue() {
    return this.initialValue.getValue();
  }

  @Override
  public int getRetries() {
    return this.retries.getValue();
  }

  /**
   * The stored int is widened to long.
   */
  @Override
  public long getCacheSize() {
    return this.cacheSize.getValue();
  }
}
