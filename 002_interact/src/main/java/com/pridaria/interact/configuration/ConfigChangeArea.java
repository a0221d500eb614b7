package com.pridaria.interact.configuration;

import com.pridaria.interact.configuration.bean.FlowchartConfig;

/**
 * Definition for Configuration change area and sub area
 * 
 */
public enum ConfigChangeArea {
	/**
	 * first time change
	 */
	FIRSTTIME_CHANGE(false, ""),


	/**
	 * a sub area of the flowchart configuration
	 */
	FLOWCHART_EXECUTIONPOOL_CONFIG(true,
			FlowchartConfig.FlowchartConfigChangeArea.EXECUTION_POOL_CONFIG.name()),

	/**
	 * a sub area of the flowchart configuration
	 */
	FLOWCHART_PROCESSBOX_THREAD_CONFIG(true,
			FlowchartConfig.FlowchartConfigChangeArea.PROCESSBOX_THREAD_POOL_CONFIG.name()),

	/**
	 * a sub area of the flowchart configuration
	 */
	FLOWCHART_EXTERNAL_CALLOUT_CONFIG(true,
			FlowchartConfig.FlowchartConfigChangeArea.EXTERNAL_CALLOUT_CONFIG.name()),

	/**
	 * All configuration change of the flowchart configuration
	 */
	FLOWCHART_ALL_CONFIG(true, FlowchartConfig.FlowchartConfigChangeArea.ALL.name()),

	/**
	 * These areas have no sub area. Each one stands for a whole configuration section.
	 */
	SERVICE_CONFIG(false, ""), THREAD_MGM_CONFIG(false, ""), CONTACTHIST_CONFIG(false, ""), EVENTPATTERN_CONFIG(false, ""), XSESSRESPONSE_CONFIG(false, ""), DEFAULTEDSTATS_CONFIG(false, ""),
	ELGOPSSTATS_CONFIG(false, ""), EVENTACTIVITY_CONFIG(false, ""), CUSTOMLOGGER_CONFIG(false, ""), RESPONSEHIST_CONFIG(false, ""), OFFERSERVING_CONFIG(false, ""),
	PROFILE_LEVEL_CONFIG(false, ""), AUDIENCE_LEVEL_CONFIG(false, ""),PROFILE_CUSTOMER_CONFIG(false, ""),PROFILE_CUSTOMER_OFFERBYRAWSQL(false, ""),PROFILE_CUSTOMER_DATASERVICES(false, ""),
	PROFILE_ALL_LEVEL_CONFIG(false, ""),
	MONITORING_CONFIG(false, ""),DATASOURCE_CONFIG(false,""),GENERAL_CONFIG(false,"");

	/**
	 * This is true only for the flowchart entries. Listeners can then look at subArea to narrow
	 * the change further.
	 */
	private final boolean hasSubArea;
	/**
	 * This holds the name of the matching FlowchartConfigChangeArea constant for flowchart
	 * entries, and an empty string for all other areas.
	 */
	private final String subArea;

	private ConfigChangeArea(boolean hasSubArea, String subArea) {
		this.hasSubArea = hasSubArea;
		this.subArea = subArea;
	}

	/**
	 * Callers should check this before using getSubArea, since areas without a sub area carry only
	 * an empty string.
	 */
	public boolean isHasSubArea() {
		return hasSubArea;
	}

	public String getSubArea() {
		return subArea;
	}

}
