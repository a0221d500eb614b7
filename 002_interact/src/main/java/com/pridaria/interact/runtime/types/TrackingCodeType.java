/*
 * Which code tracks an offer: treatment code, offer code, or undefined.
 */
package com.pridaria.interact.runtime.types;

public enum TrackingCodeType {
	Undefined,
	TreatmentCode,
	OfferCode
}
