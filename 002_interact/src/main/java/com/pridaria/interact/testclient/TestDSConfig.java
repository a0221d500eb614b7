/*
 * A data source configuration with the fixed JNDI name "jndi" and schema "dbo" that serves as its
 * own IDataSource.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.bean.DataSourceConfig;

public class TestDSConfig extends DataSourceConfig implements IDataSource {
	@Override
	public String getJndiName(){
		return "jndi";
	}

	@Override
	public String getSchema(){
		return "dbo";
	}

	@Override
	public DataSourceConfig getConfig() {
		return this;
	}
}
