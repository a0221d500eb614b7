/*
 * Holds one pattern state for an audience id and pattern id: a status byte and one counter per
 * event.
 */
package com.pridaria.interact.evpatetl.datamodel;

import java.util.Arrays;

public class EvPatStateETL {
	public final long audId;
	public final long patternId;
	public final byte status;
	public final short[] eventCounters;
	public EvPatStateETL(long audId, long patternId, byte status, byte numberOfEvents, short[] eventCounters)
	{
		this.audId = audId;
		this.patternId = patternId;
		this.status = status;
		// The caller's array is stored by reference.
		this.eventCounters = eventCounters;
	}
	
	public int getNumberOfEventCounters() {
		// A null counter array counts as zero counters.
		return (eventCounters != null) ? eventCounters.length : 0;
	}
	
	@Override
	public String toString() {
		return "EvPatStateETL: {audId=" + audId + ", patternId="+ patternId 
				+ ", status=" + status + ", eventCounters=" + Arrays.toString(eventCounters) + "}";
	}
}
