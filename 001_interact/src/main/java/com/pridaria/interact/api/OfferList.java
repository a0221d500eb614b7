package com.pridaria.interact.api;

/**
 * Represents a list of offers recommended by the integrated system for the client.
 */
public interface OfferList
{
	/**
	 * Gets the interaction point name or event pattern name for which this offer list was requested.
	 * @return The interaction point name or event pattern name.
	 */
	public String getInteractionPointName();

	/**
	 * Gets the default string configured for this offer list, if any.
	 * @return The configured default string.
	 */
	public String getDefaultString();

	/**
	 * Gets the recommended offers returned from the integrated system for this offer specification.
	 * @return Recommended offers for this criteria specification.
	 */
	public Offer[] getRecommendedOffers();
}
