/*
 * Whether an offer's effective date is an absolute date or the run date.
 */
package com.pridaria.interact.runtime.types;

public enum OfferEffectiveDateFlag {
	AbsoluteDate,
	RunDate
}
