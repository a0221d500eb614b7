package com.pridaria.interact.treatment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * This class is a store for the AudienceLevel associated with a Default Offer
 * (as ScoreOverride).
 */
public class DefaultOffer extends ScoreOverride implements Serializable
{
	public static final long serialVersionUID = 1L;
	public static final String AUDIENCE_LEVEL_COLUMN = "AUDIENCELEVEL";
	
	/**
	 * Create a new DefaultOffer object from the data in the map. The name of 
	 * name-value data columns is determined from the defaultOfferMap parameter.
	 * However, this constructor looks for a specific set of columns, which must 
	 * contain the following data:
	 *  - "AUDIENCELEVEL": tells what audience level the default-offer is 
	 *    targeting.
	 * 
	 * @param defaultOfferMap The set of columns and values pulled from a 
	 *                        default offers data table.
	 */
	public DefaultOffer(Map<String, Object> defaultOfferMap)
	{
		// AUDIENCELEVEL is passed to the superclass as the one column this offer type requires.
		super(defaultOfferMap, Arrays.asList(AUDIENCE_LEVEL_COLUMN));
	}
	
	/**
	 * Get the AudienceLevel associated with a default offer.
	 */
	public String getAudienceLevel()
	{
		// The cast fails with ClassCastException if the stored value is not a String; returns null
		// when the column is absent.
		return (String) _scoreOverrideMap.get(AUDIENCE_LEVEL_COLUMN);
	}
}
