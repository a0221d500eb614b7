package com.pridaria.interact.treatment.optimization.impl.v2;

/**
 * A learning attribute listed in UACI_AttributeList: its name and the two session columns that hold
 * attribute names and values (parallel lists, or a single name and value).
 */
public class DynamicLearningAttribute {
	private final String attrName;
	private final String attrNameCol;
	private final String attrValueCol;

	/**
	 * Fields are final and stored as given, nulls included; nothing checks that the columns exist
	 * in the session.
	 */
	public DynamicLearningAttribute(String attrName, String attrNameCol, String attrValueCol) {
		this.attrName = attrName;
		this.attrNameCol = attrNameCol;
		this.attrValueCol = attrValueCol;
	}

	public String getAttrName() {
		return attrName;
	}

	public String getAttrNameCol() {
		return attrNameCol;
	}

	public String getAttrValueCol() {
		return attrValueCol;
	}

	@Override
	public String toString() {
		return "DynamicLearningAttribute [name=" + attrName + ", nameCol=" + attrNameCol + ", valueCol=" + attrValueCol + "]";
	}
}
