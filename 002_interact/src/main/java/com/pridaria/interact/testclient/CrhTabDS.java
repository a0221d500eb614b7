package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.RuntimeBean;

/**
 * Implementation class for the CRH Datasource
 * 
 * 
 */
public class CrhTabDS implements IDataSource {

	/**
	 * CrhTabDS - constructor
	 */
	public CrhTabDS() {
		super();
	}

	/**
	 * Reads the configuration on each call, so changes made through the configuration manager take
	 * effect without a new instance.
	 */
	@Override
	public DataSourceConfig getConfig() {
		/*
		 * Access the configuration manager to get the datasource configuration
		 */
		ConfigurationManager cm = ConfigurationManager.getInstance();
		RuntimeBean runtime = cm.getRuntimeBean();

		// Returns the contact and response history data source from the runtime configuration.
		return runtime.getContactResponseHistoryDataSource();  
	}

}
