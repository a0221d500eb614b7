package com.pridaria.interact.eventhandler.triggeredmessage;

/**
 * Defines options for waiting on flowchart completion with the event manager
 */
public enum WaitForFlowchartAction {
	/**
	 * Constant names are part of the contract; renaming them changes values parsed by name.
	 */
	DoNotWait,	// No wait for flowchart execution to complete
	OptionalWait, // Waiting for flowchart execution is optional
	MandatoryWait	// Waiting for flowchart execution is mandatory
}
