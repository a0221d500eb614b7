/*
 * Outcome of checking stored pattern state against the current pattern definition.
 */
package com.pridaria.interact.eventhandler.eventpatterns;

public enum PatternStateCompatibilityStatus{
	COMPATIBLE,
	NEED_UPDATE,
	INCOMPATIBLE
}
