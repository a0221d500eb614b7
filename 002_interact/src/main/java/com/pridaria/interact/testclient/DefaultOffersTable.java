package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileBean;

/**
 * Implementation of the 'UACI_DefaultOffers' ITableCondition class
 * 
 * <p/>
 * The class contains logic to determine if the table being tested is relevant
 * given the application configuration.
 * 
 * 
 */
public class DefaultOffersTable implements ITableCondition {

	@Override
	public String getTableName() {
		return "UACI_DefaultOffers";
	}

	/**
	 * The table applies only when default offer lookup is enabled in the profile configuration.
	 */
	@Override
	public boolean executeTest() {

		ConfigurationManager cm = ConfigurationManager.getInstance();

		ProfileBean sbean = cm.getProfileBean();
		// This value is read again on each call, so a configuration change is picked up without
		// rebuilding this object.
		boolean dol = sbean.getEnableDefaultOfferLookup();
		return dol;
	}

}
