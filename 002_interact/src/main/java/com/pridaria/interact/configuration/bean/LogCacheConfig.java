/*
 * Declares a log-cache configuration contract: initialize receives a ConfigReader and error
 * collector, and getters expose capacity, load factor, threshold and insert period.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * Config bean to contain configuration items for a log cache.
 */
public interface LogCacheConfig {
  /**
   * Both checked exceptions are declared, so callers must catch or propagate them.
   */
  void initialize(String beanPath, String context, ConfigReader configReader, ConfigErrors configErrors) throws ConfigurationException, EnvironmentException;
  int getInitialCapacity();
  float getLoadFactor();
  int getThreshold();
  int getInsertPeriodInSecs();
}
