/*
 * Wraps a DetectInteractionStats object, made once per monitor under the given name, so it can be
 * used through the IMonitorable interface.
 */
package com.pridaria.interact.detectintegration;

import com.pridaria.interact.monitoring.IMonitorObject;
import com.pridaria.interact.monitoring.IMonitorable;

public class DetectInteractionMonitor implements IMonitorable {

	private DetectInteractionStats detectCallStats;

	public DetectInteractionMonitor(long icId , String icName) {
		this.detectCallStats = new DetectInteractionStats(icName);
	}
	
	// Implementation of IMonitorable.
	
	public IMonitorObject getMonitoredData() {
		// Both getters return this same instance, so a reset made through resetMonitoredData is
		// seen by every holder.
		return detectCallStats;
	}

	public void resetMonitoredData() {
		detectCallStats.reset();
	}
	
	/**
	 * Does nothing, because callers get the stats object itself rather than a snapshot.
	 */
	public void updateMonitoredData() {
	}
	
	// Get implementation class specific to DetectInteraction
	public DetectInteractionStats getDetectInteractionStats() {
		return detectCallStats;
	} 
}
