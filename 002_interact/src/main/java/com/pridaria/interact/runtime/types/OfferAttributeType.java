/*
 * Value kinds for offer attributes: string, number, datetime, currency, or undefined.
 */
package com.pridaria.interact.runtime.types;

public enum OfferAttributeType {
	Undefined,
	String,
	Number,
	Datetime,
	Currency
}
