package com.pridaria.interact.flowchart.macrolang.operators;

/**
 * This enum type represents possible values that can be used as the second argument of IS and IS NOT macro language operator.
 */
public enum ComparisonConstants {
	
	/**
	 * Criterion constants for IS and IS NOT.
	 */
	TRUE,
	FALSE,
	NULL,
	UNKNOWN; 
}
