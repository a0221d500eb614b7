/*
 * Enablement modes, including using a predicate as a boolean or a score.
 */
package com.pridaria.interact.runtime.types;

public enum EnableState {
	Undefined,
	Disabled,
	UsePredicateAsBoolean,
	UsePredicateAsScore
}
