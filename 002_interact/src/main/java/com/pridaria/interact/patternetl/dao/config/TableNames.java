/*
 * Collects the database table names used by the pattern ETL as string constants: deployment and
 * pattern tables, two temporary tables, the ETL pattern state, item, event info and run tables,
 * and the reporting delta and lock tables. The class is final and holds no state.
 */
package com.pridaria.interact.patternetl.dao.config;

public final class TableNames {

	public static final String ICDEPLOYMENT_TABLE = "UACI_RTDeployment";
	public static final String EVENTPATTERN_TABLE = "UACI_EventPatterns";
	public static final String GLOBALDEPLOYMENT_TABLE = "UACI_RTDepGlobal";

	public static final String TMP_PATTERNSTATE_TABLE = "TMP_PS";
	public static final String TMP_EVENTPATTERN_TABLE = "TMP_EP";
	
	public static final String ETLPATTERNSTATE_TABLE = "UACI_ETLPatternState";
	public static final String ETLPATTERNSTATEITEM_TABLE = "UACI_ETLPatternStateItem";
	public static final String ETLPATTERNEVENTINFO_TABLE = "UACI_ETLPatternEventInfo";
	public static final String ETLPATTERNSTATERUN_TABLE = "UACI_ETLPatternStateRun";
	public static final String ETLREPAGGDELTAPAT_TABLE= "UARI_DELTA_PATTERNS";
	public static final String ETLREPAGGPATLOCK_TABLE="UARI_PATTERN_LOCK";

}
