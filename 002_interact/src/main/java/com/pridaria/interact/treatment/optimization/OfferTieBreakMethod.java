/*
 * Names each offer tie-break method twice: a display string and an int code, Random being 2.
 */
package com.pridaria.interact.treatment.optimization;

/**
 * Tie break methods for offers.
 *
 */
public interface OfferTieBreakMethod {
	
	public static final String STR_RANDOM = "Random";
	public static final String STR_NEWER_OFFER_WINS  = "Newer Offer";
	
	public static final int NEWER_OFFER_WINS = 1;
	public static final int RANDOM = 2;
}
