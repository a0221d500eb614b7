// Stand-in for the design-time product's offer inclusion rule names (not in this tree).
package com.pridaria.Campaign.interact.common;

/**
 * Names under which offer data is visible to offer inclusion rule expressions: static offer
 * attributes as {@code Offer.Static.<attribute>}, personalized ones as {@code Offer.Dynamic.<attribute>},
 * and the marketer score as {@code MarketerScore}.
 */
public final class OfferInclusionRules {

	private static final String STATIC_OFFER_PREFIX = "Offer.Static";
	private static final String DYNAMIC_OFFER_PREFIX = "Offer.Dynamic";
	private static final String MARKETER_SCORE = "MarketerScore";

	private OfferInclusionRules() {
	}

	public static String getStaticOfferPrefix() {
		return STATIC_OFFER_PREFIX;
	}

	public static String getDynamicOfferPrefix() {
		return DYNAMIC_OFFER_PREFIX;
	}

	public static String getMarketerScore() {
		return MARKETER_SCORE;
	}
}
