package com.pridaria.interact.runtime.types;

/**
 * PredefinedOfferAttributeIDs contains the set of predefined offer attributes in the system. 
 *
 */
public class PredefinedOfferAttributeIDs {
	/**
	 * Fixed numeric ids of the predefined offer attributes; the values are not contiguous.
	 */
	public final static int EFFECTIVE_DATE = 1;
	public final static int EXPIRATION_DATE = 2;
	public final static int EXPIRATION_DURATION = 3;
	public final static int IPID = 33;
	public final static int IPNAME = 34;
}
