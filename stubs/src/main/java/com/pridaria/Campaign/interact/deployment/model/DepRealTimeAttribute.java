// Stand-in for the design-time product's deployment model (not in this tree): a real-time attribute with its default value.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.Date;

/** A real-time attribute: its type and the default used when no value is given. */
public class DepRealTimeAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private long attributeId;
	private String attributeName;
	private int dataType;
	private String defaultValueString;
	private Double defaultValueNumeric;
	private Date defaultValueDate;

	public long getAttributeId() {
		return attributeId;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public int getDataType() {
		return dataType;
	}

	public String getDefaultValueString() {
		return defaultValueString;
	}

	public Double getDefaultValueNumeric() {
		return defaultValueNumeric;
	}

	public Date getDefaultValueDate() {
		return defaultValueDate;
	}

}
