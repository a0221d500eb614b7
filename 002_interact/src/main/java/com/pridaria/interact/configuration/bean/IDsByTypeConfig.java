/*
 * Declares a configuration contract that exposes an initial value, a retry count and a cache size.
 * Its initialize method receives a bean path, a context, a ConfigReader and a ConfigErrors
 * collector.
 */
package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

/**
 * Config bean to contain configuration items for IDs by type.
 */
public interface IDsByTypeConfig {
    /**
     * Both checked exceptions are declared, so callers must catch or propagate them.
     */
    void initialize(String beanPath, String context, ConfigReader configReader, ConfigErrors configErrors) throws ConfigurationException, EnvironmentException;

    int getInitialValue();

    int getRetries();

    long getCacheSize();
}
