// Stand-in for the design-time product's deployment model (not in this tree): the key of an offers table.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Key of an offers table: its kind (1 offer suppression, 2 score override, 3 default offers) and audience level. */
public class DepOffersByTblKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private int tableType;
	private String audienceLevel;

	public DepOffersByTblKey(int tableType, String audienceLevel) {
		this.tableType = tableType;
		this.audienceLevel = audienceLevel;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DepOffersByTblKey)) {
			return false;
		}
		DepOffersByTblKey other = (DepOffersByTblKey) obj;
		return tableType == other.tableType
				&& (audienceLevel == null ? other.audienceLevel == null : audienceLevel.equals(other.audienceLevel));
	}

	@Override
	public int hashCode() {
		return 31 * tableType + (audienceLevel == null ? 0 : audienceLevel.hashCode());
	}

	@Override
	public String toString() {
		return tableType + ":" + audienceLevel;
	}
}
