package com.pridaria.interact.flowchart;

/**
 * This enumeration defines the possible scheduled flowchart execution states
 */
public enum FlowchartExecutionState {
	/**
	 * SCHEDULED means that this flowchart execution has been submitted but has not yet been started
	 */
	SCHEDULED,
	/**
	 * STARTED means that the processing of this scheduled flowchart has begun but has not yet completed
	 */
	STARTED,
	/**
	 * FINISHED means that the flowchart execution has completed.
	 */
	FINISHED
}
