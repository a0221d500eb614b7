/*
 * Names the elements a stat averages; MonitoringStatElement sizes its running totals from this
 * array and finds an average by matching one of these names.
 */
package com.pridaria.interact.monitoring;

public final class MonitoringStatElementType {

	private String[] elementNames;

	public MonitoringStatElementType(final String[] elementNames) {
		this.elementNames = elementNames;
	}

	public String[] getElementNames() {
		return this.elementNames;
	}

	/**
	 * With no names, a stat built from this preset, or from null, only counts calls and reports
	 * every average as 0.
	 */
	public static MonitoringStatElementType CounterOnly = new MonitoringStatElementType(
			new String[] {});
	public static MonitoringStatElementType CounterAndSize = new MonitoringStatElementType(
			new String[] {"avgSize"});
	public static MonitoringStatElementType CounterExecAndTotalTime = new MonitoringStatElementType(
			new String[] {"avgExecTime", "avgTotalTime"});
	public static MonitoringStatElementType CounterAndExecTime = new MonitoringStatElementType(
			new String[] {"avgExecTime"});
	public static MonitoringStatElementType CounterExecTimeAndSize = new MonitoringStatElementType(
			new String[] {"avgExecTime", "avgSize"});
}
