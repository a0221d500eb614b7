package com.pridaria.interact.patternetl.app.conf;

import com.pridaria.interact.patternetl.dao.config.JobConfiguration;
import com.pridaria.interact.patternetl.util.ConnectionData;

import java.util.Iterator;
import java.util.Map;

/**
 * Read-only view of the ETL settings that ConfigurationManager hands out; implementations hold
 * values loaded by a reader.
 */
public interface IConfiguration
{
	
	boolean isRequireAuthentication();	
	String getPreferredStartTime();
	String getPreferredEndTime();
	/**
	 * Read alongside the preferred start and end times, which are kept as plain strings.
	 */
	boolean runOnceADay();
	int getCommPort();
	int getQueueLength();
	ConnectionData getTargetConnectionData();
	String getTargetDSSchema();
	String getRTDSSchema();
	JobConfiguration getJobConfiguration();
	int getProcessSleepIntervalInMinutes();
	ConnectionData getRuntimeConnectionData();
	/**
	 * Each entry maps an audience level to its pattern state table name.
	 */
	Iterator<Map.Entry<String,String>> getAudLevelToPatStateTableIterator();
	/**
	 * Get the connection pool size for the runtime data source
	 */
	public int getRTDSConnectionPoolSize();
	/**
	 * Get the connection pool size for the target data source of the ETL
	 */
	public int getTargetDSConnectionPoolSize();
	boolean processAdvancedPatterns();
	public String getCompletionNotificationScript();
	String getAudienceIDSep();
	ReportConfiguration getReportConfig();
	
	
	
}
