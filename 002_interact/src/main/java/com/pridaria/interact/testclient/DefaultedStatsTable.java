package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ServicesBean;

/**
 * Implementation of the 'UACI_DefaultedStat' ITableCondition class
 * 
 * <p/>
 * The class contains logic to determine if the table being tested is relevant
 * given the application configuration.
 * 
 * 
 */
public class DefaultedStatsTable implements ITableCondition {

	@Override
	public String getTableName() {
		return "UACI_DefaultedStat";
	}

	/**
	 * The table applies only when the defaulted statistics log is enabled in the services
	 * configuration.
	 */
	@Override
	public boolean executeTest() {

		ConfigurationManager cm = ConfigurationManager.getInstance();

		ServicesBean sbean = cm.getServicesBean();
		// This value is read again on each call, so a configuration change is picked up on the
		// next test.
		boolean flag = sbean.getEnableDefaultedStatsLog();
		return flag;
	}

}
