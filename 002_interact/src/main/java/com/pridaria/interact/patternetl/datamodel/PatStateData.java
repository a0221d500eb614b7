package com.pridaria.interact.patternetl.datamodel;

/**
 * Holds one pattern state row for an audience: level, ID, pattern ID, status byte, event counters,
 * and the update and activation times. The fields are final, but the counter array is kept by
 * reference, so its contents can still change.
 */
public class PatStateData {
	
	public final String audLevel;
	public final String audId;
	public final long patternId;
	public final byte status;
	public final short[] eventCounters;
	public final long updateTime;
	public final long activationTime;

	public PatStateData(String audLevel, String audId, long patternId, 
							byte status, byte numberOfEvents, short[] eventCounters,
								long updateTime, long activationTime) {
		this.audLevel = audLevel;
		this.audId = audId;
		this.patternId = patternId;
		this.status = status;
		this.eventCounters = eventCounters;
		this.updateTime = updateTime;
		this.activationTime = activationTime;
	}

	/**
	 * A null counter array counts as zero counters.
	 */
	public int getNumberOfEventCounters() {
		return eventCounters != null ? eventCounters.length : 0;
	}
	
	@Override
	public String toString() {
		String patStateStr = getClass().getName() + ": {audLevel="+audLevel+", audId=" +audId+ ", patternId="+patternId+
				", status="+status+", eventCounters="+eventCounters+", updateTime="+updateTime+", activationTime="
				+ activationTime + "}";		
		return patStateStr;
	}

}
