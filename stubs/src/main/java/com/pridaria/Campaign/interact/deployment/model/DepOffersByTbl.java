// Stand-in for the design-time product's deployment model (not in this tree): a table the channel reads offers from.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A physical table of offers for one purpose and audience level. */
public class DepOffersByTbl implements Serializable {

	private static final long serialVersionUID = 1L;

	private String physicalTable;

	public String getPhysicalTable() {
		return physicalTable;
	}

}
