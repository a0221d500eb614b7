/*
 * JMX standard MBean for a polling consumer's last-run timing and record counts, plus reset and
 * poll-period operations.
 */
package com.pridaria.interact.services.jmx;

public interface XSessResponseConsumerStatsMBean {
	public long getLastRunDuration();

	public String getLastExecutionStart();

	public int getSuccessfulRecordsProcessed();

	public int getUnsuccessfulRecordsProcessed();

	public void reset();

	public void updatePollPeriod (long pollPeriod);
}
