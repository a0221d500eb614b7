package com.pridaria.interact.configuration.bean;

import com.unica.campaign.core.configuration.ConfigBean;
import com.unica.campaign.core.configuration.ConfigBeanSource;
import com.unica.campaign.core.configuration.ConfigErrors;
import com.unica.campaign.core.configuration.ConfigReader;
import com.unica.campaign.core.configuration.IntValue;
import com.unica.campaign.core.configuration.PropertyPath;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.unica.campaign.core.exceptions.checked.EnvironmentException;

import java.util.Collections;
import java.util.List;

/**
 * This is the simulator config bean.
 */
public class SimulatorBean implements ConfigBean{

	/**
	 * Each count is read with its own default and no validator, so zero or negative configured
	 * values pass through unchanged.
	 */
	private IntValue insertBatchSize;
	private IntValue numberOfThreads;
	private IntValue maxOffersToInclude;
	private DataSourceConfig scenarioDataSource = new DataSourceConfig();
	
	
	/**
	 * Returns beans on which this bean depends.
	 * 
	 * @return This bean has no dependencies, so returns an empty list.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public List<ConfigBean> getDependencies() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Returns the property path under which we'll enumerate other beans to
	 * retrieve.
	 * 
	 * @return This bean does not enumerate other beans, so null is returned.
	 */
	@Override
	public String getSubkeyEnumerationPath() {
		return null;
	}

	/**
	 * Reads the properties this bean tracks from the configuration.
	 */
	@Override
	public void initialize(String subKey, String partitionName,
			ConfigReader reader, ConfigBeanSource otherBeanSource, ConfigErrors errors)
			throws ConfigurationException, EnvironmentException {

		// Defaults: 1000 rows per insert batch, 1 thread and 10 offers when the properties are
		// absent.
		insertBatchSize = reader.getIntValue(new PropertyPath("simulator|insertBatchSize"), partitionName, 1000, null,
				errors);
		numberOfThreads = reader.getIntValue(new PropertyPath("simulator|numberOfThreads"), partitionName, 1, null,
				errors);
		maxOffersToInclude = reader.getIntValue(new PropertyPath("simulator|maxOffersToInclude"), partitionName, 10, null,
				errors);

		// The false argument is passed into DataSourceConfig.initialize, and otherBeanSource is
		// passed along for that config to use.
		scenarioDataSource.initialize("simulator|scenarioDataSource", false, partitionName, reader, otherBeanSource, errors);

	}

	/**
	 * Returns whether a bean is under a partition.
	 * 
	 * @return False. This bean is not under a partition.
	 */
	@Override
	public boolean isUnderPartition() {
		return false;
	}

	/**
	 * Returns the insert batch size
	 * @return
	 */
	public int getInsertBatchSize() {
		return insertBatchSize.getValue();
	}

	/**
	 * returns the number of threads
	 * @return
	 */
	public int getNumberOfThreads() {
		return numberOfThreads.getValue();
	}

	/**
	 * Returns the max number of offers to include
	 * @return
	 */
	public int getMaxOffersToInclude() {
		return maxOffersToInclude.getValue();
	}

	/**
	 * Returns the scenario data source configuration
	 * @return
	 */
	public DataSourceConfig getScenarioDataSource() {
		return scenarioDataSource;
	}
}
