/*
 * Supplies the learning-tables data source configuration, read on each call from the runtime bean
 * of the ConfigurationManager singleton.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.RuntimeBean;

public class LrnTabDS implements IDataSource {

	@Override
	public DataSourceConfig getConfig() {

		ConfigurationManager cm = ConfigurationManager.getInstance();
		RuntimeBean runtime = cm.getRuntimeBean();
		return runtime.getLearningTablesDataSource();
	}

}
