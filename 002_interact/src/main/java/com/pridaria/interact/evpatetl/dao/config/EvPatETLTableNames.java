/*
 * Table names for the runtime deployment and pattern-state sources and for the three ETL targets;
 * the inserts in EvPatETLQueryConfig spell the targets out literally, so a rename must change
 * both.
 */
package com.pridaria.interact.evpatetl.dao.config;

public final class EvPatETLTableNames {
	public static final String EVENTPATTERNSTATE_TABLE = "UACI_EventPatternState";
	public static final String ICDEPLOYMENT_TABLE = "UACI_RTDeployment";
	public static final String ETLPATTERNSTATE_TABLE = "UACI_ETLPatternState";
	public static final String ETLPATTERNSTATEITEM_TABLE = "UACI_ETLPatternStateItem";
	public static final String ETLPATTERNEVENTINFO_TABLE = "UACI_ETLPatternEventInfo";

}
