/*
 * Whether an override replaces an offer or adds one.
 */
package com.pridaria.interact.runtime.types;

public enum OverrideType {
	OverrideOffer,
	AddOffer
}
