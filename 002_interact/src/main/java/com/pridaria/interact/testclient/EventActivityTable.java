package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ServicesBean;

/**
 * Implementation of the 'UACI_EventActivity' ITableCondition class
 * 
 * <p/>
 * The class contains logic to determine if the table being tested is relevant
 * given the application configuration.
 * 
 * 
 */
public class EventActivityTable implements ITableCondition {

	@Override
	public String getTableName() {
		return "UACI_EventActivity";
	}

	/**
	 * The table applies only when the event activity statistics log is enabled in the services
	 * configuration.
	 */
	@Override
	public boolean executeTest() {

		ConfigurationManager cm = ConfigurationManager.getInstance();

		ServicesBean sbean = cm.getServicesBean();
		// This value is read again on each call, so a configuration change is picked up on the
		// next test.
		boolean es = sbean.getEnableEventActivityStatsLog();
		return es;
	}

}
