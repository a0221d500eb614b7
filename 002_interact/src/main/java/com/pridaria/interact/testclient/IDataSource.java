/*
 * Supplies the DataSourceConfig from which tabs and tests read JNDI and schema.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.bean.DataSourceConfig;

public interface IDataSource {
    DataSourceConfig getConfig();
}
