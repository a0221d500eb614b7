/*
 * Holds the engine settings that a reader fills in through setters and the rest of the program
 * reads through the IConfiguration getters. Each field starts with a default, so a setting that is
 * never set keeps it: port -1, queue length 10000, a sleep interval of 1 minute, pool sizes of 2,
 * separator "-" and an empty notification script. The job and report settings objects are created
 * here, have no setters and are returned by reference, so callers change them in place.
 * Audience-level mappings are added one at a time and read back through an iterator.
 */
package com.pridaria.interact.patternetl.app.conf;

import com.pridaria.interact.patternetl.dao.config.JobConfiguration;
import com.pridaria.interact.patternetl.util.ConnectionData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Configuration implements IConfiguration {

	private boolean requireAuthentication;
	/**
	 * Stays -1 until setCommPort is called, so getCommPort returns -1 when no port was configured.
	 */
	private int communicationPort =-1;
	private String prefStartTime;
	private String prefEndTime;
	private String rtDSSchemaName;
	private String targetDSSchemaName;
	private boolean runOnceADay = false;
	private boolean processAdvancedPatterns = false;
	private int processSleepIntervalInMinutes = 1;
	private int queueLength = 10000;
	/**
	 * Created once and never replaced; getJobConfiguration returns this same object, so its
	 * settings are filled by changing it in place.
	 */
	private JobConfiguration etlJbSettings = new JobConfiguration();
	private ConnectionData targetConData = null;
	private ConnectionData runtimeDS = null;
	private int rtDSConPoolSize = 2;
	private int targetDSConPoolSize = 2;
	/**
	 * Maps audience level to pattern state table name; adding the same level twice keeps only the
	 * last table, and a HashMap gives no fixed iteration order.
	 */
	private HashMap<String,String> audLevelToPatStateTableMap=new HashMap<String,String>();
	/**
	 * Starts as the empty string rather than null, so the getter returns a non-null value unless
	 * null is set.
	 */
	private String completionNotificationScript ="";
	private String audienceIDSep  = "-";
	private ReportConfiguration repConfig = new ReportConfiguration();

	public void addAudLevelToStateTableMapping(String audLevel, String patStateTable)	{
		audLevelToPatStateTableMap.put(audLevel, patStateTable);
	}

	public boolean isRequireAuthentication() {
		return requireAuthentication;
	}
	public void setRequireAuthentication(boolean requireAuthentication) {
		this.requireAuthentication = requireAuthentication;
	}
	/**
	 * Getter and setter names differ for this pair (getPreferredStartTime, setPrefStartTime) and
	 * for several others below, so each setter is found by its own name.
	 */
	public String getPreferredStartTime() {
		return prefStartTime;
	}
	public void setPrefStartTime(String prefStartTime) {
		this.prefStartTime = prefStartTime;
	}
	public String getPreferredEndTime() {
		return prefEndTime;
	}
	public void setPrefEndTime(String prefEndTime) {
		this.prefEndTime = prefEndTime;
	}
	public boolean runOnceADay() {
		return runOnceADay;
	}
	public void setRunOnceADay(boolean runOnceADay) {
		this.runOnceADay = runOnceADay;
	}
	public int getCommPort() {
		return communicationPort;
	}
	public void setCommPort(int communicationPort) {
		this.communicationPort = communicationPort;
	}
	public int getQueueLength() {
		return queueLength;
	}
	public void setQueueLength(int queueLength) {
		this.queueLength = queueLength;
	}
	public ConnectionData getTargetConnectionData() {
		return targetConData;
	}	
	public void setTargetConData(ConnectionData targetConData) {
		this.targetConData = targetConData;
	}	
	public String getTargetDSSchema() {
		return targetDSSchemaName;
	}
	public void setTargetDSSchemaName(String targetDSSchemaName) {
		this.targetDSSchemaName = targetDSSchemaName;
	}
	public String getRTDSSchema() {
		return rtDSSchemaName;
	}
	public void setRtDSSchemaName(String rtDSSchemaName) {
		this.rtDSSchemaName = rtDSSchemaName;
	}
	public JobConfiguration getJobConfiguration() {
		return etlJbSettings;
	}
	public int getProcessSleepIntervalInMinutes() {
		return processSleepIntervalInMinutes;
	}
	public void setProcessSleepIntervalInMinutes(
			int processSleepIntervalInMinutes) {
		this.processSleepIntervalInMinutes = processSleepIntervalInMinutes;
	}
	public ConnectionData getRuntimeConnectionData() {
		return runtimeDS;
	}
	public void setRuntimeConnectionData(ConnectionData runtimeDS) {
		this.runtimeDS = runtimeDS;
	}	
	/**
	 * Iterates the live map entries rather than a copy, so removing through the iterator removes
	 * the mapping; an empty map gives an iterator with no elements.
	 */
	public Iterator<Map.Entry<String, String>> getAudLevelToPatStateTableIterator() {		
		return audLevelToPatStateTableMap.entrySet().iterator();
	}
	public int getRTDSConnectionPoolSize() {
		return rtDSConPoolSize;
	}
	public void setRTDSConnectionPoolSize(int rtDSConPoolSize) {
		this.rtDSConPoolSize = rtDSConPoolSize;
	}
	public void setTargetDSConnectionPoolSize(int targetDSConPoolSize) {
		this.targetDSConPoolSize = targetDSConPoolSize;
	}

	public int getTargetDSConnectionPoolSize() {
		return targetDSConPoolSize;
	}

	public boolean processAdvancedPatterns() {
		return processAdvancedPatterns;
	}

	public void setProcessAdvancedPatterns(boolean processAdvancedPatterns) {
		this.processAdvancedPatterns = processAdvancedPatterns;
	}

	public String getCompletionNotificationScript() {
		return completionNotificationScript;
	}
	public void setCompletionNotificationScript(
			String completionNotificationScript) {
		this.completionNotificationScript = completionNotificationScript;
	}
	public void setAudIdSep(String audienceIDSep){
		this.audienceIDSep = audienceIDSep;
	}
	public String getAudienceIDSep(){
		return audienceIDSep;
	}
	public ReportConfiguration getReportConfig(){
		return repConfig;
	}

}
