/*
 * Offer expiration rules: absolute date, duration after contact, or end of month after contact.
 */
package com.pridaria.interact.runtime.types;

public enum OfferExpirationDateFlag {
	AbsoluteDate,
	DurationAfterContact,
	EndOfMonthAfterContact
}
