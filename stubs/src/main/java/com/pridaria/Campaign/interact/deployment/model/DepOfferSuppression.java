// Stand-in for the design-time product's deployment model (not in this tree): an offer suppression rule.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Suppresses an offer after a number of responses of a type, optionally only for an attribute value, for a number of days. */
public class DepOfferSuppression implements Serializable {

	private static final long serialVersionUID = 1L;

	private int suppressionType;
	private String responseTypeCode;
	private int eventCount;
	private long suppressionDuration;
	private long attributeID;
	private Object stringValue;
	private Object numberValue;
	private Object datetimeValue;

	public int getSuppressionType() {
		return suppressionType;
	}

	public String getResponseTypeCode() {
		return responseTypeCode;
	}

	public int getEventCount() {
		return eventCount;
	}

	public long getSuppressionDuration() {
		return suppressionDuration;
	}

	public long getAttributeID() {
		return attributeID;
	}

	public Object getStringValue() {
		return stringValue;
	}

	public Object getNumberValue() {
		return numberValue;
	}

	public Object getDatetimeValue() {
		return datetimeValue;
	}

}
