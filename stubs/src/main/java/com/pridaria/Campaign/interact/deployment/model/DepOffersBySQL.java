// Stand-in for the design-time product's deployment model (not in this tree): a named SQL template that selects offers.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A named SQL template that selects offers. */
public class DepOffersBySQL implements Serializable {

	private static final long serialVersionUID = 1L;

	private String offerSQLName;
	private String offerSQLTemplate;

	public String getOfferSQLName() {
		return offerSQLName;
	}

	public String getOfferSQLTemplate() {
		return offerSQLTemplate;
	}

}
