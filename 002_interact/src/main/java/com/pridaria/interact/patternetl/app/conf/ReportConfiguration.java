/*
 * Holds the report settings with their starting values: disabled, aggregation-running check on, 3
 * retries, a 5-minute sleep between retries, and no check SQL. PlatformConfigurationReader passes
 * these current values as fallbacks, so they remain in force when configuration elements are
 * absent.
 */
package com.pridaria.interact.patternetl.app.conf;

public class ReportConfiguration
{

	private boolean enabled = false;
	private boolean checkIfAggrIsRunning = true;
	private int numberOfRetires = 3;
	private int sleepDuration = 5;
	/**
	 * Stays null unless the reader stores a value, and the reader stores whatever the element
	 * lookup returns.
	 */
	private String aggRunCheckSql = null;
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public int getNumberOfRetries()
	{
		return numberOfRetires;
	}
	
	public void setNumberOfRetries(int numberOfRetires)
	{
		this.numberOfRetires = numberOfRetires;
	}
	
	public int getSleepRetryDurationInMinutes()
	{
		return sleepDuration;
	}
	
	public void setSleepRetryDurationInMinutes(int sleepDuration)
	{
		this.sleepDuration = sleepDuration;
	}
	
	public String getAggRunCheckSql()
	{
		return aggRunCheckSql;
	}
	
	public void setAggRunCheckSql(String aggRunCheckSql)
	{
		this.aggRunCheckSql = aggRunCheckSql;
	}
	
	public boolean getCheckIfAggrIsRunning()
	{
		return checkIfAggrIsRunning;
	}
	
	public void setCheckIfAggrIsRunning(boolean checkIfAggrIsRunning)
	{
		this.checkIfAggrIsRunning = checkIfAggrIsRunning;
	}
}
